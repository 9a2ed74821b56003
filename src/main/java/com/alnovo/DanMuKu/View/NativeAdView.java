/*
 * Floating window that lists one or two recommendation ads taken from the service's shared upload
 * list. getNextAdFromList walks that list with a position stored in SharedPrefs, so successive
 * windows and clicks rotate through it and wrap to the start. Clicking an ad reports the click,
 * opens the ad's install URL in a browser activity, trying the next browser after a failure, and
 * swaps the clicked row for the next ad. The close button and the back key leave through
 * DanmuViewManager.
 */
package com.alnoVo.DanMuKu.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.proto.forum.ForumRecommend.Recommendation;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.FloatWindowBase;
import com.alnoVo.DanMuKu.Tool.BrowserUtils;
import com.alnoVo.DanMuKu.adapter.RecommendAdapter;
import com.alnoVo.Utils.EventTracker;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.prefs.SharedPrefs;

import java.util.ArrayList;

/**
 * 
 * 广告界面，展示广告对象
 *
 */
public class NativeAdView extends FloatWindowBase implements View.OnClickListener {

    /**
     * The same list object the service holds, read directly.
     */
    private ArrayList adList;
    private ListView adListView;
    private RecommendAdapter adapter;
    /**
     * Static, so it is shared by every instance for the life of the process. Before the first
     * pick, the position comes from a different prefs key than later picks.
     */
    public static boolean firstAdShown = false;

    @SuppressLint("InflateParams")
    public NativeAdView(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dp, null);
        addView(view);

        adList = DanMuKuService.instance.uploadTasks;

        findViewById(R.id.sw).setOnClickListener(this);
        // Makes this view clickable with no action, so taps on it are consumed.
        findViewById(R.id.e2).setOnClickListener(null);
        adListView = (ListView) findViewById(R.id.sx);

        adapter = new RecommendAdapter(context,
                new RecommendAdapter.OnRecommendClickListener() {

                    @Override
                    public void onItemSelected(Recommendation obj,
                            int position) {
                        onAdItemClick(obj, position);
                    }
                });
        // The first pick reads adList.get, so the list must not be empty here.
        adapter.addItem(getNextAdFromList());
        // A second row is added only when the list holds at least two ads.
        if (adList.size()>1){
            adapter.addItem(getNextAdFromList());
        }
        adListView.setAdapter(adapter);

    }

    /**
     * Takes the stored index plus one, wraps it to 0 at the end of the list, and saves it back.
     * For example, with 3 ads and a stored 2, position becomes 3, wraps to 0, and 0 is saved; with
     * a stored 0, the pick is index 1.
     */
    private Recommendation getNextAdFromList() {
        int position = SharedPrefs.getInt("native_ad_list_position",
                0) + 1;
        
        if (firstAdShown){
            position = SharedPrefs.getInt("NATIVE_AD_LIST_POSITION_FOR_FLOAT_VIEW",
                    0, SharedPrefs.DEFAULT_FILE) + 1;
        }else{
            firstAdShown = true;
        }

        if (position >= adList.size()) {
            position = 0;

        }
        SharedPrefs.putInt("NATIVE_AD_LIST_POSITION_FOR_FLOAT_VIEW",
                position, SharedPrefs.DEFAULT_FILE);
        return (Recommendation) adList.get(position);
    }

    /**
     * If replacing the row with the next ad fails, it tries once more with the ad after that.
     */
    protected void onAdItemClick(Recommendation obj, int position) {
        EventTracker.reportAdFloatClick(context,
                obj.getId());
        openInBrowser(obj);
        if (!adapter.replaceItem(getNextAdFromList(), position)) {
            adapter.replaceItem(getNextAdFromList(), position);
        }
    }

    /**
     * Kept across clicks, so a browser that failed is not tried again until the list is exhausted
     * and the index resets to 0.
     */
    private int browserIndex = 0;

    /**
     * Starts the browser at browserIndex. On any exception it moves to the next browser and
     * recurses, so the recursion ends once the index passes the number of browsers and the toast
     * is shown.
     */
    private void openInBrowser(Recommendation mNowInfo) {
        final ArrayList mBrowserInfos = BrowserUtils
                .getBrowserActivities(context);
        try {
            if (browserIndex >= mBrowserInfos.size()) {
                ToastHelper.showToast("No Browser");
                browserIndex = 0;
                return;
            }
            Logger.debug("RecommentView",
                    "mNowInfo.getInstallUrl() "
                            + mNowInfo.getInstallUrl());
            ActivityInfo ai = (ActivityInfo) mBrowserInfos.get(browserIndex);

            Intent intent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse(mNowInfo
                            .getInstallUrl()));
            // Targets one chosen browser activity by explicit component instead of letting the
            // system pick.
            intent.setClassName(ai.packageName, ai.name);
            // Required when starting an activity from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            browserIndex++;
            openInBrowser(mNowInfo);
        }
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onDismiss() {

    }

    /**
     * Focusable centered system-alert window that does not cover the screen.
     */
    @Override
    public void initWindowParams() {
        setClickBlankType(5);
        coverScreen = false;
        needFocus = true;
        windowParams = new WindowManager.LayoutParams();
        windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.format = 1;
        windowParams.gravity = Gravity.CENTER;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sw:
            DanmuViewManager.backToView(1000);
            break;
        default:
            break;
        }

    }

    /**
     * The back key's down event pops this window and is consumed; other keys go to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            DanmuViewManager.popView();
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

}
