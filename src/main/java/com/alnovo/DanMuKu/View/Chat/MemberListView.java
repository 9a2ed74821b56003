/*
 * Lists a channel's members page by page in a pull-to-load list. loadMembers submits a
 * MemberLoader that starts at the number of members already shown. Its callbacks post message 1
 * with the page, or 2 on failure, to a Handler whose callback appends the page, disables further
 * loading on a short page and shows the empty or error states. The adapter drops repeated uins,
 * and tapping a member other than yourself opens view 1102 when logged in.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.data.chat.MediaManager;
import com.alnoVo.DanMuKu.ChatModel.ChatUser;
import com.alnoVo.DanMuKu.request.chat.MemberLoader;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Widget.ExListView.ExListView;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MemberListView extends BaseMiddleView implements ExListView.PullLoadListener {

	private com.alnoVo.DanMuKu.data.chat.ChannelInfo channel;
	private ExListView listView;
	private MemberAdapter adapter;

    /**
     * Bound to the thread that built the view. Loader callbacks only post to it, so list and
     * adapter changes happen there, and onStop drops whatever is still queued.
     */
    private Handler handler;

    public MemberListView(Context context, Object object) {
		super(context, object);

		channel = (com.alnoVo.DanMuKu.data.chat.ChannelInfo) object;

		setActionBarTitle(channel.getName());
		showLeftButton();
		hideRightButtons();
		addContentLayout(R.layout.k);

		listView = (ExListView) findViewById(R.id.bm);
        listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
                // Taps need a login. Tapping your own entry does nothing.
                if (!AccountStore.isLoggedIn(getContext())) {
                    DanmuViewManager.showLoginDialog();
                } else {
                    ChatUser user = (ChatUser) parent.getAdapter()
                            .getItem(position);
                    if (user.getUin() != AccountStore.getUin().longValue()) {
                        DanmuViewManager.showView(1102, user);
                    }
                }
			}
		});
		listView.setXListViewListener(this);
		adapter = new MemberAdapter();
		listView.setAdapter(adapter);
        setNoDataText("There is no member.");

        handler = new Handler(new MemberHandlerCallback());
        refreshMembers();
	}

    /**
     * Loads the first page at offset 0 with the loading indicator shown, which the handler hides
     * on the next result.
     */
    private void refreshMembers() {
        showLoading();
        loadMembers(0);
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
        handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
        // The next page starts at the count of distinct members shown; for example, 40 after two
        // full pages of 20.
        loadMembers(adapter.getCount());
	}

	@Override
	public void onRetryClick() {
		hideErrorView();
		refreshMembers();
	}

    /**
     * With nothing listed, a failure shows the error view, whose retry reloads from offset 0. With
     * members already listed, it only adds a notice when the network is down.
     */
    private void showEmptyOrError() {
        if (adapter.isEmpty()) {
            hideLoading();
            setNoNetText(getResString(R.string.ad));
            showErrorView();
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                enqueueInfoRes(R.string.ae);
            }
        } else if (!NetworkUtils.isNetworkAvailable(getContext())) {
            enqueueInfoRes(R.string.ae);
        }
    }

    public void loadMembers(int offset) {
        MemberLoader loader = new MemberLoader(channel.getId(), offset, new MemberLoader.LoadCallback() {
            @Override
            public void onSuccess(List members) {
                MemberListView.this.handler.obtainMessage(1, members).sendToTarget();
            }

            @Override
            public void onFailure() {
                MemberListView.this.handler.obtainMessage(2).sendToTarget();
            }
        });
        MediaManager.getInstance().submit(loader);
    }

	class MemberHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
            // Any result, success or failure, ends the loading indicator first.
            if (MemberListView.this.loading) {
                MemberListView.this.hideLoading();
            }

			switch (msg.what) {
			case 1:
				List members = (List) msg.obj;
                // An empty first page shows the no-members text. Otherwise load-more stops
                // spinning, and a page under 20 members turns off further loading; for example, 12
                // members after offset 40.
                if (MemberListView.this.adapter.getCount() == 0 && members.isEmpty()) {
                    MemberListView.this.setNoDataText(MemberListView.this.getResString(R.string.ih));
                    MemberListView.this.showContent();
                } else {
                    MemberListView.this.listView.stopLoadMore();
                    // a short page means there is nothing more to load
                    if ((members.isEmpty()) || (members.size() < 20)) {
                        MemberListView.this.listView.setPullLoadEnable(false);
                    }
				}
                MemberListView.this.adapter.addMembers(members);
				break;
			case 2:
                MemberListView.this.listView.stopLoadMore();
                MemberListView.this.showEmptyOrError();
				break;
			default:
				break;
			}
			return false;
		}
	}

	static class MemberAdapter extends BaseAdapter {

        /**
         * items keeps display order, and userIds holds the uins already added. A member whose uin
         * is already present is skipped, so overlapping pages show each member once.
         */
        private List items = new ArrayList();
        private Set userIds = new HashSet();

		public void addMembers(List members) {
            Iterator iterator = members.iterator();
            while (iterator.hasNext()) {
                ChatUser user = (ChatUser) iterator.next();
                if (userIds.add(user.getUin())) {
                    items.add(user);
                }
            }
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when possible. The avatar falls back to a fixed background when the
			// head URL is empty or null; otherwise the image loader fills it, with R.drawable.x
			// passed as its default.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.j, parent, false);
			}

			ImageView avatarView = (ImageView) convertView
					.findViewById(R.id.bk);
			TextView nameText = (TextView) convertView.findViewById(R.id.bl);

            ChatUser user = (ChatUser) items.get(position);

			String logo = user.getHeadUrl();
			if (TextUtils.isEmpty(logo)) {
				avatarView.setImageDrawable(null);
				avatarView.setBackgroundResource(R.drawable.a3);
			} else {
				ImageLoader.getInstance().displayImage(logo, avatarView,
						R.drawable.x);
			}
			nameText.setText(user.getNickname());
			return convertView;
		}
	}

}
