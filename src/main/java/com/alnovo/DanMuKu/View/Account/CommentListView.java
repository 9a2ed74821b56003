/*
 * Shows a paged list of forum posts, 20 per request, for the room from the service's speedInfo.
 * Each row's favorite state is kept in step with 1021 messages from ActionDispatcher. Room and
 * lastTime are set in the constructor, while the handler, CommentLoader and dispatcher
 * registration exist only between onShow and onDismiss. Loader results arrive as CommentPage
 * objects; the total count of each page is stored and passed to the next loadMore call. Rows reuse
 * a cached holder and take their text from getDisplayText, which strips image placeholders.
 */
package com.alnoVo.DanMuKu.View.Account;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.protocol.forum.ForumMessage.MessageInfo;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.ActionDispatcher;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.View.PagedListView;
import com.alnoVo.DanMuKu.model.ChatEvent;
import com.alnoVo.DanMuKu.send.request.CommentRequest.CommentPage;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.Formatter;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.TextFormatter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentListView
        extends PagedListView<MessageInfo> {
    /**
     * Taken from AccountStore.getUin() at construction and after login, and passed to every load
     * and loadMore.
     */
    private long lastTime;
    private CommentLoader loader;
    /**
     * Total count from the latest CommentPage. It is 0 until the first page arrives.
     */
    private int totalCount;
    private int roomId;
    private Handler handler;

    public CommentListView(Context context, Object bundle) {
        super(context, bundle);
        // roomId is read once here and stays 0 if speedInfo is null at construction.
        if (DanMuKuService.instance.speedInfo != null) {
            this.roomId = DanMuKuService.instance.speedInfo.getRoomId();
        }
        this.lastTime = AccountStore.getUin();
    }

    @Override
    public void onShow() {
        // loader and handler exist only between onShow and onDismiss. loadData and handleItem use
        // them, so they are built before super.onShow().
        this.handler = new Handler(new CommentMessageCallback());
        this.loader = new CommentLoader(this.handler);

        // Paired with the unregister in onDismiss.
        ActionDispatcher.getInstance().register(1021, this);

        super.onShow();
    }

    @Override
    public void onDismiss() {
        // After the base teardown, the loader is released and pending messages are dropped, so no
        // late page reaches the list.
        super.onDismiss();
        this.loader.release();
        this.handler.removeCallbacksAndMessages(null);

        ActionDispatcher.getInstance().unregister(1021, this);
    }

    @Override
    protected String getTitle() {
        return getResString(R.string.fi);
    }

    @Override
    protected boolean isPullRefreshEnabled() {
        return false;
    }

    @Override
    protected boolean isPullLoadEnabled() {
        return true;
    }

    @Override
    protected void onDataItemClick(MessageInfo msg, int ind) {
        // Besides the post and its id, the request carries the tapped row's position.
        DialogHelper.DetailRequest req = new DialogHelper.DetailRequest();
        req.post = msg;
        req.position = ind;
        req.messageId = msg.getMessageId();
        DanmuViewManager.showView(1202, req);
        EventTracker.reportFavoritesDetailClick(context);
    }

    @Override
    protected void loadData() {
        this.loader.load(this.roomId, this.lastTime, 20);
    }

    /**
     * The item is not used: the next page is requested with the total count from the most recent
     * page.
     */
    @Override
    protected void handleItem(MessageInfo data) {
        this.loader.loadMore(this.roomId, this.lastTime, 20, this.totalCount);
    }

    @Override
    protected View getItemView(int position, MessageInfo data, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cg, parent, false);
            CommentViewHolder holder = new CommentViewHolder();

            holder.titleView = ((TextView) convertView.findViewById(R.id.nl));
            holder.userView = ((TextView) convertView.findViewById(R.id.nn));
            holder.tagView = ((TextView) convertView.findViewById(R.id.nm));
            holder.dividerView = convertView.findViewById(R.id.nk);
            holder.bottomView = convertView.findViewById(R.id.nj);
            holder.timeView = ((TextView) convertView.findViewById(R.id.ns));
            holder.replyCountView = ((TextView) convertView.findViewById(R.id.np));
            holder.likeCountView = ((TextView) convertView.findViewById(R.id.nr));

            convertView.setTag(holder);
        }

        bindItem((CommentViewHolder) convertView.getTag(), data);

        return convertView;
    }

    private void bindItem(CommentViewHolder holder, MessageInfo item) {
        holder.titleView.setText(item.getTitle());
        String text = getDisplayText(item);
        boolean hasSubtitle = !TextUtils.isEmpty(text);
        if (hasSubtitle) {
            SpannableString seq = EmojiUtils.parseEmoji(getContext(), TextFormatter.getInstance(getContext()).format(text));
            // In this layout the display text goes into tagView, and its background is set again
            // on every bind.
            holder.tagView.setVisibility(VISIBLE);
            holder.tagView.setBackgroundResource(R.color.d0);
            holder.tagView.setText(seq);
        } else {
            holder.tagView.setVisibility(GONE);
        }

        holder.userView.setText(item.getAuthor().getNickname());

        // Both visibilities are set on every bind, because a recycled row may still show the
        // previous item's state. isTop holds only for the value 1.
        boolean hasTag = item.getTagCount() > 0;
        boolean isTop = item.getIsTop() == 1;

        holder.dividerView.setVisibility(hasTag ? VISIBLE : GONE);

        holder.bottomView.setVisibility(isTop ? VISIBLE : GONE);
        holder.timeView.setText(Formatter.formatSecondsAlt(item.getTime()));
        holder.replyCountView.setText(String.valueOf(item.getReplyCount()));
        holder.likeCountView.setText(String.valueOf(item.getLikeCount()));
    }

    /**
     * Compiled lazily on first use and shared by every instance of this class.
     */
    private static Pattern p;

    /**
     * Content starting with a placeholder yields its first non-blank piece between placeholders,
     * trimmed: "<image1>\n<image3>  x" splits into "", "\n", "  x" and gives "x". Content that is
     * only "<image1>" splits into nothing and gives "". A later placeholder cuts the text before
     * it: "text<image2>" gives "text". Content without placeholders is returned unchanged.
     */
    private String getDisplayText(MessageInfo message) {
        String fullText = message.getContent();
        if (p == null) {
            p = Pattern.compile("<image\\d+>");
        }

        Matcher m = p.matcher(fullText);
        String result;
        if (m.lookingAt()) {
            String[] split = p.split(fullText.trim());
            if (split.length == 0) {
                result = "";
            } else {
                String text = split[0];
                for (String line : split) {
                    if (!line.trim().equals("")) {
                        text = line;
                        break;
                    }
                }
                // If every piece is blank, text is still split[0], so the result is "".
                result = text.trim();
            }
        } else if (m.find()) {
            result = fullText.substring(0, m.start());
        } else {
            result = fullText;
        }

        return result;
    }

    @Override
    protected int getOnceLoadCount() {
        // Matches the count of 20 passed to the loader.
        return 20;
    }

    @Override
    protected String getNoDataHint() {
        return getResString(R.string.ik);
    }

    @Override
    protected String getLoginHint() {
        return getResString(R.string.ib);
    }

    @Override
    protected void onLoggedIn() {
        // Refreshes the value used by later loads after login.
        this.lastTime = AccountStore.getUin();
    }

    /**
     * what 1 and 3 carry a CommentPage: its total count is stored and its list is shown or
     * appended. what 4 reports a failed load and 2 shows an error; other values are ignored.
     */
    class CommentMessageCallback
            implements Handler.Callback {
        CommentMessageCallback() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    CommentPage c = (CommentPage) msg.obj;
                    List data = c.getList();
                    // Stored before the list is shown, so a load triggered while showing already
                    // sees the new count.
                    CommentListView.this.totalCount = c.getTotalCount();
                    showList(data);
                    break;
                case 4:
                    onLoadFailed((ChatEvent) msg.obj);
                    break;
                case 3:
                    c = (CommentPage) msg.obj;
                    data = c.getList();
                    CommentListView.this.totalCount = c.getTotalCount();
                    appendList(data);
                    break;
                case 2:
                    showError((ChatEvent) msg.obj);
            }


            return true;
        }
    }

    /**
     * The base handling runs for every message, and only 1021 is handled here. obj[0] is the row
     * index as an Integer and obj[1] the favorite flag as a Boolean. The item is rebuilt from a
     * builder copy of the old one with only favoriteState changed, and put back at the same index.
     * For example, {3, false} sets row 3's favoriteState to 0.
     */
    @Override
    public void onMessage(int msgId, Object... obj) {
        super.onMessage(msgId, obj);
        if (msgId != 1021) {
            return;
        }
        int i = (Integer) obj[0];
        boolean b = (Boolean) obj[1];

        MessageInfo oldInfo = (MessageInfo) getAdapterItem(i);
        MessageInfo newInfo = MessageInfo.newBuilder(oldInfo).setFavoriteState(b ? 1 : 0).build();
        setItem(i, newInfo);
    }

    /**
     * Caches a row's child views so that binding does not repeat findViewById.
     */
    static class CommentViewHolder {
        TextView titleView;
        TextView tagView;
        TextView userView;
        View bottomView;
        View dividerView;
        TextView timeView;
        TextView replyCountView;
        TextView likeCountView;
    }

}
