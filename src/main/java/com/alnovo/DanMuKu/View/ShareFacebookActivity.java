/*
 * Full-screen activity that shares either a photo (type 1) or a link (type 2) on Facebook, as
 * described by intent extras. It proceeds only when the IS_SHARE_FACEBOOK preference is true, and
 * it resets that flag at once, so each setting of the flag allows one share. A background thread
 * waits for the SDK, then on the UI thread continueWithPermission and handlePendingAction dispatch
 * to postPhoto or postStatusUpdate. These use ShareDialog when it can show the content, fall back
 * to ShareApi when the token has publish_actions, and otherwise toast and finish. Login success
 * and profile changes also call handlePendingAction, which clears pendingAction first so only one
 * share runs. shareCallback toasts the outcome and finishes.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.xmodlite.R;
import com.alnoVo.prefs.PrefStore;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ShareFacebookActivity extends FragmentActivity{
    private static final String TAG = "ShareFacebookActivity_TAG";
    /**
     * Filled from ShareDialog.canShow in onCreate, before any post method reads them.
     */
    private boolean canShareLink;
    private boolean canSharePhoto;
    private ProfileTracker profileTracker;
    private ShareDialog shareDialog;
    private String linkTitle = "";
    private String linkContent = "";
    private String linkThumbUrl = "";
    private String linkUrl = "";
    private String photoUri = null;
    /**
     * Consumed exactly once by handlePendingAction; lastAction keeps its value so shareCallback
     * can pick the toast text.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    private PendingAction lastAction = PendingAction.NONE;
    private CallbackManager callbackManager;
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());

        Logger.debug(TAG, "onCreate Process:" + Process.myPid());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent it = getIntent();
        if (it != null) {
            // A missing extra gives 0, matching neither branch, so pendingAction stays NONE and
            // the activity finishes below.
            final int shareType = it.getIntExtra("SHARE_TO_FACEBOOK_TYPE", 0);
            if (shareType == 2) {
                pendingAction = PendingAction.POST_STATUS_UPDATE;
                linkTitle = it.getStringExtra("SHARE_TO_FACEBOOK_LINK_TITLE");
                linkContent = it.getStringExtra("SHARE_TO_FACEBOOK_LINK_CONTENT");
                linkUrl = it.getStringExtra("SHARE_TO_FACEBOOK_LINK_URL");
                linkThumbUrl = it.getStringExtra("SHARE_TO_FACEBOOK_LINK_THUMB_URL");

                Logger.debug(TAG, "shareLinkThumbUrl "+linkThumbUrl);
                Logger.debug(TAG, "shareLinkUrl "+linkUrl);
                Logger.debug(TAG, "shareLinkContent "+linkContent);
                Logger.debug(TAG, "shareLinkTitle "+linkTitle);
            } else if (shareType == 1) {
                pendingAction = PendingAction.POST_PHOTO;

                photoUri = it.getStringExtra("SHARE_TO_FACEBOOK_PHOTO_URI");
                Logger.debug(TAG, "sharePhotoUri "+ photoUri);
                if(photoUri != null && photoUri.contains("/sdcard/com.xmodlite/screenshot/")){
                    photoUri = "file://"+photoUri;
                }
            }
            // Later getIntent() calls in this instance return null.
            setIntent(null);
        }


        final PrefStore prefStore = new PrefStore(this);
        // Both conditions are required; the flag is cleared before any share work, so relaunching
        // without setting it again finishes immediately.
        if (prefStore.getBoolean("IS_SHARE_FACEBOOK", false)
                && pendingAction != PendingAction.NONE) {
            prefStore.putBoolean("IS_SHARE_FACEBOOK", false);

            callbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {

                        // When the profile has no name yet, the share waits 2000 ms so
                        // postStatusUpdate can use the name; the profile tracker may fire first,
                        // in which case the delayed call finds NONE and returns.
                        public void handleLoginSuccess(LoginResult loginResult) {
                            Logger.debug(TAG, "login succ");
                            Profile profile = Profile.getCurrentProfile();
                            if(profile == null || (profile.getName() == null) || !(profile.getName().length() > 0)){
                                Logger.debug(TAG, "no name, share in delay "+System.currentTimeMillis());
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.debug(TAG, "handlePendingAction postAtTime with no name "+System.currentTimeMillis());
                                        handlePendingAction();
                                    }
                                }, 2000L);
                            }else{
                                Logger.debug(TAG, "got name, share now");
                                handlePendingAction();
                            }
                        }

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            handleLoginSuccess(loginResult);
                        }

                        @Override
                        public void onCancel() {
                            Logger.debug(TAG, "onCancel");
                            if (pendingAction != PendingAction.NONE) {
                                ToastHelper.show(ShareFacebookActivity.this, "Login Cancel");
                                pendingAction = PendingAction.NONE;
                                finishActivity();
                            }

                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Logger.debug(TAG, "onError " + exception);
                            // Only authorization errors clear the pending action and toast; this
                            // callback does not finish the activity.
                            if (pendingAction != PendingAction.NONE && exception instanceof FacebookAuthorizationException) {
                                ToastHelper.show(ShareFacebookActivity.this, "Login Error");
                                pendingAction = PendingAction.NONE;
                            }

                        }
                    });


            // Every profile change retries the pending action; the tracker is stopped in
            // onDestroy.
            profileTracker = new ProfileTracker() {

                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                    Logger.debug(TAG, "onCurrentProfileChanged "+System.currentTimeMillis());
                    handlePendingAction();
                }
            };

            shareDialog = new ShareDialog(this);
            // shareCallback is a field initialiser, so it is already built when onCreate registers
            // it here.
            shareDialog.registerCallback(callbackManager, shareCallback);

            setContentView(R.layout.de);
            canShareLink = ShareDialog.canShow(ShareLinkContent.class);
            Logger.debug(TAG, "canPresentShareDialog " + canShareLink);
            canSharePhoto = ShareDialog.canShow(SharePhotoContent.class);
            Logger.debug(TAG, "canPresentShareDialogWithPhotos " + canSharePhoto);

            // Polls FacebookSdk.isInitialized without sleeping, logging on each pass, then moves
            // to the UI thread, because the dialog and callbacks need it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Wait for the SDK to finish initializing before sharing
                    while (!FacebookSdk.isInitialized()) {
                        Logger.debug(TAG, "!FacebookSdk.isInitialized(), looping");
                    }
                    Logger.debug(TAG, "FacebookSdk.isInitialized() ok ok ok");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean canShow = false;
                            // A photo share is gated by canSharePhoto; anything else, including a
                            // status update, is gated by canShareLink.
                            if (pendingAction == PendingAction.POST_PHOTO) {
                                canShow = canSharePhoto;
                            } else {
                                canShow = canShareLink;
                            }

                            continueWithPermission(pendingAction, canShow);

                            Profile profile = Profile.getCurrentProfile();
                            if (null != profile) {
                                Logger.debug(TAG, "Name " + profile.getName());
                                Logger.debug(TAG, "getFirstName " + profile.getFirstName());
                                Logger.debug(TAG, "getMiddleName " + profile.getMiddleName());
                                Logger.debug(TAG, "getLastName" + profile.getLastName());
                            }

                        }
                    });
                }
            }).start();
        } else {
            finishActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.debug(TAG, "onDestroy!");
        if (profileTracker != null)
            profileTracker.stopTracking();
    }

    private void finishActivity() {
        Logger.debug(TAG, "backToFloatView finish");
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Feeds dialog and login results back to the callbacks registered on callbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Synchronized, and it swaps pendingAction to NONE before dispatching, so the delayed
     * runnable, the profile tracker and continueWithPermission together trigger at most one share.
     */
    private synchronized void handlePendingAction() {
        Logger.debug(TAG, "handlePendingAction");
        if (pendingAction == PendingAction.NONE) {
            Logger.debug(TAG, "pendingAction == PendingAction.NONE");
            return;
        }else{
            Logger.debug(TAG, "pendingAction"+pendingAction);
        }
        PendingAction previouslyPendingAction = pendingAction;
        lastAction = pendingAction;
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {

            case NONE:
                finishActivity();
                break;

            case POST_PHOTO:
                postPhoto();
                break;

            case POST_STATUS_UPDATE:
                postStatusUpdate();
                break;

        }
    }

    private void postStatusUpdate() {
        Logger.debug(TAG, "postStatusUpdate");
        String name = "I";
        Profile profile = Profile.getCurrentProfile();
        if(profile!= null && (profile.getName() != null) && profile.getName().length() > 0){
            name = profile.getName();
        }



        ShareLinkContent linkContent ;
        // The thumbnail is attached only for an http or https URL; otherwise the link is shared
        // without an image.
        if (!TextUtils.isEmpty(linkThumbUrl) && (linkThumbUrl.startsWith("http://") || linkThumbUrl.startsWith("https://")) ){
            Logger.debug(TAG, "got image thumb url");
            linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(linkTitle)
                    .setContentDescription( name + " " + this.linkContent)
                    .setContentUrl(Uri.parse(linkUrl))
                    .setImageUrl(Uri.parse(linkThumbUrl))
                    .build();
        }else{
            Logger.debug(TAG, "not image thumb url");
            linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(linkTitle)
                    .setContentDescription( name + " " + this.linkContent)
                    .setContentUrl(Uri.parse(linkUrl))
                    .build();
        }


        boolean isHasPermission = hasPublishPermission();

        Logger.debug(TAG, "postStatusUpdate isHasPermission "+isHasPermission);

        // The share dialog wins when available; ShareApi needs both a current profile and the
        // publish_actions permission.
        if (canShareLink) {
            Logger.debug(TAG, "postStatusUpdate canPresentShareDialog " + canShareLink);
            shareDialog.show(linkContent);
        } else if((profile != null) && isHasPermission ) {
            Logger.debug(TAG, "postStatusUpdate hasPublishPermission");
            ShareApi.share(linkContent, shareCallback);
        }else{
            ToastHelper.show(ShareFacebookActivity.this, "cant share link now");
            finishActivity();
        }
    }

    private void postPhoto() {
        // Null or empty photoUri ends the activity without a toast.
        if (photoUri == null || photoUri.length() == 0) {
            Logger.error(TAG, "photo url is empty");
            finishActivity();
            return;
        }

        List<SharePhoto> photos = new ArrayList<SharePhoto>();

        photos.add(new SharePhoto.Builder()
                .setImageUrl(Uri.parse(photoUri))
                .setUserGenerated(true)
                .build());

        SharePhotoContent content = new SharePhotoContent.Builder()
                .setPhotos(photos)
                .build();
        // Unlike the link path, the ShareApi fallback here does not require a current profile.
        if (canSharePhoto) {
            Logger.debug(TAG, "canPresentShareDialogWithPhotos");
            shareDialog.show(content);
        } else if (hasPublishPermission()) {
            Logger.debug(TAG, "hasPublishPermission");
            ShareApi.share(content, shareCallback);
        } else {
            ToastHelper.show(ShareFacebookActivity.this, "cant share photo now");
            finishActivity();
        }
    }

    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        public void handleShareResult(Sharer.Result result){
            Logger.debug(TAG, "Success! " + result.getPostId());
            // Photo shares always report success; for link shares a null post id is shown as
            // canceled.
            if(lastAction == PendingAction.POST_PHOTO){
                ToastHelper.show(ShareFacebookActivity.this, "Share Success");
            }else if(lastAction == PendingAction.POST_STATUS_UPDATE){
                ToastHelper.show(ShareFacebookActivity.this, result.getPostId() == null ? "Share Canceled" : "Share Success");
            }
            finishActivity();
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            handleShareResult(result);
        }

        @Override
        public void onCancel() {
            Logger.debug(TAG, "Canceled");
            ToastHelper.show(ShareFacebookActivity.this, "Share Canceled");
            finishActivity();
        }

        @Override
        public void onError(FacebookException error) {
            Logger.debug(TAG, String.format("Error: %s", error.toString()));
            ToastHelper.show(ShareFacebookActivity.this, "Share Error");
            finishActivity();
        }
    };


    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            Logger.debug(TAG, "access token is null");
        }
        // True only when a current token exists and its permission set contains publish_actions.
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    private void continueWithPermission(PendingAction action, boolean canShare) {
        Logger.debug(TAG, "allowNoToken " + canShare);
        // On success the same action is restored before handlePendingAction, which consumes it
        // again; on failure the activity finishes before the toast is shown.
        if (canShare) {
            pendingAction = action;
            handlePendingAction();
        } else {
            finishActivity();
            ToastHelper.show(this, "cant share");
        }
    }
}
