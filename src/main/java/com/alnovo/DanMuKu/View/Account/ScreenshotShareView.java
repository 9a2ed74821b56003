/*
 * Builds an account panel whose only list content is one header: an avatar and nickname area, a
 * switch for sharing after a screenshot, and rows that each open another panel through
 * DanmuViewManager. The constructor inflates the layout, builds the header (which assigns every
 * widget field), applies the login-dependent visibility, registers for two dispatcher messages and
 * then attaches the content. The header is refreshed again on message 1010 and after the clear
 * dialog is confirmed. Every click goes through one onClick switch on the view id. Each click
 * saves the header offset in a static field, which onShow restores.
 */
package com.alnoVo.DanMuKu.View.Account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.ActionDispatcher;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.MessageListener;
import com.alnoVo.DanMuKu.Main.Model.PageArgs;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.Tool.FeatureChecker;
import com.alnoVo.DanMuKu.data.chat.MediaManager;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.DeviceUtils;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.Widget.RoundAngleImageView;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.prefs.SharedPrefs;
import com.garrofen.utils.log.Logger;

import java.io.File;

/**
 * The instance is both the click listener for every header row and the dispatcher listener, so all
 * registrations point at this one object.
 */
@SuppressLint("InflateParams")
public class ScreenshotShareView extends BaseMiddleView implements View.OnClickListener, MessageListener {
    // Header offset saved on the last click, restored when the view is shown again
    private static int scrollTop = 0;
    private ImageButton shareSwitch;
    private TextView pathText;
    private RoundAngleImageView avatarImage;
    private TextView nicknameView;
    private TextView hintView;
    private View avatarArea;
    private View settingsItem;
    private View accountItem;
    private View feedbackItem;
    private View updateItem;
    private View helpItem;
    private View shareItem;
    private View clearItem;
    private ExListView listView;
    private View devItem;
    /**
     * Cached by updateLoginState; onClick and requestLogin read this copy, so it only changes when
     * the header is refreshed.
     */
    private boolean loggedIn = false;
    /**
     * Fetched lazily on the first updateLoginState call and reused afterwards.
     */
    private ImageLoader imageLoader;
    protected View accountHeaderView;

    public ScreenshotShareView(Context context, Object param) {
        super(context, param);
        setActionBarTitle(getResString(R.string.fu));
        showLeftButton();
        hideRightButtons();
        // attachToRoot is false because addContentView attaches the layout as the last constructor
        // step.
        View parentView = LayoutInflater.from(context).inflate(R.layout.am, this,
                false);
        // Must run before updateLoginState, because buildHeaderView is what assigns
        // accountHeaderView and every header field that method dereferences.
        initList(parentView);
        updateLoginState(accountHeaderView);
        registerMessages();
        addContentView(parentView);
    }

    private void initList(View parentView) {
        listView = (ExListView) parentView.findViewById(R.id.gr);
        // The header is added as not selectable and the adapter is null, so the header is the only
        // content; pull-refresh and load-more are both turned off.
        listView.addHeaderView(buildHeaderView(), null, false);
        listView.setAdapter(null);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
    }

    private void updateLoginState(View headerView) {
        if (imageLoader == null)
            imageLoader = ImageLoader.getInstance();
        // Every branch below depends on this value, read fresh from AccountStore on each refresh.
        loggedIn = AccountStore.isLoggedIn(context);
        if (loggedIn) {
            headerView.findViewById(R.id.dl).setVisibility(View.GONE);
            clearItem.setVisibility(View.VISIBLE);
            nicknameView.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
            // When the user is logged in but no user info is present, the nickname and avatar keep
            // whatever they showed before.
            if (AccountStore.getUserInfo() != null) {
                nicknameView.setText(AccountStore.getUserInfo().getNickname());
                imageLoader.displayImage(AccountStore.getUserInfo().getbHeadImg(),
                        avatarImage, R.drawable.aj);
            }
            settingsItem.setVisibility(View.VISIBLE);
            accountItem.setVisibility(View.VISIBLE);
            feedbackItem.setVisibility(View.VISIBLE);
            updateItem.setVisibility(View.VISIBLE);
            avatarArea.setBackgroundResource(R.drawable.be);
        } else {
            headerView.findViewById(R.id.dl).setVisibility(View.VISIBLE);
            clearItem.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            nicknameView.setVisibility(View.GONE);
            settingsItem.setVisibility(View.GONE);
            accountItem.setVisibility(View.GONE);
            feedbackItem.setVisibility(View.GONE);
            updateItem.setVisibility(View.GONE);
            avatarImage.setImageResource(R.drawable.aj);
            avatarArea.setBackgroundColor(getResources().getColor(R.color.ar));
        }
        // Listeners are set again on every refresh; setting the same listener twice replaces it,
        // so repeated refreshes do not stack handlers.
        avatarArea.setClickable(!loggedIn);
        avatarArea.setOnClickListener(this);
        // A missing key reads as true. Since setShareEnabled also reports the state, every header
        // refresh sends a share report, not just a toggle.
        setShareEnabled(SharedPrefs.getBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", true, SharedPrefs.DEFAULT_FILE));
        shareSwitch.setOnClickListener(this);
        settingsItem.setOnClickListener(this);
        accountItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);
        updateItem.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        shareItem.setOnClickListener(this);
        clearItem.setOnClickListener(this);
        // Recomputed on each refresh, so a row shown by message 1019 is hidden again here if the
        // check fails.
        if (FeatureChecker.isEnabled())
            devItem.setVisibility(VISIBLE);
        else
            devItem.setVisibility(GONE);
    }

    private View buildHeaderView() {
        accountHeaderView = LayoutInflater.from(context).inflate(R.layout.a0, null);
        avatarImage = (RoundAngleImageView) accountHeaderView.findViewById(R.id.dk);
        nicknameView = (TextView) accountHeaderView.findViewById(R.id.dm);
        hintView = (TextView) accountHeaderView.findViewById(R.id.dn);
        avatarArea = accountHeaderView.findViewById(R.id.dj);
        shareSwitch = (ImageButton) accountHeaderView
                .findViewById(R.id.dp);
        settingsItem = accountHeaderView.findViewById(R.id.dq);
        devItem = accountHeaderView.findViewById(R.id.dt);
        accountItem = accountHeaderView.findViewById(R.id.du);
        feedbackItem = accountHeaderView.findViewById(R.id.dv);
        updateItem = accountHeaderView.findViewById(R.id.dx);
        helpItem = accountHeaderView.findViewById(R.id.dy);
        shareItem = accountHeaderView.findViewById(R.id.dz);
        clearItem = accountHeaderView.findViewById(R.id.e0);
        pathText = (TextView) accountHeaderView.findViewById(R.id.screenshot_path);
        // This label uses the same literal path that openShareFolder lists, so the two must change
        // together.
        pathText.setText("/sdcard/com.xmodlite/screenshot/");
        return accountHeaderView;
    }

    private void registerMessages() {
        // Any id registered here must also be unregistered in onStop, or the dispatcher keeps a
        // reference to this view.
        ActionDispatcher.getInstance().register(1010, this);
        ActionDispatcher.getInstance().register(1019, this);
    }

    private void toggleShare() {
        // Flips the stored flag: with the key missing it reads true, so the first toggle shows the
        // off drawable and stores false.
        boolean opened = SharedPrefs.getBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", true, SharedPrefs.DEFAULT_FILE);
        if (opened) {
            setShareEnabled(false);
            SharedPrefs.putBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", false, SharedPrefs.DEFAULT_FILE);
        } else {
            setShareEnabled(true);
            SharedPrefs.putBoolean("IS_SHARE_AFTER_CAPTURING_OPEND", true, SharedPrefs.DEFAULT_FILE);
        }
    }

    private void setShareEnabled(boolean enabled) {
        // Reports the new state with the current game name before the switch drawable is updated.
        EventTracker.reportShareImmediately(context, DanMuKuService.gameAppName,
                enabled);
        shareSwitch
                .setBackgroundResource(enabled ? R.drawable.e5
                        : R.drawable.e4);
    }

    /**
     * When logged out, the login view gets a Boolean that tells whether a last user name is
     * stored; an empty or null name gives false.
     */
    private void requestLogin() {
        if (loggedIn)
            DanmuViewManager.showView(1804, null);
        else
            DanmuViewManager.showView(1801,
                    !TextUtils.isEmpty(AccountStore.getLastUserName()));
    }

    private void openSettings() {
        DanmuViewManager.showView(1807, null);
        EventTracker.reportFloatSettingClick(context);
    }

    private void openAccount() {
        DanmuViewManager.showView(1808, null);
        EventTracker.reportAccountClick(context);
    }

    private void openFeedback() {
        DanmuViewManager.showView(1809, null);
        EventTracker.reportFeedbackClick(context);
    }

    private void openAbout() {
        DanmuViewManager.showView(1803, null);
    }

    private void openHelpPage() {
        EventTracker.reportSettingHelpClick(context);
        PageArgs args = new PageArgs();
        args.title = getResString(R.string.gt);
        // The query string is the fixed platform pair followed by whatever
        // DeviceUtils.getUrlParams returns.
        args.url = "http://api.mod-service.example/html/xbot.html?platform=android&"
                + DeviceUtils.getUrlParams();
        Logger.debug("BaseMiddleView", "url " + args.url);
        DanmuViewManager.showView(1805, args);
    }

    private void openShareFolder() {
        EventTracker.reportShareFolderClick(context,
                DanMuKuService.gameAppName);
        // The folder's screenshots, in the picture viewer (tag 1206).
        File[] shots = new File("/sdcard/com.xmodlite/screenshot/").listFiles();
        // listFiles gives null when the folder is missing or cannot be read, and an empty array
        // when it holds nothing; in both cases no view opens. For example, three files give an
        // imageUrls array of length 3, in the order listFiles returns them.
        if (shots != null && shots.length > 0) {
            DialogHelper.ChatMessageParam param = new DialogHelper.ChatMessageParam();
            param.imageUrls = new String[shots.length];
            for (int i = 0; i < shots.length; i++) {
                param.imageUrls[i] = shots[i].getAbsolutePath();
            }
            DanmuViewManager.showView(1206, param);
        }
    }

    private void openUserCenter() {
        DanmuViewManager.showView(1804);
    }

    private void confirmClearCache() {
        DanmuViewManager.showDialog(getResString(R.string.ld), getResString(R.string.co), getResString(R.string.a8),
                getResString(R.string.cp), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs only when the dialog's confirm button is pressed. It logs out,
                        // redraws the header in its logged-out form, then resets the media
                        // manager.
                        AccountStore.logout(context);
                        updateLoginState(accountHeaderView);
                        MediaManager.getInstance().reset();
                    }
                }, false);
    }

    @Override
    public void onClick(View v) {
        // The ids are those of the header views bound in buildHeaderView; any other id falls
        // through to the offset save below.
        switch (v.getId()) {

            case R.id.dj:
                // Decided by the cached flag, so a login change is only seen after
                // updateLoginState runs.
                if (loggedIn)
                    openUserCenter();
                else
                    requestLogin();
                break;

            case R.id.dp:
                toggleShare();
                break;

            case R.id.dq:
                openSettings();
                break;

            case R.id.du:
                openAccount();
                break;

            case R.id.dv:
                openFeedback();
                break;

            case R.id.dx:
                openAbout();
                break;

            case R.id.dy:
                openHelpPage();
                break;

            case R.id.dz:
                openShareFolder();
                break;

            case R.id.e0:
                confirmClearCache();
                break;

        }
        // The offset is saved after every handled click, so reopening this view after a row opened
        // another panel returns to the same place in the list.
        scrollTop = accountHeaderView.getTop();
    }

    @Override
    public void onMessage(int messageType, Object... params) {
        // Only the two ids registered in registerMessages arrive here; any other type is ignored.
        switch (messageType) {
            case 1010:
                updateLoginState(accountHeaderView);
                break;
            case 1019:
                // Shows the row unconditionally, unlike updateLoginState, which asks
                // FeatureChecker.
                devItem.setVisibility(VISIBLE);
                break;
        }
    }

    @Override
    public void onStop() {
        // Mirrors registerMessages, and runs before the base stop.
        ActionDispatcher.getInstance().unregister(1010, this);
        ActionDispatcher.getInstance().unregister(1019, this);
        super.onStop();
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // Hides the view with tag 1000 as well, after the base dismissal runs.
        DanmuViewManager.hideView(1000);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Restores the header to its saved offset; resetting the static field afterwards makes a
        // later show without an intervening click start at the top.
        listView.setSelectionFromTop(0, scrollTop);
        scrollTop = 0;
    }

}
