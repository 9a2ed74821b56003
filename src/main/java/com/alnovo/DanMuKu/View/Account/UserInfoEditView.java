/*
 * Edits the signed-in user's avatar, nickname and sex, starting from the values held by
 * AccountStore, and sends an update only when something differs. The constructor inflates the
 * layout, binds the views and listeners, then fills the fields. Clicks open one of two popups, set
 * the sex text, or open the icon chooser, whose callback installs a new avatar and marks it
 * changed. Saving validates the nickname, maps the sex text to the enum, and builds the avatar
 * payload. It then calls updateUserInfo followed by requestUserInfo, and every outcome is posted
 * to resultHandler, which hides the spinner and either pops the view or shows a message. While the
 * loading view is visible, both clicks and further saves are ignored.
 */
package com.alnoVo.DanMuKu.View.Account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.proto.model.ForumProto;
import com.alnovo.upload.UploadRequestFactory;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.AccountApi;
import com.alnoVo.download.http.ResultCallback;
import com.alnoVo.Widget.RoundAngleImageView;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.BitmapProcessor;
import com.garrofen.utils.StringUtils;
import com.garrofen.utils.keyboard.KeyboardUtils;
import com.garrofen.utils.log.Logger;

public class UserInfoEditView extends BaseMiddleView implements View.OnClickListener {

    protected RoundAngleImageView avatarImage;
    protected View avatarPlaceholder;
    protected EditText nicknameInput;
    protected TextView sexText;
    protected TextView emailText;
    /**
     * Snapshot of the sex label as first shown; hasChanges compares the current label against it.
     */
    private String initialSexText;
    /**
     * Set only when the chooser delivers a non-null bitmap and never cleared here, so hasChanges
     * stays true from then on.
     */
    private boolean avatarChanged;

    protected View avatarPopup;
    protected View albumButton;
    protected View sexPopupClose;
    protected View sexPopup;
    protected View sexOptionNotSpecified;
    protected View sexOptionBoy;
    protected View sexOptionGirl;
    /**
     * Its visibility doubles as the busy flag that blocks clicks and repeated saves while a
     * request is running.
     */
    protected View contentLoadingView;

    public UserInfoEditView(Context context, Object data) {
        super(context, data);
        setActionBarTitle(getResString(R.string.fs));
        showLeftButton();
        setActionBarRightText(getResString(R.string.d9));
        View view = LayoutInflater.from(context).inflate(R.layout.af, null);
        bindViews(view);
        bindListeners(view);
        onEmojiPanelClosed();
        addContentView(view);
    }

    private void bindViews(View view) {
        avatarImage = (RoundAngleImageView) view.findViewById(R.id.fw);
        avatarPlaceholder = view.findViewById(R.id.fx);
        nicknameInput = (EditText) view.findViewById(R.id.fz);
        sexText = (TextView) view.findViewById(R.id.g0);
        emailText = (TextView) view.findViewById(R.id.fy);
        avatarPopup = view.findViewById(R.id.g5);
        albumButton = view.findViewById(R.id.g6);
        sexPopupClose = view.findViewById(R.id.ch);
        sexPopup = view.findViewById(R.id.g1);
        sexOptionNotSpecified = view.findViewById(R.id.g2);
        sexOptionBoy = view.findViewById(R.id.g3);
        sexOptionGirl = view.findViewById(R.id.g4);
        contentLoadingView = view.findViewById(R.id.aj);
    }

    private void bindListeners(View view) {
        avatarImage.setOnClickListener(this);
        avatarPlaceholder.setOnClickListener(this);
        nicknameInput.setOnClickListener(this);
        sexText.setOnClickListener(this);
        sexOptionNotSpecified.setOnClickListener(this);
        sexOptionBoy.setOnClickListener(this);
        sexOptionGirl.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        sexPopupClose.setOnClickListener(this);
        // A touch anywhere on this container hides the keyboard and both popups. It returns false
        // so the touch still reaches the child views.
        view.findViewById(R.id.fv).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(context, v);
                sexPopup.setVisibility(View.GONE);
                avatarPopup.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /**
     * Fills the fields from the stored user info, showing the placeholder when there is no head
     * image URL.
     */
    private void onEmojiPanelClosed() {
        if (!TextUtils.isEmpty(AccountStore.getUserInfo().getbHeadImg())) {
            ImageLoader.getInstance().displayImage(AccountStore.getUserInfo().getbHeadImg(), avatarImage, R.drawable.b1);
            avatarImage.setVisibility(View.VISIBLE);
            avatarPlaceholder.setVisibility(View.GONE);
        } else {
            avatarImage.setVisibility(View.GONE);
            avatarPlaceholder.setVisibility(View.VISIBLE);
        }
        emailText.setText(AccountStore.getUserInfo().getEmail());
        nicknameInput.setText(AccountStore.getUserInfo().getNickname());
        // Only values 1 to 3 change the label; any other value leaves the layout's own text, which
        // the snapshot below still captures, so the comparison stays consistent.
        switch (AccountStore.getUserInfo().getSex()) {
            case 1:
                sexText.setText(R.string.d2);
                break;
            case 2:
                sexText.setText(R.string.d1);
                break;
            case 3:
                sexText.setText(R.string.d3);
                break;
        }
        initialSexText = sexText.getText().toString();
    }

    /**
     * Nickname and sex are compared as trimmed text. For example, a nickname that differs from the
     * stored one only by surrounding spaces counts as unchanged.
     */
    private boolean hasChanges() {
        return AccountStore.getUserInfo() == null
                || !AccountStore.getUserInfo().getNickname().equals(nicknameInput.getText().toString().trim())
                || !initialSexText.equals(sexText.getText().toString().trim())
                || avatarChanged;
    }

    @Override
    protected void onRightClick() {
        // A save already in progress makes this a no-op.
        if (contentLoadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (hasChanges()) {
            // Login is checked only when there is something to send; with no changes the view is
            // simply popped.
            if (!AccountStore.isLoggedIn(context)) {
                DanmuViewManager.showLoginDialog();
                return;
            }
            String nickname = nicknameInput.getText().toString().trim();
            if (TextUtils.isEmpty(nickname)) {
                enqueueInfoRes(R.string.mo);
                return;
            } else if (!StringUtils.isValidNickname(nickname)) {
                enqueueInfoRes(R.string.mm);
                return;
            }
            contentLoadingView.setVisibility(View.VISIBLE);
            // The sex is recovered by comparing the label with the three option strings, and
            // XXSex_None is sent when none of them match.
            ForumProto.SexType sex = ForumProto.SexType.XXSex_None;
            if (sexText.getText().equals(getResString(R.string.d3))) {
                sex = ForumProto.SexType.XXSex_NotSpecified;
            } else if (sexText.getText().equals(getResString(R.string.d2))) {
                sex = ForumProto.SexType.XXSex_Boy;
            } else if (sexText.getText().equals(getResString(R.string.d1))) {
                sex = ForumProto.SexType.XXSex_Girl;
            }
            ForumProto.AvatarPayload avatarPayload = null;
            // If the avatar payload cannot be built, the error is logged and the save stops with the
            // avatar-unreadable message, so the avatar change is not dropped silently.
            try {
                if (avatarChanged) {
                    // The avatar is taken from the image view's background bitmap, which
                    // pickAvatar installed.
                    avatarPayload = UploadRequestFactory.buildBitmapRequest(0, avatarImage.getBackgroundBitmap());
                }
            } catch (Exception e) {
                Logger.error("wxj", "err:" + e);
                contentLoadingView.setVisibility(View.GONE);
                // The spinner is hidden here because no request was started, so resultHandler will
                // not do it.
                enqueueInfoRes(R.string.hr);
                return;
            }
            // an unchanged nickname is not sent
            if (nickname.equals(AccountStore.getUserInfo().getNickname())) {
                nickname = null;
            }
            // On success the user info is requested again before success is reported. Every
            // outcome goes through resultHandler, which was created on the thread that built this
            // view, so its UI changes run there whatever thread the callbacks arrive on.
            AccountApi.updateUserInfo(context, nickname, sex, avatarPayload, new ResultCallback() {
                @Override
                public void onSuccess(int errorCode, Object data) {
                    if (errorCode == 0) {
                        AccountApi.requestUserInfo(context, new ResultCallback() {
                            @Override
                            public void onSuccess(int errorCode, Object result) {
                                if (errorCode == 0) {
                                    resultHandler.sendEmptyMessage(0);
                                } else {
                                    // The error code is boxed as an Integer in obj because the
                                    // handler casts it back to Integer.
                                    resultHandler.obtainMessage(-1, errorCode).sendToTarget();
                                }
                            }

                            @Override
                            public void onCancel() {
                                // Cancellation is reported with the same code as the outer
                                // request's cancellation.
                                resultHandler.sendEmptyMessage(408);
                            }

                            @Override
                            public void onFailure(int errCode, Object result) {
                                resultHandler.obtainMessage(-1, errCode).sendToTarget();
                            }
                        });
                    } else {
                        resultHandler.obtainMessage(-1, errorCode).sendToTarget();
                    }
                }

                @Override
                public void onCancel() {
                    resultHandler.sendEmptyMessage(408);
                }

                @Override
                public void onFailure(int errCode, Object detailmsg) {
                    resultHandler.obtainMessage(-1, errCode).sendToTarget();
                }
            });
        } else {
            DanmuViewManager.popView();
        }
    }

    @Override
    protected void onClickBack() {
        // Each back press closes one open popup, checking the avatar popup first. Only when
        // neither is open does it leave: with unsaved changes a confirm dialog is shown, whose
        // listener pops the view without saving.
        if (avatarPopup.getVisibility() == View.VISIBLE) {
            avatarPopup.setVisibility(View.GONE);
        } else if (sexPopup.getVisibility() == View.VISIBLE) {
            sexPopup.setVisibility(View.GONE);
        } else {
            if (hasChanges()) {
                DanmuViewManager.showDialog(getResString(R.string.cg), getResString(R.string.cf),
                        getResString(2131165522), getResString(R.string.pc),
                        null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DanmuViewManager.popView();
                            }
                        }, false, false, true);
            } else {
                super.onClickBack();
            }
        }
    }

    @Override
    protected void onBack() {
        // Follows the same sequence as onClickBack, including the final call to the base
        // onClickBack.
        if (avatarPopup.getVisibility() == View.VISIBLE) {
            avatarPopup.setVisibility(View.GONE);
        } else if (sexPopup.getVisibility() == View.VISIBLE) {
            sexPopup.setVisibility(View.GONE);
        } else {
            if (hasChanges()) {
                DanmuViewManager.showDialog(getResString(R.string.cg), getResString(R.string.cf),
                        getResString(2131165522), getResString(R.string.pc),
                        null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DanmuViewManager.popView();
                            }
                        }, false, false, true);
            } else {
                super.onClickBack();
            }
        }
    }

    @Override
    public void onDismiss() {
        // Both popups are hidden before the base dismissal runs.
        avatarPopup.setVisibility(View.GONE);
        sexPopup.setVisibility(View.GONE);
        super.onDismiss();
    }

    // what: 0 = success, -1 = error code in obj, 408 = timeout
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The spinner is hidden for every message, which re-enables clicks and saving whatever
            // the outcome.
            contentLoadingView.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    showToastRes(R.string.mv);
                    DanmuViewManager.popView();
                    break;
                case -1:
                    // Relies on obj having been set to a boxed Integer by the callbacks above.
                    int errCode = (Integer) msg.obj;
                    switch (errCode) {
                        case 1001:
                        case 1003:
                            enqueueInfoRes(R.string.m6);
                            break;
                        case 1005:
                            enqueueInfoRes(R.string.mn);
                            break;
                        case 1006:
                            enqueueInfoRes(R.string.m9);
                            break;
                        case 1007:
                            enqueueInfoRes(R.string.mn);
                            break;
                        case 1026:
                            enqueueInfoRes(R.string.ms);
                            break;
                        case 1002:
                        case 1004:
                            // For these two codes a session dialog is shown, and its click pops
                            // this view.
                            DanmuViewManager.showSessionDialog(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DanmuViewManager.popView();
                                }
                            });
                            break;
                        case 1028:
                            enqueueInfoRes(R.string.m8);
                            break;
                        case 1029:
                            enqueueInfoRes(R.string.hq);
                            break;
                        case 1030:
                            enqueueInfoRes(R.string.hs);
                            break;
                        case 1031:
                            enqueueInfoRes(R.string.hp);
                            break;
                        case 1032:
                            enqueueInfoRes(R.string.ht);
                            break;
                        case 1033:
                            enqueueInfoRes(R.string.hr);
                            break;
                        default:
                            // Any code not listed falls back to a generic message with the numeric
                            // code appended.
                            enqueueInfo(getResString(R.string.mu) + errCode);
                            break;
                    }
                    break;
                case 408:
                    enqueueInfoRes(R.string.eg);
            }
        }
    };

    /**
     * The anonymous listener is passed as the view data, matching the type that UserIconChooseView
     * casts its data to.
     */
    private void pickAvatar() {
        DanmuViewManager.showView(1802, new UserIconChooseView.OnIconChosenListener() {
            @Override
            public void onBitmapChosen(Bitmap bitmap) {
                // A null bitmap leaves the avatar and the changed flag untouched.
                if (bitmap != null) {
                    Bitmap processedBitmap = BitmapProcessor.getInstance().scaleBitmap(null, bitmap, 480);
                    avatarChanged = true;
                    avatarImage.setBackgroundDrawable(new BitmapDrawable(processedBitmap));
                    avatarImage.setVisibility(View.VISIBLE);
                    avatarPlaceholder.setVisibility(View.GONE);
                    Logger.debug("BaseMiddleView", "width: " + processedBitmap.getWidth());
                    Logger.debug("BaseMiddleView", "height: " + processedBitmap.getHeight());
                }
            }
        });
        // The avatar popup closes as soon as the chooser is requested.
        avatarPopup.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // While a save is running, every click is ignored.
        if (contentLoadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        // Every click first closes both popups, so each popup trigger below reopens just its own.
        // Clicks from views not in the switch, such as the nickname field, only close the popups.
        sexPopup.setVisibility(View.GONE);
        avatarPopup.setVisibility(View.GONE);
        switch (v.getId()) {
            case R.id.fw:
            case R.id.fx:
                avatarPopup.setVisibility(View.VISIBLE);
                break;
            case R.id.g0:
                sexPopup.setVisibility(View.VISIBLE);
                break;
            case R.id.g2:
                sexText.setText(R.string.d3);
                sexPopup.setVisibility(View.GONE);
                break;
            case R.id.g3:
                sexText.setText(R.string.d2);
                sexPopup.setVisibility(View.GONE);
                break;
            case R.id.g4:
                sexText.setText(R.string.d1);
                sexPopup.setVisibility(View.GONE);
                break;
            case R.id.g6:
                pickAvatar();
                break;
            case R.id.ch:
                sexPopup.setVisibility(View.GONE);
                break;
        }
    }
}
