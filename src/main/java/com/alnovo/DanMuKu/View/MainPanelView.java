/*
 * Fills the panel's grid with nine entries and wires each one to an action. Eight entries open the
 * overlay page of a fixed tag through DanmuViewManager.showView. The screenshot entry runs a
 * capture instead. The speed entry gets no click action when the "GameSpeedSwitchIsOpen"
 * preference is off. The capture hands its result back through a main-looper handler, which shows
 * the overlay again.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Tool.ScreenCapture;
import com.alnoVo.DanMuKu.Widget.MenuViewWidget;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.prefs.SharedPrefs;

/**
 * The overlay's main panel (tag 1001), opened by a tap on the floating ball: a grid with an entry
 * for each of the overlay's pages. Back returns to the ball.
 */
public class MainPanelView extends BaseMiddleView {

    /**
     * These ids are the keys each entry is added under in the constructor, one per entry, from 0
     * to 8.
     */
    public static final int ENTRY_CHAT = 0;
    public static final int ENTRY_FORUM = 1;
    public static final int ENTRY_ME = 2;
    public static final int ENTRY_NOTICES = 3;
    public static final int ENTRY_RECORD = 4;
    public static final int ENTRY_SCREENSHOT = 5;
    public static final int ENTRY_SPEED = 6;
    public static final int ENTRY_POSTS = 7;
    public static final int ENTRY_FAVORITES = 8;

    protected MenuViewWidget menu;

    public MainPanelView(Context context, Object data) {
        super(context, data);
        setActionBarTitle(DanMuKuService.gameAppName);
        menu = new MenuViewWidget(context);
        // The number passed to open is the tag of the page the entry shows, e.g. 1100 for chat.
        menu.addItem(ENTRY_CHAT, R.drawable.panel_chat, getResString(R.string.panel_chat), open(1100));
        menu.addItem(ENTRY_FORUM, R.drawable.panel_forum, getResString(R.string.panel_forum), open(1200));
        menu.addItem(ENTRY_ME, R.drawable.panel_me, getResString(R.string.panel_me), open(1800));
        menu.addItem(ENTRY_NOTICES, R.drawable.panel_notices, getResString(R.string.panel_notices), open(1810));
        menu.addItem(ENTRY_RECORD, R.drawable.panel_record, getResString(R.string.panel_record), open(1702));
        menu.addItem(ENTRY_SCREENSHOT, R.drawable.panel_screenshot, getResString(R.string.panel_screenshot), new OnClickListener() {
            @Override
            public void onClick(View v) {
                takeScreenshot();
            }
        });
        // The game accelerator's switch (More tab) enables the speed panel.
        menu.addItem(ENTRY_SPEED, R.drawable.panel_speed, getResString(R.string.panel_speed),
                SharedPrefs.getBoolean("GameSpeedSwitchIsOpen", true) ? open(1601) : null);
        menu.addItem(ENTRY_POSTS, R.drawable.panel_posts, getResString(R.string.panel_posts), open(1811));
        menu.addItem(ENTRY_FAVORITES, R.drawable.panel_favorites, getResString(R.string.panel_favorites), open(1812));
        // Called once, after all nine addItem calls, so the grid is laid out with every entry in
        // place.
        menu.layoutItems();
        addContentView(menu);
    }

    /**
     * Closes the panel and hides the overlay while the screen is captured; the shot then shows its
     * confirmation (tag 1301).
     */
    private void takeScreenshot() {
        DanmuViewManager.backToView(1000);
        DanmuViewManager.hideAll();
        // Capture results are posted to this main-looper handler, so the overlay's views are shown
        // again only on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        ScreenCapture.getInstance(context).takeScreenshot(new ScreenCapture.ScreenCaptureCallback() {
            @Override
            public void onSuccess(final String filePath) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // showAll comes before showView(1301), so the confirmation page appears
                        // with the rest of the overlay already visible.
                        DanmuViewManager.showAll();
                        DanmuViewManager.showView(1301, filePath);
                    }
                });
            }

            @Override
            public void onError(int resultCode) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        DanmuViewManager.showAll();
                        // On a timeout the overlay only comes back. Any other error code also
                        // shows the "Capture Failed" toast.
                        if (resultCode != ScreenCapture.RESULT_TIMEOUT) {
                            ToastHelper.showToast("Capture Failed");
                        }
                    }
                });
            }
        });
    }

    /** An entry's click: shows the page of that tag. */
    private OnClickListener open(final int tag) {
        // Each call makes its own listener with its tag captured, so the nine entries never share
        // one.
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                DanmuViewManager.showView(tag);
            }
        };
    }
}
