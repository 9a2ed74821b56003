/*
 * Lists the user's videos, and an integer share state decides each row's progress area, status
 * text and two image buttons. Each bind* helper sets visibility and stores a VideoTag on the
 * buttons. The click handlers read that tag back to choose which VideoActionListener method to
 * call, so the button's behaviour follows the state from the most recent bind. setVideos and
 * removeVideo change the backing list and notify the view. The row holder remembers which video
 * last drove its progress bar, so progress does not jump back on rebinding.
 */
package com.alnoVo.DanMuKu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.Utils.Formatter;
import com.garrofen.utils.TextFormatter;

import java.util.ArrayList;
import java.util.List;

public class UserVideoAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Null until setVideos gets a non-null list, and getCount returns 0 until then.
     */
    private ArrayList videos;
    private VideoActionListener listener;

    public UserVideoAdapter(Context context, VideoActionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Keeps the given list object itself. A null argument leaves the current list but still
     * refreshes the view.
     */
    public void setVideos(List videos) {
        if (videos != null) {
            this.videos = (ArrayList) videos;
        }
        notifyDataSetChanged();
    }

    /**
     * ArrayList.remove(Object) drops the first element equal to video. The view is refreshed even
     * when nothing was removed.
     */
    public void removeVideo(UserVideo video) {
        if (video != null && videos.contains(video)) {
            videos.remove(video);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos == null ? null : (UserVideo) videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        VideoViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.b9, parent, false);
            holder = new VideoViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VideoViewHolder) convertView.getTag();
        }


        final UserVideo video = (UserVideo) videos.get(position);

        // This state picks one switch branch: 0 shows the progress bar, 1 to 5 each show their own
        // status string and button set, and any other value shows the creation date.
        final int state = video.getVideoShareState();

        final int size = video.getVideoSize();
        final double progress = video.getProgress();

        // Used by states 2, 4, 5 and the default: the formatted duration, a space, then the size
        // in megabytes.
        final String sizeText = TextFormatter.formatDuration(video.getVideoLength()) + " " + Formatter.formatMegabytes(video.getVideoSize());
        // The completed part is size times progress, truncated. For example, size 200 and progress
        // 0.25 give 50, which is then formatted.
        final String currentSizeText = Formatter.formatMegabytes((int) (size * progress));
        final String totalText = Formatter.formatMegabytes(size);

        switch (state) {
            case 0:
                bindDownloadingState(holder);

                // progress is a fraction; the bar runs on a 0..10000 scale and never moves backwards
                int newPro = (int) (progress * 10000);
                // The keep-the-larger rule applies only when this holder last showed an equal
                // video. With 4567 computed and the bar at 5000, the same video stays at 5000, but
                // a holder recycled from another video takes 4567.
                if (video.equals(holder.progressVideo)) {
                    newPro = newPro > holder.progressBar.getProgress() ? newPro : holder.progressBar.getProgress();
                }
                holder.progressVideo = video;
                holder.progressBar.setProgress(newPro);
                holder.progressBar.setMax(10000);

                holder.progressText.setText(currentSizeText + "/" + totalText);
                break;

            // Shows the qt string in place of the completed size, followed by the total.
            case 3:
                bindCompletedState(holder);

                holder.status.setText(context.getString(R.string.g2));
                holder.status.setTextColor(context.getResources().getColor(R.color.bv));
                holder.progressText.setText(context.getString(R.string.qt) + "/" + totalText);
                break;

            case 1:
                bindPausedState(holder);

                holder.status.setText(context.getString(R.string.fx));
                holder.status.setTextColor(context.getResources().getColor(R.color.bv));
                holder.progressText.setText(currentSizeText + "/" + totalText);
                break;

            case 2:
                bindSharedState(holder);

                holder.status.setText(context.getString(R.string.g0));
                holder.status.setTextColor(context.getResources().getColor(R.color.e));
                holder.progressText.setText(sizeText);
                break;

            case 5:
                bindHiddenState(holder);

                holder.status.setText(context.getString(R.string.fw));
                holder.status.setTextColor(context.getResources().getColor(R.color.bv));
                holder.progressText.setText(sizeText);
                break;
            case 4:
                bindReuploadState(holder);

                holder.status.setText(context.getString(R.string.fz));
                holder.status.setTextColor(context.getResources().getColor(R.color.cb));
                holder.progressText.setText(sizeText);
                break;
            // For an unlisted state, the status line shows the video's creation time formatted
            // with the status date format.
            default:
                bindDefaultState(holder);

                String state_str = TextFormatter.formatDate(video.getVideoCreateTime(), TextFormatter.DATE_FORMAT_STATUS);
                holder.status.setText(state_str);
                holder.status.setTextColor(context.getResources().getColor(R.color.bv));
                holder.progressText.setText(sizeText);
                break;
        }

        // Without a thumbnail, the cover falls back to a colour, so a recycled row does not keep
        // another video's image.
        if (video.getThumbnail() != null) {
            holder.cover.setImageDrawable(video.getThumbnail());
        } else {
            holder.cover.setImageResource(R.color.o);
        }

        // A mark of 0 hides the cover mask, and any other value shows it.
        holder.coverMask.setVisibility(video.getMark() == 0 ? View.GONE : View.VISIBLE);

        holder.title.setText(video.getVideoName());

        holder.itemContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(video);
                }
            }
        });

        // The tag was set by the bind* helper for the current state. START, PAUSE, SHARE and
        // REUPLOAD each call their helper, and any other tag does nothing.
        holder.primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoTag tag = (VideoTag) v.getTag();
                switch (tag) {
                    case TAG_START:
                        start(video);
                        break;
                    case TAG_PAUSE:
                        pause(video);
                        break;
                    case TAG_SHARE:
                        share(video);
                        break;
                    case TAG_REUPLOAD:
                        reupload(video);
                        break;

                    default:
                        break;
                }
            }
        });

        // Only the CANCEL and DELETE tags, set by the bind* helpers, trigger an action here.
        holder.secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoTag tag = (VideoTag) v.getTag();
                switch (tag) {
                    case TAG_CANCEL:
                        cancel(video);
                        break;
                    case TAG_DELETE:
                        delete(video);
                        break;

                    default:
                        break;
                }
            }
        });

        return convertView;
    }

    /**
     * Each helper from here on calls the listener only when it is non-null.
     */
    private void reupload(UserVideo video) {
        if (listener != null) {
            listener.onReupload(video);
        }
    }


    private void share(UserVideo video) {
        if (listener != null) {
            listener.share(video);
        }
    }

    private void delete(UserVideo video) {
        if (listener != null) {
            listener.onDelete(video);
        }
    }

    private void pause(UserVideo video) {
        if (listener != null) {
            listener.onStart(video);
        }
    }

    private void start(UserVideo video) {
        if (listener != null) {
            listener.onStart(video);
        }
    }

    private void cancel(UserVideo video) {
        if (listener != null) {
            listener.onCancel(video);
        }
    }

    /**
     * State 0 shows the bar and the progress layout and hides the status text. The primary button
     * is tagged PAUSE and the secondary CANCEL.
     */
    private void bindDownloadingState(VideoViewHolder holder) {
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressLayout.setVisibility(View.VISIBLE);
        holder.status.setVisibility(View.GONE);
        holder.primaryButton.setTag(VideoTag.TAG_PAUSE);
        holder.secondaryButton.setTag(VideoTag.TAG_CANCEL);
        holder.primaryButton.setImageResource(R.drawable.b7);
        holder.secondaryButton.setImageResource(R.drawable.b4);
    }

    /**
     * State 3 hides the bar but keeps the progress layout and the status, and uses the same button
     * tags and images as state 0.
     */
    private void bindCompletedState(VideoViewHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressLayout.setVisibility(View.VISIBLE);
        holder.status.setVisibility(View.VISIBLE);
        holder.primaryButton.setTag(VideoTag.TAG_PAUSE);
        holder.secondaryButton.setTag(VideoTag.TAG_CANCEL);
        holder.primaryButton.setImageResource(R.drawable.b7);
        holder.secondaryButton.setImageResource(R.drawable.b4);
    }

    /**
     * State 1 tags the primary button START and the secondary CANCEL, and gives the primary the b8
     * image.
     */
    private void bindPausedState(VideoViewHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressLayout.setVisibility(View.VISIBLE);
        holder.status.setVisibility(View.VISIBLE);
        holder.primaryButton.setTag(VideoTag.TAG_START);
        holder.secondaryButton.setTag(VideoTag.TAG_CANCEL);
        holder.primaryButton.setImageResource(R.drawable.b8);
        holder.secondaryButton.setImageResource(R.drawable.b4);
    }

    /**
     * State 2 tags the buttons SHARE and DELETE.
     */
    private void bindSharedState(VideoViewHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressLayout.setVisibility(View.VISIBLE);
        holder.status.setVisibility(View.VISIBLE);
        holder.primaryButton.setTag(VideoTag.TAG_SHARE);
        holder.secondaryButton.setTag(VideoTag.TAG_DELETE);
        holder.primaryButton.setImageResource(R.drawable.b_);
        holder.secondaryButton.setImageResource(R.drawable.b5);
    }

    /**
     * State 4 tags the buttons REUPLOAD and DELETE.
     */
    private void bindReuploadState(VideoViewHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressLayout.setVisibility(View.VISIBLE);
        holder.status.setVisibility(View.VISIBLE);
        holder.primaryButton.setTag(VideoTag.TAG_REUPLOAD);
        holder.secondaryButton.setTag(VideoTag.TAG_DELETE);
        holder.primaryButton.setImageResource(R.drawable.b9);
        holder.secondaryButton.setImageResource(R.drawable.b5);
    }

    /**
     * State 5 hides the whole progress layout and changes only visibility.
     */
    private void bindHiddenState(VideoViewHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressLayout.setVisibility(View.GONE);
        holder.status.setVisibility(View.VISIBLE);
    }

    /**
     * Unlisted states get the same tags and images as state 2.
     */
    private void bindDefaultState(VideoViewHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressLayout.setVisibility(View.VISIBLE);
        holder.status.setVisibility(View.VISIBLE);
        holder.primaryButton.setTag(VideoTag.TAG_SHARE);
        holder.secondaryButton.setTag(VideoTag.TAG_DELETE);
        holder.primaryButton.setImageResource(R.drawable.b_);
        holder.secondaryButton.setImageResource(R.drawable.b5);
    }


    /**
     * Receives row clicks and button actions, each with the bound video.
     */
    public static interface VideoActionListener {
        void onItemClick(UserVideo video);

        void onCancel(UserVideo video);

        void onStart(UserVideo video);

        void onDelete(UserVideo video);

        void onReupload(UserVideo video);

        void share(UserVideo video);
    }

    /**
     * Holds the row's child views, which are looked up once per inflated row.
     */
    static class VideoViewHolder {

        public VideoViewHolder(View view) {
            cover = (ImageView) view.findViewById(R.id.im);
            coverMask = view.findViewById(R.id.in);
            title = (TextView) view.findViewById(R.id.io);
            status = (TextView) view.findViewById(R.id.iq);
            progressBar = (ProgressBar) view.findViewById(R.id.ir);
            progressText = (TextView) view.findViewById(R.id.ip);
            primaryButton = (ImageButton) view.findViewById(R.id.is);
            secondaryButton = (ImageButton) view.findViewById(R.id.it);
            itemContent = view.findViewById(R.id.il);
            progressLayout = view.findViewById(R.id.c3);
        }

        ImageView cover;
        View coverMask;
        TextView title;
        TextView status;
        ProgressBar progressBar;
        TextView progressText;
        ImageButton primaryButton;
        ImageButton secondaryButton;
        View itemContent;
        View progressLayout;
        /**
         * Set only in the state 0 branch, so it keeps the last video whose progress was drawn in
         * this holder, even across binds in other states.
         */
        UserVideo progressVideo;
    }

    /**
     * Stored in the button tags to tell the click handlers which action the current state offers.
     */
    private enum VideoTag {
        TAG_START,
        TAG_PAUSE,
        TAG_CANCEL,
        TAG_SHARE,
        TAG_DELETE,
        TAG_REUPLOAD
    }
}
