/*
 * Shows a forum thread's comments newest-first in a list and keeps comments posted on this device
 * visible until a server list contains them. Locally posted comments go into both the displayed
 * list and a pending list, and mergeComments and getLastUnmatchedComment compare against the
 * pending list by comment id. getView binds each row, stores the row position on the avatar view
 * for the shared avatar click listener, and passes row clicks and touches to the
 * OnCommentActionListener. Every change to the lists ends with notifyDataSetChanged so the list
 * view redraws.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.protocol.forum.ForumMessage;
import com.proto.model.ForumProto;
import com.xmodlite.R;
import com.alnoVo.DanMuKu.ChatModel.ChatUser;
import com.alnoVo.DanMuKu.Main.ChatPermissions;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.DialogHelper.ChatMessageParam;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.Formatter;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.TextFormatter;
import com.garrofen.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ForumCommentAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Comments in display order, newest createTime first; server and pending comments are mixed
     * here.
     */
    private ArrayList comments;
    /**
     * Locally inserted comments that no merged server list has yet contained by id; each is also
     * present in comments.
     */
    private ArrayList pendingComments;

    private OnCommentActionListener listener;
    private ImageLoader imageLoader;

    /**
     * One listener shared by every row's avatar. It finds its comment through the Integer tag that
     * getView sets on the avatar, so that tag must be set before any click.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // The click is reported before the login check, so clicks from logged-out users are
            // counted too.
            EventTracker.reportForumPortraitClick(context);
            if (!AccountStore.isLoggedIn(context))
            {
                DanmuViewManager.showLoginDialog();
            }
            else
            {
                ForumMessage.NotificationInfo comment = (ForumMessage.NotificationInfo)comments.get((Integer)v.getTag());
                if (comment != null)
                {
                    ForumProto.UserProfile role = comment.getAuthor();
                    // Tapping your own avatar does nothing, because the author uid is compared
                    // with the logged-in account's uin.
                    if (role != null && role.getUid() != AccountStore.getUin())
                    {
                        ChatUser user = new ChatUser();
                        user.setUin(role.getUid());
                        user.setHeadUrl(role.getAvatarUrl());
                        user.setNickname(role.getNickname());
                        // open the author's profile
                        DanmuViewManager.showView(1102, user);
                    }
                }
            }
        }
    };

    /**
     * Cached child views of one row, stored as the row's tag so recycled rows skip findViewById.
     */
    static class CommentViewHolder
    {
        public TextView nameView;
        public ImageView managerBadgeView;
        public TextView timeView;
        public TextView replyAuthorView;
        public TextView contentView;
        public ImageView imageView;
        public TextView replyContentView;
        public ImageView avatarView;
        public View clickArea;
        public View replyContainer;
    }

    public interface OnCommentActionListener
    {
        public void onCommentTouch(final int position, final ForumMessage.NotificationInfo comment);
        public void onCommentClick(final int position, final ForumMessage.NotificationInfo comment);
    }

    public ForumCommentAdapter(final Context context, final OnCommentActionListener listener)
    {
        this.listener = listener;
        this.context = context;
        this.comments = new ArrayList();
        this.pendingComments = new ArrayList();
        this.imageLoader = ImageLoader.getInstance();
    }

    // Drops local comments that the new list already contains, then puts the rest back in by time.
    public void mergeComments(final List list)
    {
        if (list != null)
        {
            ArrayList needRemove = new ArrayList();
            for (int i = 0; i < list.size(); i++)
            {
                for (int j = 0; j < pendingComments.size(); j++)
                {
                    if (((ForumMessage.NotificationInfo)list.get(i)).getCommentId() == ((ForumMessage.NotificationInfo) pendingComments.get(j)).getCommentId())
                    {
                        needRemove.add(pendingComments.get(j));
                        Logger.debug("ForumCommentAdapter", "need remove"+((ForumMessage.NotificationInfo) pendingComments.get(j)).getContent());
                    }
                }
            }
            // Every pending comment is removed here, matched or not. The unmatched ones are
            // inserted again below, so none shows twice.
            comments.removeAll(pendingComments);
            pendingComments.removeAll(needRemove);
            comments.addAll(list);
            for (final ForumMessage.NotificationInfo comment : (ArrayList<ForumMessage.NotificationInfo>) pendingComments)
            {
                boolean put = false;
                // size is read once, so a comment inserted here is never rechecked in the same
                // pass; the loop breaks right after inserting.
                for (int i = 0, size = comments.size(); i < size; i++)
                {
                    if (((ForumMessage.NotificationInfo) comments.get(i)).getCreateTime() <= comment.getCreateTime())
                    {
                        comments.add(i, comment);
                        put = true;
                        break;
                    }
                }
                if (put == false) {
                    comments.add(comment);
                }
            }
            notifyDataSetChanged();
        }
    }

    // Last comment in the list that was not added locally.
    public ForumMessage.NotificationInfo getLastUnmatchedComment()
    {
        for (int i = comments.size() - 1; i >= 0; i--)
        {
            boolean match = false;
            for (int j = 0;j < pendingComments.size();j++)
            {
                if (((ForumMessage.NotificationInfo)pendingComments.get(j)).getCommentId() == ((ForumMessage.NotificationInfo)comments.get(i)).getCommentId())
                {
                    match = true;
                    break;
                }
            }
            if (match == false) {
                return (ForumMessage.NotificationInfo)comments.get(i);
            }

        }
        return null;
    }

    // Adds a locally posted comment, which is kept until the server list contains it.
    public void insertComment(final ForumMessage.NotificationInfo comment)
    {
        boolean find = false;
        for (int i = 0,size = comments.size();i < size;i++){
            if (((ForumMessage.NotificationInfo)comments.get(i)).getCreateTime() > comment.getCreateTime())
            {
                continue;
            }
            comments.add(i,comment);
            find = true;
            break;
        }
        if (find == false) {
            comments.add(comment);
        }
        pendingComments.add(comment);
        notifyDataSetChanged();
    }

    public void removeComment(final ForumMessage.NotificationInfo comment)
    {
        // Removes only the first comment with a matching id. The removed element, not the
        // argument, is removed from pending, so the comment also stops being pending when it was
        // local.
        for (int i = 0, size = comments.size(); i < size; i++)
        {
            if (((ForumMessage.NotificationInfo)comments.get(i)).getCommentId() == comment.getCommentId()) {
                pendingComments.remove(comments.remove(i));
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clearing comments first means mergeComments rebuilds the list from the new list plus any
     * still-pending local comments. A null list leaves everything unchanged.
     */
    public void replaceComments(final List list)
    {
        if (list != null)
        {
            comments.clear();
            mergeComments(list);
        }
    }

    public void clearComments()
    {
        // Only the displayed list is emptied; pendingComments keeps its entries.
        comments.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return comments.size();
    }

    @Override
    public Object getItem(final int position)
    {
        return getComment(position);
    }

    public int getPendingCount()
    {
        return pendingComments.size();
    }

    public ForumMessage.NotificationInfo getComment(final int position)
    {
        // Throws IndexOutOfBoundsException for a position outside 0..getCount()-1.
        return (ForumMessage.NotificationInfo)comments.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Override
    public View getView(final int position, View convertView, ViewGroup container)
    {
        Logger.debug("dev", "getView"+position);
        CommentViewHolder holder;
        // A new row is inflated only when there is no recycled view. The shared avatar listener is
        // attached only then, because it reads the position from the tag, not from this call.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.bg, null);
            holder = new CommentViewHolder();
            holder.contentView = (TextView)convertView.findViewById(R.id.jo);
            holder.imageView = (ImageView)convertView.findViewById(R.id.ju);
            holder.avatarView = (ImageView)convertView.findViewById(R.id.jp);
            holder.nameView = (TextView)convertView.findViewById(R.id.jk);
            holder.managerBadgeView = (ImageView)convertView.findViewById(R.id.jq);
            holder.replyContentView = (TextView)convertView.findViewById(R.id.jt);
            holder.replyAuthorView = (TextView)convertView.findViewById(R.id.js);
            holder.replyContainer = convertView.findViewById(R.id.jr);
            holder.clickArea = convertView.findViewById(R.id.e2);
            holder.timeView = (TextView)convertView.findViewById(R.id.jg);
            convertView.setTag(holder);
            holder.avatarView.setOnClickListener(actionClickListener);
        }
        else
        {
            holder = (CommentViewHolder)convertView.getTag();
        }

        final ForumMessage.NotificationInfo user = (ForumMessage.NotificationInfo)comments.get(position);
        holder.contentView.setText(EmojiUtils.parseEmoji(context,TextFormatter.getInstance(context).format(user.getContent())));
        // The default avatar is set before the async load so a recycled row does not show the
        // previous comment's picture while loading. The callback also falls back to it when no
        // drawable arrives.
        holder.avatarView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.aj));
        holder.avatarView.setTag(position);
        imageLoader.loadImage(user.getAuthor().getAvatarUrl(), holder.avatarView, new ImageLoader.ImageLoadCallback()
        {
            @Override
            public void onImageLoaded(final Drawable pic, final ImageView button, final String url)
            {
                if (pic != null) {
                    button.setBackgroundDrawable(pic);
                } else {
                    button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.aj));
                }
            }
        });
        holder.nameView.setText(user.getAuthor().getNickname());
        // The badge shows when ChatPermissions accepts the author's uid for this comment's forum
        // id.
        if (ChatPermissions.getInstance().check(user.getAuthor().getUid(), user.getForumId()))
        {
            holder.managerBadgeView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.managerBadgeView.setVisibility(View.GONE);
        }

        if (!user.hasReplyTo())
        {
            holder.replyContainer.setVisibility(View.GONE);
        }
        else
        {
            holder.replyContainer.setVisibility(View.VISIBLE);
            // A reply whose quoted content is non-empty shows a fixed prefix plus the quoted
            // author's nickname and the formatted quoted text. An empty or null quote hides the
            // author line and shows a fixed string in place of the content.
            if (user.getReplyTo().getContent() != null && !user.getReplyTo().getContent().equals(""))
            {
                holder.replyAuthorView.setVisibility(View.VISIBLE);
                holder.replyAuthorView.setText(context.getResources().getString(R.string.k_) + user.getReplyTo().getAuthor().getNickname());
                holder.replyContentView.setText(EmojiUtils.parseEmoji(context,TextFormatter.getInstance(context).format(user.getReplyTo().getContent())));
            }
            else
            {
                holder.replyAuthorView.setVisibility(View.GONE);
                holder.replyContentView.setText(context.getResources().getString(R.string.b3));
            }
        }

        holder.timeView.setText(Formatter.formatSecondsAlt(user.getCreateTime()));
        // Listeners are replaced on every bind so they capture this call's position and comment,
        // not those from the row's earlier use.
        holder.clickArea.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                listener.onCommentClick(position, user);
            }
        });
        holder.clickArea.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                listener.onCommentTouch(position, user);
                // Returning false leaves the touch unconsumed, so the click listener above still
                // fires after onCommentTouch.
                return false;
            }
        });

        // Only the first attached image is shown. The row shows its thumbnail URL, and a tap opens
        // the full-size URL as a single-image list starting at index 0.
        if (user.getImageCount() > 0)
        {
            final ForumProto.AvatarPayload avatarPayload = user.getImage(0);
            final String badgePic = avatarPayload.getThumbnailUrl();
            final String picUrl = avatarPayload.getUrl();
            imageLoader.displayImage(badgePic, holder.imageView, R.drawable.y);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    ChatMessageParam param = new ChatMessageParam();
                    param.currentIndex = 0;
                    param.imageUrls = new String[]{picUrl};
                    // open the image viewer
                    DanmuViewManager.showView(1206, param);
                }
            });
        }
        else
        {
            holder.imageView.setVisibility(View.GONE);
        }

        return convertView;
    }
}
