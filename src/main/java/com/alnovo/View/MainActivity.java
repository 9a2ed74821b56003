package com.alnoVo.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.xmodlite.R;
import com.alnoVo.DialogView.RatingDialog;
import com.alnoVo.Utils.DeviceUtils;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.ad.ExternAdManager;
import com.alnoVo.download.ActivityCenter;
import com.alnoVo.fragment.ModListFragment;
import com.alnoVo.fragment.MoreFragment;
import com.alnoVo.fragment.MyGameFragment;
import com.alnoVo.pkgstate.SplashAdManager;

/**
 * The main screen: the My Games, Mods and More tabs. SplashActivity opens it, and only handles a
 * notification while it is active; the float service's notification opens it too.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /** True from creation to destruction. */
    public static boolean isActive = false;

    private static final int[] TAB_IDS = {R.id.main_tab_games, R.id.main_tab_mods, R.id.main_tab_more};

    /** When a promotion refresh ends, the first promotion not yet shown pops up. */
    private BroadcastReceiver promotionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("isActivityRefresh")) {
                ActivityCenter.getInstance().showAlert(MainActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        // Applies the stored language, also after the restart that a language change asks for.
        DeviceUtils.initResources(getResources());
        setContentView(R.layout.activity_main);
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        showTab(0);

        registerReceiver(promotionReceiver, new IntentFilter("com.alnoVo.action.refresh.activity"));
        ActivityCenter.getInstance().refreshActivities();
        // The pull and the picture downloads go over the network: off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SplashAdManager.requestSplash();
            }
        }).start();
        if (RatingDialog.shouldShowRating()) new RatingDialog(this).show();
    }

    /** Shows tab index, creating its fragment on first use; the others stay alive, hidden. */
    private void showTab(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setSelected(i == index);
            Fragment tab = fm.findFragmentByTag("tab" + i);
            if (i != index) {
                if (tab != null) ft.hide(tab);
            } else if (tab != null) {
                ft.show(tab);
            } else {
                tab = i == 0 ? new MyGameFragment() : i == 1 ? new ModListFragment() : new MoreFragment();
                ft.add(R.id.main_content, tab, "tab" + i);
            }
        }
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                if (i == 0) EventTracker.reportMyGameClick(this);
                else if (i == 1) EventTracker.reportModClick(this);
                else EventTracker.reportMoreClick(this);
                showTab(i);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001: LanguageSettingActivity, opened by the More tab, changed the language.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            recreate();
        }
    }

    @Override
    public void onBackPressed() {
        // The day's exit ad, when one is loaded, shows instead of leaving; the next Back leaves.
        if (!ExternAdManager.getInstance().tryShowExitAd()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        unregisterReceiver(promotionReceiver);
    }
}
