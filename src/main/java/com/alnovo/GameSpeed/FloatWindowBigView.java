/*
 * Floating speed panel. The plus and minus buttons change the shared timeScale in coarse steps or
 * in 0.1 steps, and the panel shows the value split into integer and first-decimal text. While the
 * toggle is on, the value is converted and passed to the native setTimeScale(int) from the library
 * loaded in the static block. All state is held in static fields, so the value, the toggle and the
 * step mode carry over when a panel is rebuilt, and the static text and toggle views point at the
 * most recently built panel. The close button hides both this panel and the small button held by
 * GameSpeedView.
 */
package com.alnoVo.GameSpeed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.LibraryLoader;
import com.garrofen.utils.ToastHelper;

public class FloatWindowBigView extends LinearLayout {

    /**
     * 记录大悬浮窗的宽度
     */
    public static int bigViewWidth;

    /**
     * 记录大悬浮窗的高度
     */
    public static int bigViewHeight;
    
    /**
     * 整数位
     */
    public static TextView integerText;
   
    
    public static TextView decimalText;
    
    public static ImageView toggleImage;

    /**
     * A value of 1 means the chosen speed is applied and 0 means normal speed is sent; the field
     * starts at 1.
     */
    public static int toggleState = 1;
    
    private static float spareX = 0.0f;
    
    private static float spareY = 0.0f;
    
    public static boolean isReady = false;
    
    /**
     * Loads the native speed library.
     */
    static {
        // Runs when the class is first used, and xxApplication.appContext is read at that moment.
        // The native setTimeScale(int) depends on this library; isReady says whether it loaded.
        isReady = LibraryLoader.load("xxspeedmanager-lite", xxApplication.appContext);
    }
    
    
    /**
     * Receives the integer that setTimeScale(float) converts; calls with a float argument resolve
     * to the Java overload instead.
     */
    public native void setTimeScale(final int timescale);

    /**
     * Displayed speed value, kept between -100 and 100 by add() and decreaseTimeScale(); a value
     * of 0 maps to the native value 1000.
     */
    public static float timeScale = 0.0f;
    
    /**
     * A value of 0 selects coarse steps in add() and decreaseTimeScale(), and 1 selects 0.1 steps.
     */
    public static int stepMode = 0;


    private ImageView increaseButton;
    private ImageView decreaseButton;
    private ImageView modeButton;
    
    private ImageView modeIcon;
    private ImageView stepIcon;
    private ImageView continuousIcon;
    private ImageView closeButton;
    
    private LinearLayout panel;
  
    public FloatWindowBigView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.b1, this);
        View view = findViewById(R.id.fi);
        increaseButton = (ImageView) findViewById(R.id.fb);
        decreaseButton = (ImageView) findViewById(R.id.fa);
        modeButton = (ImageView) findViewById(R.id.f7);
        panel = (LinearLayout) findViewById(R.id.fi);
        toggleImage = (ImageView) findViewById(R.id.fe);
        integerText = (TextView) findViewById(R.id.f9);
        decimalText = (TextView) findViewById(R.id.f_);
        modeIcon = (ImageView) findViewById(R.id.fc);
        stepIcon = (ImageView) findViewById(R.id.fg);
        continuousIcon = (ImageView) findViewById(R.id.fh);        
        closeButton = (ImageView) findViewById(R.id.fd);        
        bigViewWidth = view.getLayoutParams().width;
        bigViewHeight = view.getLayoutParams().height;
        // The icon shows the toggleState carried over from any earlier panel, because the field is
        // static.
        if (toggleState == 0)
        {
        	toggleImage.setBackgroundResource(R.drawable.jh);
        }
        else
        {
        	toggleImage.setBackgroundResource(R.drawable.ji);
        }
        
        toggleImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Turning the toggle on re-sends the stored timeScale; turning it off sends 0,
				// which setTimeScale(float) turns into 1000.
				if (toggleState == 0)
				{					
					setTimeScale(timeScale);
			        toggleImage.setBackgroundResource(R.drawable.ji);
			        toggleState = 1;
				}
				else
				{
					setTimeScale(0.0f);
			        toggleImage.setBackgroundResource(R.drawable.jh);
			        toggleState = 0;					
				}
				
			}
		});
        
        increaseButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String[] text = add();
				integerText.setText(text[0]);
		        decimalText.setText(text[1]);
			}
		});
        decreaseButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String[] text = decreaseTimeScale();
				integerText.setText(text[0]);
		        decimalText.setText(text[1]);				
			}
		});
        
        modeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips between coarse mode (0) and fine mode (1) and swaps which of the two mode
				// icons is visible.
				if (stepMode == 0)
				{					
					modeIcon.setBackgroundResource(R.drawable.bl);
					continuousIcon.setVisibility(View.VISIBLE);
					stepIcon.setVisibility(View.INVISIBLE);
					stepMode = 1;
				}
				else
				{
					modeIcon.setBackgroundResource(R.drawable.bk);
					stepIcon.setVisibility(View.VISIBLE);
					continuousIcon.setVisibility(View.INVISIBLE);
					stepMode = 0;					
				}
				
			}
		});
        
        panel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Swallows clicks on the panel
			}
		});
        
        closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GameSpeedView.smallView.setVisibility(GONE);
				GameSpeedView.bigView.setVisibility(GONE);
			}
		});
        
    }

    /**
     * Consumes every touch on the panel, so the gesture is not passed up to the root layout, whose
     * listener would hide this panel on press.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return true;
    }
    
    /**
     * Converts the displayed scale to the value passed to the native setter.
     */
    public void setTimeScale(float scale)
    {    
    	// Multiplies by ten and truncates to int, then maps non-negative steps linearly and
    	// negative steps by a reciprocal: an int of 20 gives 1000 + 100*20 = 3000, 0 gives 1000,
    	// and -5 gives 10000/15 = 666 by integer division.
    	int speedScale = (int) Arith.mul(scale, 10.0f);
    	if (speedScale >= 0)
    	{
    		speedScale = 1000 + 100 * speedScale;
    	}
    	else
    	{
    		speedScale = 10000 / (10 + (-speedScale));
    	}
        // Without the game-side library there is nothing to set: the panel says so.
        if (!isReady) {
            ToastHelper.show(getContext(), R.string.speed_library_missing);
            return;
        }
        setTimeScale(speedScale);      
    }
    
    public String[] add() {
		// Coarse mode uses a ladder of ranges: steps of 1 below 5, then steps of 5, 10, 20 and 50.
		// Pressing from 3 goes 4, 5, 10, 15, 20, 30, 50, 100, and at 100 no range matches, so the
		// value stays.
		if (stepMode == 0) {
			if (timeScale >=-3.0f && timeScale <3.0f) {
				timeScale += 1.0f;
			} else if (timeScale >=-5.0f && timeScale <5.0f) {
				timeScale = Arith.add(timeScale, 1.0f);
			} else if (timeScale >=-20.0f&& timeScale <20.0f) {
				timeScale = Arith.add(timeScale, 5.0f);
			} else if (timeScale >=-30.0f&& timeScale <30.0f) {
				timeScale = Arith.add(timeScale, 10.0f);
			} else if (timeScale >=-50.0f&& timeScale <50.0f) {
				timeScale = Arith.add(timeScale, 20.0f);
			} else if (timeScale >=-100.0f&& timeScale <100.0f) {
				timeScale = Arith.add(timeScale, 50.0f);
			}
			
			// Caps a step that overshoots; for example, 60 + 50 = 110 becomes 100.
			if(timeScale > 100.0f) {
				timeScale = 100.0f;
			}
		} else {
			// Fine mode adds 0.1 only while the value is below 100.
			if(timeScale <100.0f) {
				timeScale = Arith.add(timeScale, 0.1f);
			}
		}
		// The native speed is updated only while the toggle is on; otherwise the value is just
		// stored and shown.
		if (toggleState == 1) {
			setTimeScale(timeScale);
		}
		// Splits the float text at the decimal point and keeps one digit after it: 2.5 gives {"2",
		// "5"} and -0.1 gives {"-0", "1"}.
		String timeScaleValue = String.valueOf(timeScale);
		return new String[] {timeScaleValue.substring(0, timeScaleValue.indexOf(".")), timeScaleValue.substring(timeScaleValue.indexOf(".") + 1, timeScaleValue.indexOf(".") + 2)};
	}
	
    public String[] decreaseTimeScale() {
		// Mirrors add(), with the range tests excluding the lower bound instead: from 3 the first
		// step goes to 2, and from -3 the steps go -4, -5, -10.
		if (stepMode == 0) {
			if (timeScale > -3.0f && timeScale <= 3.0f) {
				timeScale -= 1.0f;
			} else if (timeScale > -5.0f && timeScale <= 5.0f) {
				timeScale = Arith.sub(timeScale, 1.0f);
			} else if (timeScale > -20.0f && timeScale <= 20.0f) {
				timeScale = Arith.sub(timeScale, 5.0f);
			} else if (timeScale > -30.0f && timeScale <= 30.0f) {
				timeScale = Arith.sub(timeScale, 10.0f);
			} else if (timeScale > -50.0f && timeScale <= 50.0f) {
				timeScale = Arith.sub(timeScale, 20.0f);
			} else if (timeScale > -100.0f && timeScale <= 100.0f) {
				timeScale = Arith.sub(timeScale, 50.0f);
			}
			if (timeScale < -100.0f) {
				timeScale = -100.0f;
			}
		} else {
			if (timeScale > -100.0f) {
				timeScale = Arith.sub(timeScale, 0.1f);
			}
		}
		if (toggleState == 1) {
			setTimeScale(timeScale);
		}
		String timeScaleValue = String.valueOf(timeScale);
		return new String[] { timeScaleValue.substring(0, timeScaleValue.indexOf(".")),
				timeScaleValue.substring(timeScaleValue.indexOf(".") + 1, timeScaleValue.indexOf(".") + 2) };
	}   
	
}
