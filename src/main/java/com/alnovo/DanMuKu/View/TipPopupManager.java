/*
 * Shows a chain of tips one at a time, each in a popup whose arrow points at its anchor view. show
 * rebuilds the popup, queues the items and displays the first. The dismiss listener pulls the next
 * item from the shared queue, so each tap on the tip or outside touch advances the chain until the
 * queue is empty. cancelAll stops the chain and hands back what was not shown, and hasPending
 * reports whether anything is still queued. A single lazily created instance holds the popup, its
 * measured sizes and the queue.
 */
package com.alnoVo.DanMuKu.View;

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
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Tool.DisplayDimens;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TipPopupManager
{

    private static TipPopupManager instance;

    private ImageView arrowUp;
    private ImageView arrowDown;
    private TextView contentText;
    private RelativeLayout contentContainer;
    private PopupWindow popup;
    private int arrowWidth;
    private int mainViewHeight;
    private int contentMinHeight;
    /**
     * Items still waiting; the tip on screen has already been removed from it.
     */
    private Queue queue = new LinkedList();

    public static TipPopupManager getInstance()
    {
        if (instance == null)
        {
            instance = new TipPopupManager();
        }
        return instance;
    }

    private TipPopupManager()
    {
    }

    private void initPopup(Context context)
    {
        popup = new PopupWindow(context);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // Outside touches dismiss the tip and are consumed, which advances the queue just like a
        // tap on the tip.
        popup.setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    popup.dismiss();
                    return true;
                }
                return false;
            }
        });
        View rootView = View.inflate(context, R.layout.ex, null);
        arrowUp = (ImageView) rootView.findViewById(R.id.x0);
        arrowDown = (ImageView) rootView.findViewById(R.id.x1);
        contentText = (TextView) rootView.findViewById(R.id.jo);
        contentContainer = (RelativeLayout) rootView.findViewById(R.id.bw);
        popup.setContentView(rootView);
        rootView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (popup.isShowing()) popup.dismiss();
            }
        });
        // measure(0,0) is an unspecified measure, giving the natural sizes of the inflated layout.
        // The content height found here becomes the floor used in showAt.
        arrowUp.measure(0, 0);
        arrowWidth = arrowUp.getMeasuredWidth();
        contentContainer.measure(0, 0);
        contentMinHeight = contentContainer.getMeasuredHeight();
        mainViewHeight = contentContainer.getMeasuredHeight() + arrowUp.getMeasuredHeight();
        popup.setHeight(mainViewHeight);

        Logger.debug("TipPopup", "mArrowWidth " + arrowWidth);
        Logger.debug("TipPopup", "mMainViewHeight " + mainViewHeight);
    }

    private void updateArrow(boolean isUp, int btnX)
    {
        RelativeLayout.LayoutParams arrowParam;

        if (isUp)
        {
            arrowUp.setVisibility(View.VISIBLE);
            arrowDown.setVisibility(View.GONE);
            arrowParam = (RelativeLayout.LayoutParams) arrowUp.getLayoutParams();
        }
        else
        {
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.VISIBLE);
            arrowParam = (RelativeLayout.LayoutParams) arrowDown.getLayoutParams();
        }

        // Centres the arrow on the anchor's x, shifted by 5 dp: anchor centre 300, arrow width 40
        // and density 2 give 300 − 20 + 10 = 290.
        arrowParam.leftMargin = btnX - arrowWidth / 2 + (int)(5 * xxApplication.screenDensity);
    }

    private void showAt(View anchorView, String tip, boolean above, PopupWindow.OnDismissListener listener)
    {
        if (anchorView == null)
        {
            return;
        }
        popup.setOnDismissListener(listener);
        contentText.setText(tip);
        int[] location = new int[2];
        anchorView.getLocationInWindow(location);
        Rect btnRect = new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1] + anchorView.getHeight());
        Logger.debug("TipPopup", "top " + btnRect.top);
        Logger.debug("TipPopup", "right " + btnRect.right);
        Logger.debug("TipPopup", "bottom " + btnRect.bottom);
        Logger.debug("TipPopup", "left " + btnRect.left);
        // A tip above the anchor needs the down arrow, so the flag is inverted.
        updateArrow(!above, btnRect.centerX());

        View bkgView = contentContainer;
        ViewGroup.LayoutParams bkgParam = bkgView.getLayoutParams();

        bkgParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        bkgView.measure(View.MeasureSpec.makeMeasureSpec(DisplayDimens.contentWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(DisplayDimens.contentHeight, View.MeasureSpec.AT_MOST));
        int w = bkgView.getMeasuredWidth();
        // The content area is centred on screen with offsetX on each side; a narrower bubble is
        // centred on the anchor and then clamped into that area. With screen width 1080 and
        // content width 1000, offsetX is 40. A 400 px bubble under an anchor centred at x 100 gets
        // margin 40, and under x 1000 it gets 1040 − 400 = 640.
        int offsetX = (DanmuViewManager.screenWidth - DisplayDimens.contentWidth) / 2;
        RelativeLayout.LayoutParams bkgParam2 = (RelativeLayout.LayoutParams) bkgView.getLayoutParams();

        bkgParam2.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        if (w >= DisplayDimens.contentWidth)
        {
            bkgParam2.leftMargin = offsetX;
            bkgParam2.rightMargin = offsetX;
        }
        else
        {
            bkgParam2.leftMargin = btnRect.centerX() - w / 2;
            if (bkgParam2.leftMargin < offsetX)
            {
                bkgParam2.leftMargin = offsetX;
            }
            else if (bkgParam2.leftMargin + w > offsetX + DisplayDimens.contentWidth)
            {
                bkgParam2.leftMargin = offsetX + DisplayDimens.contentWidth - w;
            }
        }

        if (popup.isShowing())
        {
            popup.dismiss();
        }
        // Short text is raised to the minimum height; the popup height is the bubble plus one
        // arrow height.
        if (bkgView.getMeasuredHeight() < contentMinHeight)
        {
            bkgParam.height = contentMinHeight;
            mainViewHeight = contentMinHeight + arrowUp.getMeasuredHeight();
        }
        else
        {
            mainViewHeight = bkgView.getMeasuredHeight() + arrowUp.getMeasuredHeight();
        }
        popup.setHeight(mainViewHeight);

        // An "above" tip is placed using mainViewHeight as just measured for this tip. A "below"
        // tip overlaps the anchor by 5dp.
        int finalTopY = above ? btnRect.top - mainViewHeight : btnRect.bottom - (int)(5 * xxApplication.screenDensity);
        popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, offsetX, finalTopY);
    }

    /**
     * Expects at least one item; a null array does nothing. Clearing the old listener before
     * dismissing keeps the previous chain from advancing.
     */
    public void show(Context context, TipItem... tipItems)
    {
        if (tipItems != null)
        {
            if (popup != null)
            {
                popup.setOnDismissListener(null);
                popup.dismiss();
            }
            initPopup(context);
            queue.clear();
            for (TipItem item : tipItems)
            {
                queue.add(item);
            }
            // The first item is shown directly, so it is dropped from the queue: with items A, B,
            // C, the queue holds B, C while A is up.
            queue.poll();
            // each dismissal shows the next queued tip
            showAt(tipItems[0].anchorView, tipItems[0].text, tipItems[0].above, new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    TipItem tipItem = (TipItem) queue.poll();
                    if (tipItem != null)
                    {
                        // The listener passes itself on so the chain continues. A null anchor
                        // makes showAt return without showing, which halts the chain and leaves
                        // the rest queued.
                        showAt(tipItem.anchorView, tipItem.text, tipItem.above, this);
                    }
                }
            });
        }
    }

    public boolean hasPending()
    {
        return !queue.isEmpty();
    }

    /**
     * Returns the unshown items in queue order, or null rather than an empty list when none
     * remain.
     */
    public List cancelAll()
    {
        List items = null;
        if (popup != null)
        {
            // Removing the listener first stops this dismissal from polling and showing the next
            // item.
            popup.setOnDismissListener(null);
            popup.dismiss();
        }
        if (!queue.isEmpty())
        {
            items = new ArrayList();
            items.addAll(queue);
            queue.clear();
        }
        return items;
    }

    public static class TipItem
    {
        public View anchorView;
        public String text;
        public boolean above;
        public String guideKey;

        /**
         * guideKey is not set here and stays null until assigned.
         */
        public TipItem(View view, String tip, boolean above)
        {
            this.anchorView = view;
            this.text = tip;
            this.above = above;
        }
    }

}
