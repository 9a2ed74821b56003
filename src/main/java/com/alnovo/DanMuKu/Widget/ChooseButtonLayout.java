/*
 * A pop-up panel of stacked choice buttons that fills a container from parallel color and text
 * arrays and shows or hides itself with animations. Each button and its divider is tagged from the
 * button's text, so single choices can later be hidden by that text. A tap on the view with id pv
 * notifies an optional listener and then hides the panel. The panel starts out GONE and appears
 * only after show().
 */
package com.alnoVo.DanMuKu.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.Widget.AutofitTextView;

public class ChooseButtonLayout extends FrameLayout {
    /**
     * Holds the target state, not the animation's progress: it flips as soon as show() or hide()
     * starts, and both methods use it to ignore repeated calls.
     */
    public  boolean shown              = false;
    private Context context;
    /**
     * Screen density, used to turn the 45 dp button height into pixels.
     */
    private double  density;
    private String[] itemTexts;
    private int[]    itemColors;
    private View.OnClickListener itemClickListener;

    private OnClickBlankListener blankClickListener;
    private LinearLayout buttonContainer;

    @SuppressLint("InflateParams")
    public ChooseButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View v = LayoutInflater.from(context).inflate(R.layout.cy, null);
        addView(v);
        buttonContainer = (LinearLayout) findViewById(R.id.pw);
        this.context = context;
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        density = metric.density;
        setVisibility(GONE);

        findViewById(R.id.pv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional, but the panel hides on this tap either way.
                if (blankClickListener != null) {
                    blankClickListener.onBlankClick();
                }
                hide();
            }
        });

    }

    public void setOnClickBlank(OnClickBlankListener l) {
        blankClickListener = l;
    }

    /**
     * Replaces any earlier buttons. Colors are color resource ids paired with texts by index, and
     * the loop length comes from colors, so texts needs at least as many entries.
     */
    public void addButtons(int[] colors, String[] texts, OnClickListener listener) {
        itemClickListener = listener;
        itemColors = colors;
        itemTexts = texts;
        buttonContainer.removeAllViews();

        for (int i = 0; i < colors.length; i++) {
            AutofitTextView textView = new AutofitTextView(context);
            // Button height is 45 dp; at density 2.0 that is 90 px.
            textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (45 * density)));
            textView.setBackgroundResource(R.drawable.hi);
            textView.setTextSize(18);
            // The text starts at 18 and may shrink down to 12 so that it fits on one line.
            textView.setMaxTextSize(18);
            textView.setMinTextSize(12);
            textView.setTextColor(context.getResources().getColor(itemColors[i]));
            textView.setText(itemTexts[i]);
            textView.setGravity(Gravity.CENTER);
            textView.setMaxLines(1);
            // The text doubles as the lookup tag for hideButton; with duplicate texts,
            // findViewWithTag returns only the first matching button.
            textView.setTag(itemTexts[i]);
            textView.setOnClickListener(itemClickListener);
            buttonContainer.addView(textView);
            // Every button except the last gets color c1 in place of the drawable set above,
            // followed by a 2 px divider, so only the last button keeps drawable hi.
            if (i != colors.length - 1) {
                textView.setBackgroundColor(context.getResources().getColor(R.color.c1));
                TextView t = new TextView(context);
                t.setTag(itemTexts[i] + "_divider");

                FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
                t.setLayoutParams(lay);
                t.setBackgroundColor(context.getResources().getColor(R.color.c3));
                buttonContainer.addView(t);
            }
        }
    }

    /**
     * Hides a button and the divider that follows it; the last button has no divider, so the
     * second lookup finds nothing and is skipped.
     */
    public void hideButton(String tag) {
        View view = buttonContainer.findViewWithTag(tag);
        if (view != null) view.setVisibility(View.GONE);
        view = buttonContainer.findViewWithTag(tag + "_divider");
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (!shown) {
            shown = true;
            // The enter animation starts on this layout before it is made visible.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.a7);
            startAnimation(animation);
            setVisibility(VISIBLE);
        }
    }

    /**
     * Visibility drops to GONE only when the exit animation ends, so the panel stays on screen
     * while it animates out.
     */
    public void hide() {
        if (shown) {
            shown = false;
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.a9);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(GONE);
                }
            });
            startAnimation(animation);
        }
    }

    public interface OnClickBlankListener {
        void onBlankClick();
    }
}
