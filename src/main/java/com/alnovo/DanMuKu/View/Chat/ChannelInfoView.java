/*
 * Shows one chat channel's details: the channel passed in as the view's object supplies the
 * action-bar title and the description, and the enter button opens view 1105 with that same
 * channel. A null object pops the view, and none of the content is built.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.data.chat.ChannelInfo;
import com.alnoVo.Utils.EventTracker;

public class ChannelInfoView extends BaseMiddleView implements View.OnClickListener {

	private TextView descText;
	private TextView actionText;
	private View enterButton;
	private ChannelInfo channel;

	public ChannelInfoView(Context context, Object object) {
		super(context, object);

        if (object == null) {
            DanmuViewManager.popView();
        } else {
            channel = (ChannelInfo) object;

            setActionBarTitle(channel.getName());
            showLeftButton();
            hideRightButtons();
            addContentLayout(R.layout.i);

            descText = (TextView) findViewById(R.id.bh);
            actionText = (TextView) findViewById(R.id.bj);
            enterButton = findViewById(R.id.bi);
            enterButton.setOnClickListener(this);

            setChannelInfoViews(channel);
        }
	}

	/**
	 * An empty or null description hides its text view instead of leaving a blank line. The action
	 * label is always set from one fixed string.
	 */
	private void setChannelInfoViews(ChannelInfo channelInfo) {
		String desc = channelInfo.getDescription();
		if (!TextUtils.isEmpty(desc)) {
			descText.setText(desc);
		} else {
			descText.setVisibility(View.GONE);
		}
        actionText.setText(getResString(R.string.ab));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		// Only the enter button is wired to this listener. The click is reported before the next
		// view opens.
		if (v == enterButton) {
            EventTracker.reportChatMemberClick(context);
			DanmuViewManager.showView(1105, channel);
		}
	}

}
