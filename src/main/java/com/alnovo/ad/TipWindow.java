/*
 * Shows a queue of anchored tooltips one after another in a single full-width popup, with an arrow
 * pointing at each anchor view. showTips rebuilds the popup for the given context, queues every
 * item and shows the first at once. Each dismissal, whether from a tap on the tip or a touch
 * outside it, runs a listener that pops and shows the next item. The singleton instance is cleared
 * once the queue runs dry.
 */
package com.alnoVo.ad;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.log.Logger;

import java.util.LinkedList;
import java.util.Queue;

public class TipWindow {

    private static TipWindow instance;

    private Context context;
    private PopupWindow popupWindow;
    private ImageView arrowTop;
    private ImageView arrowBottom;
    private TextView tipText;

    /**
     * Height of the content box plus one arrow; it becomes the popup height and the upward shift
     * for tips placed above an anchor.
     */
    private int mainViewHeight;
    private int arrowWidth;

    public static TipWindow getInstance() {
        if (instance == null) {
            instance = new TipWindow();
        }
        return instance;
    }


    private TipWindow() {

    }

    /**
     * Must run before showTip, because it creates the popup and the views that showTip and
     * updateArrow write to.
     */
    private void initPopup(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(this.context);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // An outside touch dismisses the popup, which fires the dismiss listener and so moves on
        // to the next tip.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        View view = View.inflate(this.context, R.layout.ex, null);

        this.arrowTop = (ImageView) view.findViewById(R.id.x0);
        arrowBottom = (ImageView) view.findViewById(R.id.x1);
        tipText = (TextView) view.findViewById(R.id.jo);

        popupWindow.setContentView(view);

        // A tap on the tip itself also dismisses it and advances the queue.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });

        // measure(0, 0) passes UNSPECIFIED specs, so these sizes are the views' natural sizes
        // before any layout.
        arrowTop.measure(0, 0);
        arrowWidth = arrowTop.getMeasuredWidth();


        View mainView = view.findViewById(R.id.bw);
        mainView.measure(0, 0);
        // Both arrows share the layout but only one is visible at a time, so one arrow height is
        // added to the box height.
        mainViewHeight = mainView.getMeasuredHeight() + arrowTop.getMeasuredHeight();
        popupWindow.setHeight(mainViewHeight);

        Logger.log("tip", "mArrowWidth " + arrowWidth);
        Logger.log("tip", "mMainViewHeight " + mainViewHeight);

    }

    /**
     * The top flag picks which arrow stays visible, and the arrow is moved horizontally under the
     * anchor's center.
     */
    private void updateArrow(boolean top, int centerX) {
        RelativeLayout.LayoutParams layoutParams = null;
        if (top) {
            arrowTop.setVisibility(View.VISIBLE);
            arrowBottom.setVisibility(View.GONE);

            layoutParams = (RelativeLayout.LayoutParams) arrowTop.getLayoutParams();
        } else {
            arrowTop.setVisibility(View.GONE);
            arrowBottom.setVisibility(View.VISIBLE);

            layoutParams = (RelativeLayout.LayoutParams) arrowBottom.getLayoutParams();
        }

        // For example, with centerX 200, arrowWidth 20 and density 2 the margin is 200 - 10 + 10 =
        // 200. The popup is shown at x = 0 and fills the width, so this margin lines the arrow up
        // with the anchor.
        layoutParams.leftMargin = centerX - arrowWidth / 2 + (int) (5 * xxApplication.screenDensity);
    }

    /**
     * Holds the tips that are still to be shown; only the dismiss listener set in showTips takes
     * items from it.
     */
    private Queue queue = new LinkedList<TipItem>();

    private void showTip(View anchor, String tip, boolean top, PopupWindow.OnDismissListener onDismissListener) {
        if (anchor != null) {

            popupWindow.setOnDismissListener(onDismissListener);

            tipText.setText(tip);

            int offset = (int) (5 * xxApplication.screenDensity);
            int[] location = new int[2];
            // Coordinates are window-relative, which matches the window coordinates that
            // showAtLocation expects.
            anchor.getLocationInWindow(location);
            Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                    location[1] + anchor.getHeight());

            Logger.log("tip", "top " + anchorRect.top);
            Logger.log("tip", "right " + anchorRect.right);
            Logger.log("tip", "bottom " + anchorRect.bottom);
            Logger.log("tip", "left " + anchorRect.left);

            // A tip above the anchor points down at it, so the flag is inverted: top true shows
            // the bottom arrow.
            updateArrow(!top, anchorRect.centerX());


            int y = 0;
            if (top) {
                // Places the popup's bottom edge on the anchor's top edge.
                y = anchorRect.top - mainViewHeight;
            } else {
                // Overlaps the anchor by 5dp so the top arrow touches it.
                y = anchorRect.bottom - offset;
            }

            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }

            Logger.log("tip", "show 0, " + y);


            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, y);
        }
    }

    public static class TipItem {
        public View anchor;
        public String text;
        public boolean above;

        public TipItem(View anchor, String text, boolean above) {
            this.anchor = anchor;
            this.text = text;
            this.above = above;
        }
    }

    public void showTips(Context context, TipItem... tipItems) {
        if (tipItems != null) {
            // The old listener is removed first so that dismissing a previous run does not show
            // one of its leftover tips.
            if (popupWindow != null) {
                popupWindow.setOnDismissListener(null);
                popupWindow.dismiss();
            }
            initPopup(context);
            queue.clear();
            for (TipItem item : tipItems) {
                queue.add(item);
            }


            // The first item is shown directly below, so it is removed from the queue here.
            queue.poll();
            // Each dismissal shows the next queued tip with the same listener
            showTip(tipItems[0].anchor, tipItems[0].text, tipItems[0].above,
                    new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            // Reuses this same listener for the next tip, so the whole chain runs
                            // from one listener object.
                            TipItem poll = (TipItem) queue.poll();
                            if (poll != null) {
                                showTip(poll.anchor, poll.text, poll.above, this);
                            } else if (instance == TipWindow.this) {
                                // The last tip is gone, so the held activity context and views can be freed.
                                instance = null;
                            }
                        }
                    });

        }
    }
}
