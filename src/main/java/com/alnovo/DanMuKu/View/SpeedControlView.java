/*
 * Floating, bottom-centred panel that steps a speed scale up or down and sends it to the
 * game-speed controller over IPC. Its state lives in static fields, so it survives the panel being
 * closed and reopened: the constructor rebuilds the text, mode visuals and toggle drawable from
 * them, and resetState returns them to defaults. Each plus or minus click runs add or
 * decreaseScale. These change scaleValue by a step chosen by modeFlag and the current range, call
 * setScale, and return the integer and first decimal digit for the two text views. While the
 * toggle is off, scale 0 is sent, but scaleValue is kept.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.alnoVo.DanMuKu.plugin.apk.XXPluginBase;
import com.alnoVo.GameSpeed.Arith;
import com.alnoVo.GameSpeed.XXIpcGameSpeedController;

public class SpeedControlView extends FloatWindowBase
{
	// ********************************************************* Static Field
	// Begin
	public static int enabled = 1;
	public static float scaleValue = 0.0f;
	/**
	 * 0 selects range-based steps from 1 to 50; any other value selects steps of 0.1.
	 */
	public static int modeFlag = 0;
	/**
	 * Integer and first-decimal digits of scaleValue, shown by integerText and decimalText.
	 */
	public static String[] scaleText = { "0", "0" };
	// ********************************************************* Static Field End

	// ********************************************************* Field Begin
	public TextView integerText, decimalText;
	private ImageView addButton, minusButton, modeButton, modeBackground,
			modeIconFine, modeIconCoarse, closeButton;
	public ImageView toggleButton;
	private LinearLayout sizeLayout;
	// ********************************************************* Field End

	public SpeedControlView(Context inContext)
	{
		super(inContext);

		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.aa, this);

		findViews();
		updateStateViews();
	}

	@Override
	public void initWindowParams()
	{
		windowParams = new WindowManager.LayoutParams();
		// FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the windows beneath it.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		windowParams.format = PixelFormat.RGBA_8888;
		windowParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
	}

	public static void resetState()
	{
		enabled = 1;
		scaleValue = 0.0f;
		modeFlag = 0;
		scaleText = new String[] { "0", "0" };
	}

	private void updateStateViews()
	{
		if (enabled == 0)
		{
			toggleButton.setBackgroundResource(R.drawable.jh);
		}
		else
		{
			toggleButton.setBackgroundResource(R.drawable.ji);
		}

		toggleButton.setOnClickListener(clickListener);
		addButton.setOnClickListener(clickListener);
		minusButton.setOnClickListener(clickListener);
		modeButton.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);
	}

	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.fe:
				toggleScale();
				break;
			case R.id.fb:
				onPlusClick();
				break;
			case R.id.fa:
				onMinusClick();
				break;
			case R.id.f7:
				toggleMode();
				break;
			case R.id.fd:
				close();
				break;
			}
		}
	};

	protected void close()
	{
		dismiss();
	}

	private void findViews()
	{
		addButton = (ImageView) findViewById(R.id.fb);
		minusButton = (ImageView) findViewById(R.id.fa);
		modeButton = (ImageView) findViewById(R.id.f7);
		toggleButton = (ImageView) findViewById(R.id.fe);
		integerText = (TextView) findViewById(R.id.f9);
		decimalText = (TextView) findViewById(R.id.f_);
		modeBackground = (ImageView) findViewById(R.id.fc);
		modeIconFine = (ImageView) findViewById(R.id.fg);
		modeIconCoarse = (ImageView) findViewById(R.id.fh);
		closeButton = (ImageView) findViewById(R.id.fd);
		View resizeView = findViewById(R.id.f6);
		resizeView.setOnClickListener(clickListener);
		sizeLayout = (LinearLayout) findViewById(R.id.f4);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sizeLayout
				.getLayoutParams();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Caps the panel at 360 dp: at density 2, a 640 px wide screen gives 640 and a 1080 px
		// screen gives 720.
		if (metrics.widthPixels < metrics.density * 360.0f)
		{
			params.width = metrics.widthPixels;
		}
		else
		{
			params.width = (int) (metrics.density * 360.0f);
		}
		sizeLayout.setLayoutParams(params);
		// Restores the shown value and the mode visuals from the static state kept by earlier
		// instances.
		integerText.setText(scaleText[0]);
		decimalText.setText(scaleText[1]);

		if (modeFlag == 0)
		{
			modeBackground.setBackgroundResource(R.drawable.bk);
			modeIconFine.setVisibility(View.VISIBLE);
			modeIconCoarse.setVisibility(View.INVISIBLE);
		}
		else
		{
			modeBackground.setBackgroundResource(R.drawable.bl);
			modeIconCoarse.setVisibility(View.VISIBLE);
			modeIconFine.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The scale is first turned into s = scale×10, truncated. Non-negative s gives 1000 + 100s, so
	 * 2.5 gives 3500. Negative s gives 10000 / (10 − s) in integer division, so -2 gives 333 and
	 * -100 gives 9.
	 */
	public static void setScale(float scale)
	{
		// map the scale to the controller's speed value; 0 gives 1000
		int value;
		int s = (int) Arith.mul(scale, 10.0f);
		if (s < 0)
		{
			value = 10000 / (-s + 10);
		}
		else
		{
			value = 1000 + s * 100;
		}
		// Requires DanMuKuService.instance to hold a plugin whose IPC controller is an
		// XXIpcGameSpeedController; otherwise a cast fails.
		XXIpcGameSpeedController controller = (XXIpcGameSpeedController) ((XXPluginBase) DanMuKuService.instance
				.getPlugin()).getIpcController();
		controller.setSpeed(value);
	}

	public String[] add()
	{
		// Steps grow with distance from zero. From 0 the value goes 1, 2, 3, 4, 5, 10, 15, 20, 30,
		// 50, 100. From -100 it goes -50, -30, -20, -15, -10, -5, -4, -3 and then on by 1. At 100
		// no branch matches and the value stays.
		if (modeFlag == 0)
		{
			if (scaleValue >= -3.0f && scaleValue < 3.0f)
			{
				scaleValue += 1.0f;
			}
			else if (scaleValue >= -5.0f && scaleValue < 5.0f)
			{
				scaleValue = (float) Arith.add(scaleValue, 1);
			}
			else if (scaleValue >= -20.0f && scaleValue < 20.0f)
			{
				scaleValue = (float) Arith.add(scaleValue, 5);
			}
			else if (scaleValue >= -30.0f && scaleValue < 30.0f)
			{
				scaleValue = (float) Arith.add(scaleValue, 10);
			}
			else if (scaleValue >= -50.0f && scaleValue < 50.0f)
			{
				scaleValue = (float) Arith.add(scaleValue, 20);
			}
			else if (scaleValue >= -100.0f && scaleValue < 100.0f)
			{
				scaleValue = (float) Arith.add(scaleValue, 50);
			}

			if (scaleValue > 100.0f)
				scaleValue = 100.0f;
		}
		else
		{
			// 精细模式
			if (scaleValue < 100.0f)
				scaleValue = (float) Arith.add(scaleValue, 0.1f);
		}
		setScale(scaleValue);

		// Splits the String.valueOf text at the dot: 2.5 gives {"2","5"} and -3.0 gives
		// {"-3","0"}.
		String sstr = String.valueOf(scaleValue);
		String[] temp = {
				sstr.substring(0, sstr.indexOf(".")),
				sstr.substring(sstr.indexOf(".") + 1, sstr.indexOf(".") + 2) };
		return temp;
	}

	public String[] decreaseScale()
	{
		if (modeFlag == 0)
		{
			// Mirrors add, with each range including its upper end instead, so steps shrink
			// symmetrically: 100 goes to 50, 30, 20, 15, 10, 5, 4, 3, 2. The floor is -100.
			if (scaleValue > -3.0f && scaleValue <= 3.0f)
			{
				scaleValue -= 1.0f;
			}
			else if (scaleValue > -5.0f && scaleValue <= 5.0f)
			{
				scaleValue = (float) Arith.sub(scaleValue, 1);
			}
			else if (scaleValue > -20.0f && scaleValue <= 20.0f)
			{
				scaleValue = (float) Arith.sub(scaleValue, 5);
			}
			else if (scaleValue > -30.0f && scaleValue <= 30.0f)
			{
				scaleValue = (float) Arith.sub(scaleValue, 10);
			}
			else if (scaleValue > -50.0f && scaleValue <= 50.0f)
			{
				scaleValue = (float) Arith.sub(scaleValue, 20);
			}
			else if (scaleValue > -100.0f && scaleValue <= 100.0f)
			{
				scaleValue = (float) Arith.sub(scaleValue, 50);
			}

			if (scaleValue < -100.0f)
				scaleValue = -100.0f;
		}
		else
		{
			// 精细模式
			if (scaleValue > -100.0f)
				scaleValue = (float) Arith.sub(scaleValue, 0.1f);
		}

		setScale(scaleValue);

		String sstr = String.valueOf(scaleValue);
		String[] temp = {
				sstr.substring(0, sstr.indexOf(".")),
				sstr.substring(sstr.indexOf(".") + 1, sstr.indexOf(".") + 2) };
		return temp;
	}

	@Override
	public void onShow()
	{
	}

	@Override
	public void onDismiss()
	{
	}

	/**
	 * Disabling sends 0 (controller value 1000) but leaves scaleValue untouched, so re-enabling
	 * reapplies it.
	 */
	private void toggleScale()
	{
		if (enabled == 0)
		{
			setScale(scaleValue);
			toggleButton.setBackgroundResource(R.drawable.ji);
			enabled = 1;
		}
		else
		{
			setScale(0);
			toggleButton.setBackgroundResource(R.drawable.jh);
			enabled = 0;
		}
	}

	private void onPlusClick()
	{
		// add has already applied the new scale, so the toggle is forced on to match.
		scaleText = add();
		integerText.setText(scaleText[0]);
		decimalText.setText(scaleText[1]);
		toggleButton.setBackgroundResource(R.drawable.ji);
		enabled = 1;
	}

	private void onMinusClick()
	{
		scaleText = decreaseScale();
		integerText.setText(scaleText[0]);
		decimalText.setText(scaleText[1]);
		toggleButton.setBackgroundResource(R.drawable.ji);
		enabled = 1;
	}

	private void toggleMode()
	{
		if (modeFlag == 0)
		{
			modeBackground.setBackgroundResource(R.drawable.bl);
			modeIconCoarse.setVisibility(View.VISIBLE);
			modeIconFine.setVisibility(View.INVISIBLE);
			modeFlag = 1;
		}
		else
		{
			modeBackground.setBackgroundResource(R.drawable.bk);
			modeIconFine.setVisibility(View.VISIBLE);
			modeIconCoarse.setVisibility(View.INVISIBLE);
			modeFlag = 0;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean handled;
		// A back-key press closes the panel and consumes the event; all other keys go to the
		// default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN)
		{
			close();
			handled = true;
		}
		else
		{
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
}
