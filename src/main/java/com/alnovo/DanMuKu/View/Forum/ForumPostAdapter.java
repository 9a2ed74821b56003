/*
 * Shows a forum's post list with pinned posts rendered in a compact section layout and the other
 * posts in a full layout. Posts created on this device are recorded in knownPosts, so mergePosts
 * can replace them with server copies and getLastUnmatchedPost can skip them. Updates rebuild the
 * immutable message through its builder and swap it into the list, keeping the existing local
 * state where a post is re-sorted. Row clicks go to the OnPostActionListener with the post and its
 * position.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.protocol.forum.ForumMessage;
import com.xmodlite.R;
import com.alnoVo.Utils.Formatter;
import com.garrofen.utils.EmojiUtils;
import com.garrofen.utils.TextFormatter;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class ForumPostAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Posts in display order: pinned posts stay in front because inserts skip them, then other
     * posts ordered by update time, newest first.
     */
    private ArrayList posts;
    /**
     * Posts added locally through addPost that no merged list has yet contained by postId.
     */
    private ArrayList knownPosts;
    /**
     * Number of posts with pinned == 1, recounted only in mergePosts. addPost, removePost and
     * updatePost leave it unchanged.
     */
    private int pinnedCount;
    /**
     * Receives row clicks from getView.
     */
    private OnPostActionListener commentAdapter;

    /**
     * Cached views for a pinned-post row; the holder's class also tells getView which layout a
     * recycled row has.
     */
    static class SectionViewHolder
    {
        public TextView newFlagView;
        public TextView titleView;
        public View dividerView;
        public View clickArea;
    }

    /**
     * Cached views for a normal post row.
     */
    static class PostViewHolder
    {
        public TextView titleView;
        public TextView recommendView;
        public TextView imageIndicatorView;
        public TextView newFlagView;
        public TextView timeView;
        public TextView likeCountView;
        public TextView replyCountView;
        public TextView authorView;
        public View clickArea;
    }

    public int getPinnedCount() {return this.pinnedCount;}

    // Known posts that the new list contains are replaced by the new copies.
    public void mergePosts(final List list)
    {
        if (list != null)
        {
            ArrayList needRemove = new ArrayList();
            for (int i = 0; i < list.size(); i++)
            {
                for (int j = 0; j < knownPosts.size(); j++)
                {
                    if (((ForumMessage.MessageInfo)knownPosts.get(j)).getPostId() == ((ForumMessage.MessageInfo) list.get(i)).getPostId()) {
                        needRemove.add(knownPosts.get(j));
                    }
                }
            }
            knownPosts.removeAll(needRemove);
            // Iterating backwards lets posts.remove(i) run without shifting entries not yet
            // visited.
            for (int i = posts.size() - 1; i >= 0; i--)
            {
                for (int j = 0; j < needRemove.size(); j++)
                {
                    if (((ForumMessage.MessageInfo)posts.get(i)).getPostId() == ((ForumMessage.MessageInfo)needRemove.get(j)).getPostId()) {
                        posts.remove(i);
                        break;
                    }
                }
            }
            posts.addAll(list);
            pinnedCount = 0;

            for (ForumMessage.MessageInfo post : (ArrayList<ForumMessage.MessageInfo>)posts)
            {
                if (post.getPinned() == 1) {
                    ++this.pinnedCount;
                }
            }
            notifyDataSetChanged();
        }
    }

    public void replacePosts(final List list)
    {
        if (list != null)
        {
            this.knownPosts.clear();
            this.posts.clear();
            mergePosts(list);
        }
    }

    public void removePost(final int index)
    {
        posts.remove(index);
        notifyDataSetChanged();
    }

    public void addPost(final ForumMessage.MessageInfo post)
    {
        boolean add = false;
        knownPosts.add(post);
        for (int i = 0;i < posts.size(); i++){
            ForumMessage.MessageInfo _post = (ForumMessage.MessageInfo)posts.get(i);
            if (_post.getPinned() != 1 && _post.getUpdateTime() <= post.getUpdateTime())
            {
                posts.add(i,post);
                add = true;
                break;
            }
        }
        if (add == false) {
            posts.add(post);
        }
        notifyDataSetChanged();
    }

    // Pinned posts are replaced in place; other posts are moved to their place by update time.
    public void updatePost(final ForumMessage.MessageInfo post)
    {
        if (post.getPinned() != 1)
        {
            boolean remove = false;
            boolean add = false;
            ForumMessage.MessageInfo oldPost = null;
            int i = 0;
            for (int j = posts.size();i < j;i++){
                oldPost = (ForumMessage.MessageInfo)posts.get(i);
                if (oldPost.getPostId() == post.getPostId())
                {
                    remove = true;
                    break;
                }
            }
            ForumMessage.MessageInfo newPost = null;
            if (remove == true)
            {
                // The incoming copy keeps the old entry's local state, which a server copy would
                // otherwise overwrite.
                newPost = ForumMessage.MessageInfo.newBuilder(post).setLocalState(oldPost.getLocalState()).build();
                posts.remove(i);
            }
            else
            {
                newPost = post;
            }

            for (int j = 0; j < posts.size(); j++)
            {
                ForumMessage.MessageInfo item =  (ForumMessage.MessageInfo)posts.get(j);
                // Strict less-than puts an updated post after existing posts with the same update
                // time, unlike addPost, which puts a new post before them.
                if (item.getPinned() != 1 && item.getUpdateTime() < newPost.getUpdateTime())
                {
                    posts.add(j,newPost);
                    add = true;
                    break;
                }
            }
            if (add == false) {
                posts.add(newPost);
            }
        }
        else
        {
            for (int i = 0; i < posts.size(); i++)
            {
                if (((ForumMessage.MessageInfo)posts.get(i)).getPostId() == post.getPostId())
                {
                    ForumMessage.MessageInfo newPost = ForumMessage.MessageInfo.newBuilder(post).setLocalState(((ForumMessage.MessageInfo)posts.get(i)).getLocalState()).build();
                    posts.set(i,newPost);
                    notifyDataSetChanged();
                    return;
                }
            }
            return;
        }
        notifyDataSetChanged();
    }

    // Last post in the list that was not added locally.
    public ForumMessage.MessageInfo getLastUnmatchedPost()
    {
        for (int i = posts.size() - 1; i >= 0; --i)
        {
            boolean match = false;
            for (int j = 0; j < knownPosts.size(); j++)
            {
                if (((ForumMessage.MessageInfo)posts.get(i)).getPostId() == ((ForumMessage.MessageInfo)knownPosts.get(j)).getPostId())
                {
                    match = true;
                    break;
                }
            }
            if (match == false) {
                return (ForumMessage.MessageInfo)posts.get(i);
            }
        }
        return null;
    }

    public int getKnownCount()
    {
        return knownPosts.size();
    }

    public ForumPostAdapter(final Context context, final OnPostActionListener commentAdapter)
    {
        this.context = context;
        posts = new ArrayList();
        knownPosts = new ArrayList();
        pinnedCount = 0;
        this.commentAdapter = commentAdapter;
    }

    @Override
    public int getCount() {return posts.size(); }

    @Override
    public Object getItem(final int position) {return getPost(position);}

    public ForumMessage.MessageInfo getPost(final int index) {return (ForumMessage.MessageInfo)posts.get(index);}

    @Override
    public long getItemId(final int position) {return position;}

    /**
     * Adds or removes one like and sets the liked flag to 1 or 0, keeping the post's position.
     */
    public void updateLikeState(final int index, final boolean like)
    {
        ForumMessage.MessageInfo  post = (ForumMessage.MessageInfo)posts.get(index);
        ForumMessage.MessageInfo newPost = ForumMessage.MessageInfo.newBuilder(post)
                .setLikeCount(like ? post.getLikeCount() + 1 : post.getLikeCount() - 1)
                .setLiked(like ? 1 : 0)
                .build();
        posts.set(index, newPost);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the post at index with the highlighted flag set to 1 or 0 and keeps it in place.
     */
    public void setHighlighted(final int index, final boolean heighted)
    {
        ForumMessage.MessageInfo post = ForumMessage.MessageInfo.newBuilder((ForumMessage.MessageInfo)posts.get(index))
                .setHighlighted(heighted ? 1 : 0)
                .build();
        posts.set(index, post);
        notifyDataSetChanged();
    }

    public void updateReplyCount(final int index, final boolean increase, final int messageId)
    {
        ForumMessage.MessageInfo post = (ForumMessage.MessageInfo)posts.get(index);
        post = ForumMessage.MessageInfo.newBuilder(post)
                .setReplyCount(increase ? post.getReplyCount() + 1 : post.getReplyCount() - 1)
                .setLastReplyId(messageId)
                .build();

        if (post.getPinned() != 1) updatePost(post);
    }

    public void updateScore(final int index, final boolean increase)
    {
        ForumMessage.MessageInfo post = (ForumMessage.MessageInfo)posts.get(index);

        if (post.getReplyCount() != 0 || increase)
        {
            ForumMessage.MessageInfo newPost = ForumMessage.MessageInfo.newBuilder(post)
                    .setReplyCount(increase ? post.getReplyCount() + 1 : post.getReplyCount() - 1)
                    .build();
            posts.set(index, newPost);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container)
    {
        // Pinned and normal posts use different layouts. A recycled view is reused only when its
        // holder class matches this post's kind; otherwise a new row is inflated.
        final ForumMessage.MessageInfo post = (ForumMessage.MessageInfo)posts.get(position);
        if (post.getPinned() == 1)
        {
            SectionViewHolder holder = null;
            if (convertView == null || convertView.getTag() instanceof PostViewHolder)
            {
                holder = new SectionViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.be, null);
                holder.dividerView = convertView.findViewById(R.id.jl);
                holder.titleView = (TextView)convertView.findViewById(R.id.jc);
                holder.newFlagView = (TextView)convertView.findViewById(R.id.jb);
                holder.clickArea = convertView.findViewById(R.id.e2);
                convertView.setTag(holder);
            }
            else
            {
                holder = (SectionViewHolder)convertView.getTag();
            }

            // The divider is shown only under the last pinned post when a normal post follows it.
            // It is hidden between consecutive pinned posts and after the final row.
            if ((position + 1 < posts.size() && ((ForumMessage.MessageInfo)posts.get(position + 1)).getPinned() == 1) || position + 1 >= posts.size()) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            if (post.getNewFlag() == 1) {
                holder.newFlagView.setVisibility(View.VISIBLE);
            } else {
                holder.newFlagView.setVisibility(View.GONE);
            }
            if (post.getTitleHighlighted() == 1) {
                holder.titleView.setTextColor(container.getResources().getColor(R.color.bx));
            } else {
                holder.titleView.setTextColor(container.getResources().getColor(R.color.al));
            }
            holder.titleView.setText(EmojiUtils.parseEmoji(context, TextFormatter.getInstance(context).format(post.getTitle())));
            // Listeners are set on every bind so they capture this call's post and position.
            holder.clickArea.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    commentAdapter.onPostClick(post, position);
                }
            });
        }
        else
        {
            PostViewHolder holder = null;
            if (convertView == null || convertView.getTag() instanceof SectionViewHolder)
            {
                holder = new PostViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.bd, null);
                holder.authorView = (TextView)convertView.findViewById(R.id.jk);
                holder.replyCountView = (TextView)convertView.findViewById(R.id.jh);
                holder.imageIndicatorView = (TextView)convertView.findViewById(R.id.je);
                holder.timeView = (TextView)convertView.findViewById(R.id.jg);
                holder.titleView = (TextView)convertView.findViewById(R.id.jc);
                holder.recommendView = (TextView)convertView.findViewById(R.id.jd);
                holder.likeCountView = (TextView)convertView.findViewById(R.id.h0);
                holder.clickArea = convertView.findViewById(R.id.e2);
                holder.newFlagView = (TextView)convertView.findViewById(R.id.jb);
                convertView.setTag(holder);
            }
            else
            {
                holder = (PostViewHolder)convertView.getTag();
            }

            if (post.getNewFlag() == 1) {
                holder.newFlagView.setVisibility(View.VISIBLE);
            } else {
                holder.newFlagView.setVisibility(View.GONE);
            }
            holder.authorView.setText(post.getAuthor().getNickname());
            holder.replyCountView.setText(Formatter.formatCount(post.getReplyCount()));
            // The indicator only signals that the post has at least one image; no image is loaded
            // here.
            if (post.getImageCount() <= 0) {
                holder.imageIndicatorView.setVisibility(View.GONE);
            } else {
                holder.imageIndicatorView.setVisibility(View.VISIBLE);
            }
            if (post.getIsRecommended()) {
                holder.recommendView.setVisibility(View.VISIBLE);
            } else {
                holder.recommendView.setVisibility(View.GONE);
            }
            holder.clickArea.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    commentAdapter.onPostClick(post, position);
                }
            });
            holder.likeCountView.setText(Formatter.formatCount(post.getLikeCount()));
            holder.titleView.setText(EmojiUtils.parseEmoji(context, TextFormatter.getInstance(context).format(post.getTitle())));
            // Normal rows show the update time, the value addPost and updatePost sort by.
            holder.timeView.setText(Formatter.formatSeconds(post.getUpdateTime()));
        }
        return convertView;
    }

    public interface OnPostActionListener
    {
        void onPostClick(ForumMessage.MessageInfo post, int position);
    }

}
