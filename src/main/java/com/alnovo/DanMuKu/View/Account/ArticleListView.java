/*
 * Shows a paged list of forum posts, 20 per request, for the room taken from the service's
 * speedInfo, and opens a detail view when a row is tapped. onShow builds a Handler and a
 * DataLoader around it before the base class starts loading. loadData asks for the first page, and
 * handleItem asks for the page after a given item's sequence. Loader results come back as Handler
 * messages, which ArticleMessageCallback routes to showList, appendList, onLoadFailed or
 * showError. Rows reuse a cached holder, and their text comes from getDisplayText, which strips
 * image placeholders.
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
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper;
import com.alnoVo.DanMuKu.View.PagedListView;
import com.alnoVo.DanMuKu.model.ChatEvent;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.Formatter;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.TextFormatter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleListView
        extends PagedListView<MessageInfo> {
    /**
     * Set from AccountStore.getUin() in onShow and onLoggedIn, and passed as the second argument
     * of both load and loadMore.
     */
    private long lastTime;
    private DataLoader loader;
    /**
     * Stays 0 unless speedInfo was present at some onShow.
     */
    private int roomId;
    private Handler handler;

    public ArticleListView(Context context, Object bundle) {
        super(context, bundle);
    }

    @Override
    public void onShow() {
        // When speedInfo is null, roomId keeps its previous value, which is 0 on the first show.
        if (DanMuKuService.instance.speedInfo != null) {
            this.roomId = DanMuKuService.instance.speedInfo.getRoomId();
        }
        this.lastTime = AccountStore.getUin();
        // Built before super.onShow() because all loading goes through loader. Both are released
        // in onDismiss.
        this.handler = new Handler(new ArticleMessageCallback());
        this.loader = new DataLoader(this.handler);
        super.onShow();
    }

    @Override
    public void onDismiss() {
        // The loader is released and all pending handler messages are dropped, so no late result
        // can reach showList or appendList after the view is gone.
        super.onDismiss();
        this.loader.release();
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected String getTitle() {
        return getResString(R.string.fj);
    }

    /**
     * The list can only be extended by pulling at the end; pulling does not reload it from the
     * top.
     */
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
        // The request carries the post and its id, and view 1202 is shown with it before the click
        // is recorded.
        DialogHelper.DetailRequest req = new DialogHelper.DetailRequest();
        req.post = msg;
        req.messageId = msg.getMessageId();
        DanmuViewManager.showView(1202, req);
        EventTracker.reportMyPostDetailClick(context);
    }

    @Override
    protected void loadData() {
        // The count of 20 matches getOnceLoadCount.
        this.loader.load(this.roomId, this.lastTime, 20);
    }

    @Override
    protected void handleItem(MessageInfo data) {
        // A null item starts no request. Otherwise the next page is requested from this item's
        // sequence number.
        if (data != null) {
            this.loader.loadMore(this.roomId, this.lastTime, 20, data.getSequence());
        }
    }

    @Override
    protected View getItemView(int position, MessageInfo data, View convertView, ViewGroup parent) {
        // A row is inflated and its child views are looked up only when no recycled view is given;
        // recycled rows reuse the holder kept in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ch, parent, false);
            ArticleViewHolder holder = new ArticleViewHolder();

            holder.titleView = ((TextView) convertView.findViewById(R.id.nv));
            holder.subtitleView = ((TextView) convertView.findViewById(R.id.nw));
            holder.dividerView = convertView.findViewById(R.id.nu);
            holder.bottomDividerView = convertView.findViewById(R.id.nt);
            holder.timeView = ((TextView) convertView.findViewById(R.id.o1));
            holder.replyCountView = ((TextView) convertView.findViewById(R.id.ny));
            holder.likeCountView = ((TextView) convertView.findViewById(R.id.o0));

            convertView.setTag(holder);
        }

        bindItem((ArticleViewHolder) convertView.getTag(), data);

        return convertView;
    }

    private void bindItem(ArticleViewHolder holder, MessageInfo item) {
        holder.titleView.setText(item.getTitle());
        String text = getDisplayText(item);
        // An empty display text hides the subtitle. For example, content "<image1>" yields "" and
        // the subtitle becomes GONE.
        boolean hasSubtitle = !TextUtils.isEmpty(text);
        if (hasSubtitle) {
            // The text is run through TextFormatter first and then turned into a SpannableString
            // with emoji parsed.
            SpannableString seq = EmojiUtils.parseEmoji(getContext(), TextFormatter.getInstance(getContext()).format(text));
            holder.subtitleView.setVisibility(VISIBLE);
            holder.subtitleView.setText(seq);
        } else {
            holder.subtitleView.setVisibility(GONE);
        }

        // Both visibilities are set on every bind, because a recycled row may still carry the
        // previous item's state. isTop holds only for the value 1.
        boolean hasTag = item.getTagCount() > 0;
        boolean isTop = item.getIsTop() == 1;
        holder.dividerView.setVisibility(hasTag ? VISIBLE : GONE);

        holder.bottomDividerView.setVisibility(isTop ? VISIBLE : GONE);

        holder.timeView.setText(Formatter.formatSecondsAlt(item.getTime()));
        holder.replyCountView.setText(String.valueOf(item.getReplyCount()));
        holder.likeCountView.setText(String.valueOf(item.getLikeCount()));
    }



    /**
     * Compiled lazily on first use and shared by every instance of this class.
     */
    private static Pattern p;
    /**
     * Three cases. Content starting with a placeholder is split on placeholders, and the first
     * non-blank piece is returned trimmed: "<image1>  <image2> hi <image3> x" splits into "", "
     * ", " hi ", " x" and gives "hi". A placeholder found later cuts the text before it,
     * untrimmed: "abc<image2>def" gives "abc". Content with no placeholder is returned whole.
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
            // Content made only of placeholders, such as "<image1>", splits into no pieces because
            // trailing empty strings are dropped.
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
        return 20;
    }

    @Override
    protected String getNoDataHint() {
        return getResString(R.string.iq);
    }

    @Override
    protected String getLoginHint() {
        return getResString(R.string.ic);
    }

    @Override
    protected void onLoggedIn() {
        // Refreshes the value used by later loads after login.
        this.lastTime = AccountStore.getUin();
    }

    /**
     * what 1 shows the first page, 3 appends the next page, 4 reports a failed load and 2 shows an
     * error. Any other value is ignored, and the message always counts as handled.
     */
    class ArticleMessageCallback
            implements Handler.Callback {
        ArticleMessageCallback() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showList((List) msg.obj);
                    break;
                case 4:
                    onLoadFailed((ChatEvent) msg.obj);
                    break;
                case 3:
                    appendList((List) msg.obj);
                    break;
                case 2:
                    showError((ChatEvent) msg.obj);
            }

            return true;
        }
    }

    /**
     * Caches a row's child views so that binding does not repeat findViewById.
     */
    static class ArticleViewHolder {
        TextView titleView;
        TextView subtitleView;
        View dividerView;
        View bottomDividerView;
        TextView timeView;
        TextView replyCountView;
        TextView likeCountView;
    }

}
