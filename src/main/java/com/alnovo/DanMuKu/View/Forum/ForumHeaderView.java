/*
 * Header view for a forum screen that inflates one layout and switches between two states. In the
 * details state it shows the forum name and post count; otherwise it shows a message line, a fixed
 * text from setDetailsVisible(false) or a loading text from showLoading. Text setters and
 * visibility toggles are separate calls, so setting a value does not make its view visible.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xmodlite.R;

public class ForumHeaderView extends FrameLayout
{
    private Context context;
    private TextView memberCountView;
    private TextView nameView;
    private TextView postCountView;

    private TextView emptyView;

    @SuppressLint("InflateParams")
    public ForumHeaderView(final Context context)
    {
        super(context);
        this.context = context;
        addView(LayoutInflater.from(this.context).inflate(R.layout.dj,null));
        memberCountView = (TextView)findViewById(R.id.s9);
        nameView = (TextView)findViewById(R.id.s8);
        postCountView = (TextView)findViewById(R.id.s_);
        // The member count starts hidden. Nothing in this class makes it visible again, so
        // setForumMembers only updates its text.
        memberCountView.setVisibility(GONE);
        emptyView = (TextView)findViewById(R.id.s7);
    }

    public void setForumName(final String name)
    {
        nameView.setText(name);
    }

    public void setForumMembers(final int members)
    {
        // Text is a string resource, a colon with no spaces, and the number.
        memberCountView.setText(context.getResources().getString(R.string.i5) + ":" + members);
    }

    public void setForumPostCount(final int postCount)
    {
        // Unlike the member count, this format puts spaces around the colon.
        postCountView.setText(context.getResources().getString(R.string.j8) + " : " + postCount);
    }

    /**
     * true shows name and post count and hides the message line; false does the reverse and fills
     * the message line with a fixed string. The member count is left as it is either way.
     */
    public void setDetailsVisible(final boolean visible)
    {
        if (visible)
        {
            emptyView.setVisibility(GONE);
            postCountView.setVisibility(VISIBLE);
            nameView.setVisibility(VISIBLE);
        }
        else
        {
            postCountView.setVisibility(GONE);
            nameView.setVisibility(GONE);
            emptyView.setVisibility(VISIBLE);
            emptyView.setText(context.getResources().getString(R.string.g3));
        }
    }

    /**
     * Shows the loading message and hides every detail view, including the member count.
     */
    public void showLoading()
    {
        emptyView.setVisibility(VISIBLE);
        emptyView.setText(R.string.hm);
        memberCountView.setVisibility(GONE);
        postCountView.setVisibility(GONE);
        nameView.setVisibility(GONE);
    }
}
