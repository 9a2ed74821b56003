/*
 * Input bar for a forum post, with a text field, an emoji-panel toggle, a zan counter and one
 * optional picture. The picture shows either as an expanded thumbnail (picContainer) or as a
 * compact preview (picPreviewContainer). The bar switches between panel mode, with the tool panel
 * visible, and keyboard mode, with only the switch button. User intents go to the owner through
 * ActionListener rather than being acted on here. A single Handler carries delayed keyboard shows,
 * and most mode changes clear it so a stale Runnable cannot reopen the keyboard; picPath is null
 * when no picture is attached.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper.PicSendParams;
import com.alnoVo.DanMuKu.Tool.DelayTextWatcher;
import com.alnoVo.Utils.AccountStore;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.keyboard.KeyboardUtils;

import java.util.ArrayList;

public class ForumInputView extends LinearLayout implements View.OnClickListener
{
    /**
     * Every call site checks for a null listener, so events are dropped until one is set.
     */
    interface ActionListener
    {
        void onEmojiPanelOpened();

        void onEmojiPanelClosed();

        void onAlbumRequested();

        void onPicPickerClick();

        void onSendClick();
    }

    private EditText inputEditText;
    private View toolPanel;
    private ImageView emojiToggle;
    private TextView sendButton;
    private View keyboardSwitch;
    private View picButton;
    private ImageView zanIcon;
    private View picContainer;
    private View picPreviewContainer;
    private ImageView picImage;
    private View deletePicButton;
    private TextView zanCountText;

    /**
     * Drives the toggle icon and decides whether toggleEmojiPanel reports the panel as opened or
     * closed.
     */
    private boolean emojiPanelVisible = false;
    private Handler handler;
    private ActionListener actionListener;
    private String picPath;
    /**
     * Reused on every touch so no Rect is allocated per event.
     */
    private Rect hitRect = new Rect();

    /**
     * Recolors the send button after each edit: one color while the field has text and another
     * when it is empty. afterTextChanged reads the text that onTextChanged saved, since that
     * callback runs first.
     */
    TextWatcher textWatcher = new TextWatcher()
    {
        private CharSequence text;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count)
        {
            text = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            if (text.length() != 0)
            {
                sendButton.setTextColor(getResources().getColor(R.color.az));
            }
            else
            {
                sendButton.setTextColor(getResources().getColor(R.color.c4));
            }
        }
    };

    public ForumInputView(Context context)
    {
        super(context);
    }

    public ForumInputView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Children exist only after inflation, so views are looked up here rather than in the
     * constructors; the bar then starts in keyboard mode with no picture shown.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        toolPanel = findViewById(R.id.gu);
        emojiToggle = (ImageView) findViewById(R.id.gx);
        picButton = findViewById(R.id.gv);
        zanCountText = (TextView) findViewById(R.id.h0);

        keyboardSwitch = findViewById(R.id.gy);
        inputEditText = (EditText) findViewById(R.id.h1);
        sendButton = (TextView) findViewById(R.id.h2);
        zanIcon = (ImageView) findViewById(R.id.gz);

        picPreviewContainer = findViewById(R.id.gw);
        picImage = (ImageView) findViewById(R.id.h4);
        deletePicButton = findViewById(R.id.h5);
        picContainer = findViewById(R.id.h3);

        handler = new Handler();

        inputEditText.addTextChangedListener(textWatcher);
        inputEditText.addTextChangedListener(new DelayTextWatcher(inputEditText, Integer.MAX_VALUE));
        sendButton.setOnClickListener(this);
        emojiToggle.setOnClickListener(this);
        picButton.setOnClickListener(this);
        keyboardSwitch.setOnClickListener(this);
        picImage.setOnClickListener(this);
        deletePicButton.setOnClickListener(this);

        toolPanel.setVisibility(GONE);
        picContainer.setVisibility(GONE);
        keyboardSwitch.setVisibility(VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // On the first touch of a gesture, a logged-out user gets the login dialog and the gesture
        // is refused, so no child view receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (!AccountStore.isLoggedIn(getContext()))
            {
                DanmuViewManager.showLoginDialog();
                return false;
            }

            //在输入框上，图片在显示时收起图片，显示预览图
            inputEditText.getHitRect(hitRect);
            // After the swap the touch is still passed to super, so the field receives it as
            // usual.
            if (hitRect.contains((int) ev.getX(), (int) ev.getY()))
            {
                if (picContainer.getVisibility() == VISIBLE)
                {
                    picContainer.setVisibility(GONE);
                    picPreviewContainer.setVisibility(VISIBLE);
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Resets the bar to keyboard mode, which also cancels pending keyboard shows and collapses the
     * thumbnail, then closes the keyboard.
     */
    public void hideInput()
    {
        enterKeyboardMode();
        KeyboardUtils.hideKeyboard(getContext(), inputEditText);
    }

    public void showInput()
    {
        enterPanelMode();
        KeyboardUtils.showKeyboard(getContext(), inputEditText);
    }

    /**
     * Like showInput, but the keyboard opens after 1000 ms. That Runnable is cancelled if keyboard
     * mode, opening the emoji panel or a picture click clears the handler first.
     */
    public void requestInput()
    {
        enterPanelMode();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                KeyboardUtils.showKeyboard(getContext(), inputEditText);
            }
        }, 1000);
    }

    /**
     * Resets the emoji state without calling the listener, and unlike enterKeyboardMode it leaves
     * pending keyboard shows in place.
     */
    private void enterPanelMode()
    {
        toolPanel.setVisibility(VISIBLE);
        keyboardSwitch.setVisibility(GONE);
        emojiPanelVisible = false;
        emojiToggle.setImageResource(R.drawable.ed);
    }

    private void enterKeyboardMode()
    {
        handler.removeCallbacksAndMessages(null);
        toolPanel.setVisibility(GONE);
        keyboardSwitch.setVisibility(VISIBLE);
        emojiPanelVisible = false;
        emojiToggle.setImageResource(R.drawable.ed);

        if (picContainer.getVisibility() == VISIBLE)
        {
            picContainer.setVisibility(GONE);
        }
    }

    public Editable getInputText()
    {
        return inputEditText.getText();
    }

    /**
     * Clearing and then appending leaves the cursor at the end of the new content.
     */
    public void setContent(CharSequence content)
    {
        inputEditText.setText("");
        inputEditText.append(content);
    }

    public void clearInput()
    {
        inputEditText.setText("");
        clearPic();
    }

    public void setContentHint(CharSequence hintText)
    {
        inputEditText.setHint(hintText);
    }

    public EditText getEditText()
    {
        return inputEditText;
    }

    public void setZanCount(int count)
    {
        zanCountText.setText(String.valueOf(count));
    }

    public void setZanState(boolean zan)
    {
        if (zan)
        {
            zanIcon.setImageResource(R.drawable.en);
        }
        else
        {
            zanIcon.setImageResource(R.drawable.eo);
        }
    }

    public void setActionListener(ActionListener listener)
    {
        this.actionListener = listener;
    }

    public void setPicInputEnable(boolean enable)
    {
        if (enable)
        {
            picButton.setVisibility(VISIBLE);
        }
        else
        {
            picButton.setVisibility(GONE);
        }
    }

    public String getPicPath()
    {
        return picPath;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.gx:
                toggleEmojiPanel();
                break;

            case R.id.gv:
                handlePicClick();
                break;

            // The switch button reports onPicPickerClick to the owner.
            case R.id.gy:
                if (actionListener != null)
                {
                    actionListener.onPicPickerClick();
                }
                break;

            case R.id.h2:
                if (actionListener != null)
                {
                    actionListener.onSendClick();
                }
                break;

            case R.id.h4:
                openPicPreview();
                break;

            case R.id.h5:
                removePic();
                break;
        }
    }

    private void toggleEmojiPanel()
    {
        if (emojiPanelVisible)
        {
            //要先打开虚拟键盘，减少panel收起后的跳动
            emojiPanelVisible = false;
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    KeyboardUtils.showKeyboard(getContext(), inputEditText);
                }
            }, 200);
            emojiToggle.setImageResource(R.drawable.ed);

            if (actionListener != null)
            {
                actionListener.onEmojiPanelClosed();
            }
        }
        else
        {
            // Cancels pending keyboard shows first, so a delayed Runnable cannot pop the keyboard
            // over the emoji panel; an expanded thumbnail also collapses to the preview.
            emojiPanelVisible = true;
            handler.removeCallbacksAndMessages(null);
            KeyboardUtils.dismissKeyboard(getContext(), inputEditText);

            if (picContainer.getVisibility() == VISIBLE)
            {
                picContainer.setVisibility(GONE);
                picPreviewContainer.setVisibility(VISIBLE);
            }

            emojiToggle.setImageResource(R.drawable.ee);
            if (actionListener != null)
            {
                actionListener.onEmojiPanelOpened();
            }
        }
    }

    private void handlePicClick()
    {
        // Does nothing while the thumbnail is already expanded.
        if (picContainer.getVisibility() == GONE)
        {
            // Closing the emoji panel is reported to the owner before the picture flow starts.
            if (emojiPanelVisible)
            {
                emojiPanelVisible = false;
                emojiToggle.setImageResource(R.drawable.ed);

                if (actionListener != null)
                {
                    actionListener.onEmojiPanelClosed();
                }
            }

            handler.removeCallbacksAndMessages(null);

            // With no picture, the bar drops to keyboard mode and the owner is asked for the
            // album. With a picture, the keyboard hides and the thumbnail expands.
            if (TextUtils.isEmpty(picPath))
            {
                hideInput();
                if (actionListener != null)
                {
                    actionListener.onAlbumRequested();
                }
            }
            else
            {
                KeyboardUtils.hideKeyboard(getContext(), inputEditText);

                picContainer.setVisibility(VISIBLE);
                picPreviewContainer.setVisibility(GONE);
            }
        }
    }

    private void openPicPreview()
    {
        // Opens the view with id 1204, passing a one-item path list, index 0 and a parallel list
        // holding 0.
        if (!TextUtils.isEmpty(picPath))
        {
            PicSendParams params = new PicSendParams();
            ArrayList<String> list = new ArrayList<>();
            ArrayList<Integer> rsp = new ArrayList<>();
            list.add(picPath);
            rsp.add(0);
            params.urls = list;
            params.index = 0;
            params.pictures = rsp;
            DanmuViewManager.showView(1204, params);
        }
    }

    /**
     * Clears the picture and hides the preview; hideInput then hides the thumbnail through
     * enterKeyboardMode.
     */
    private void removePic()
    {
        picPath = null;
        picPreviewContainer.setVisibility(GONE);
        hideInput();
    }

    /**
     * Attaching a picture enters panel mode and shows the expanded thumbnail; a null drawable from
     * the loader shows the fallback image instead.
     */
    public void setInputPic(String path)
    {
        enterPanelMode();
        picPath = path;
        picContainer.setVisibility(VISIBLE);
        picPreviewContainer.setVisibility(GONE);

        ImageLoader.getInstance().load(picPath, picImage,
                new ImageLoader.ImageLoadCallback()
                {

                    @Override
                    public void onLoaded(Drawable drawable, ImageView view, String url)
                    {
                        if (drawable != null)
                        {
                            view.setImageDrawable(drawable);
                        }
                        else
                        {
                            view.setImageDrawable(getResources().getDrawable(R.drawable.y));

                        }
                    }
                });
    }

    /**
     * Unlike removePic, this leaves the bar's mode and the keyboard as they are.
     */
    public void clearPic()
    {
        picPath = null;
        picContainer.setVisibility(GONE);
        picPreviewContainer.setVisibility(GONE);
    }

}
