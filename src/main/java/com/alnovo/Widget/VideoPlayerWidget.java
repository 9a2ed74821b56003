package com.alnoVo.Widget;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.xmodlite.R;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * Plays one video, a recording on the device or a URL, in the platform's VideoView, with a line
 * saying how playback goes. The observer given with setVideo is told the state as an Integer:
 * STATE_PLAYING once the video is ready and playing, STATE_FINISHED at its end, STATE_ERROR when it
 * cannot be played. With setCanRemove(true) a close button removes the player from its parent.
 */
public class VideoPlayerWidget extends FrameLayout {

    public static final int STATE_PLAYING = 0;
    public static final int STATE_FINISHED = 1;
    public static final int STATE_ERROR = 2;

    private final VideoView videoView;
    private final TextView stateText;
    private final TextView closeButton;
    private final Observable states = new Observable() {
        @Override
        public void notifyObservers(Object state) {
            setChanged();
            super.notifyObservers(state);
        }
    };
    /** The video is a file on the device (true) or a URL (false). */
    private boolean nativeModule;
    /** Where playback starts, in seconds. */
    private double startTime;

    public VideoPlayerWidget(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        stateText = new TextView(context);
        stateText.setTextColor(Color.WHITE);
        stateText.setPadding(24, 24, 24, 24);
        addView(stateText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        closeButton = new TextView(context);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setPadding(24, 24, 24, 24);
        closeButton.setText(R.string.record_video_close);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                release();
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(VideoPlayerWidget.this);
                }
            }
        });
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                stateText.setText(R.string.record_video_playing);
                states.notifyObservers(STATE_PLAYING);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stateText.setText(R.string.record_video_finished);
                states.notifyObservers(STATE_FINISHED);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stateText.setText(R.string.record_video_error);
                states.notifyObservers(STATE_ERROR);
                return true;
            }
        });
    }

    public void setNativeVideoModule(boolean nativeModule) {
        this.nativeModule = nativeModule;
    }

    /** The video to play (a path when the native module is set, else a URL), where to start, and who hears its states. */
    public void setVideo(String video, double startTime, Observer observer) {
        this.startTime = startTime;
        if (observer != null) {
            states.addObserver(observer);
        }
        stateText.setText(R.string.record_video_loading);
        if (nativeModule) {
            videoView.setVideoURI(Uri.fromFile(new File(video)));
        } else {
            videoView.setVideoURI(Uri.parse(video));
        }
    }

    public void play() {
        videoView.seekTo((int) (startTime * 1000));
        videoView.start();
    }

    /** Moves playback to the given second. */
    public void setPlayTime(int seconds) {
        videoView.seekTo(seconds * 1000);
    }

    public void setCanRemove(boolean canRemove) {
        closeButton.setVisibility(canRemove ? View.VISIBLE : View.GONE);
    }

    /** Stops playback and lets the player go; the observers hear nothing more. */
    public void release() {
        videoView.stopPlayback();
        states.deleteObservers();
    }
}
