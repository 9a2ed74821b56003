/*
 * Status icon for a chat message that shows a loading drawable, an error image, or nothing.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.xmodlite.R;

public class MessageStateView extends ImageView {
    private LoadingDrawable loadingDrawable;

    public MessageStateView(Context context) {
        super(context);
    }

    public MessageStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The drawable is created once and reused on later calls.
     */
    public void showLoading() {
        if (loadingDrawable == null) {
            loadingDrawable = new LoadingDrawable();
        }
        setVisibility(VISIBLE);
        setImageDrawable(loadingDrawable);

        loadingDrawable.startLoading();
    }

    /**
     * Stops the loading drawable before replacing it with the error image.
     */
    public void showError() {
        if (loadingDrawable != null) {
            loadingDrawable.stopLoading();
        }
        setVisibility(VISIBLE);
        setImageResource(R.drawable.a0);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
