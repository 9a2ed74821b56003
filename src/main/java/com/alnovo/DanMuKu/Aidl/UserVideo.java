package com.alnoVo.DanMuKu.Aidl;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A screen recording: a row of UserVideoDao's table (the first twelve fields, one per column),
 * plus what the recorder views and the upload process keep in memory. It goes to the upload
 * process (:upload) through IUploadService.addTask; the thumbnail stays behind.
 */
public class UserVideo implements Parcelable {

    /** The title; "My fantastic game video" when the user gives none. */
    private String videoName;
    /** The forum the video is posted in: the game's id, 0 when unknown. */
    private int videoForumId;
    private String videoPath;
    /** In bytes. */
    private int videoSize;
    /** In seconds. */
    private int videoLength;
    /** In seconds since 1970. */
    private int videoCreateTime;
    /** The stored video state; 0 as the recorder saves it. */
    private int videoState;
    private String gameName;
    private String gamePkgName;
    /** 1 for a high-quality recording, 0 for normal. */
    private int videoIsHd;
    /** The uploaded file's URL; empty until the upload is done. */
    private String videoUrl;
    /** 0 uploading, 1 paused, 2 posted, 3 waiting, 4 failed, 5 posting, 6 cancelled. */
    private int videoShareState;

    private String description;
    /** The post payload's extra info; "" by default, since a protobuf setter takes no null. */
    private String extraInfo = "";
    /** Not 0 shows the recorder page's info line. */
    private int videoType;
    /** Where the video comes from; 6 for the screen recorder. */
    private int sourceType;
    /** The upload's own state in memory: 0 running, 1 stopped (paused or cancelled). */
    private int uploadState;
    /** Not 0 shows the mask over the list row's cover. */
    private int mark;
    /** The fraction uploaded, 0 to 1. */
    private double progress;
    /** Shown in the list; not written to the parcel. */
    private Drawable thumbnail;

    public UserVideo() {
    }

    protected UserVideo(Parcel in) {
        videoName = in.readString();
        videoForumId = in.readInt();
        videoPath = in.readString();
        videoSize = in.readInt();
        videoLength = in.readInt();
        videoCreateTime = in.readInt();
        videoState = in.readInt();
        gameName = in.readString();
        gamePkgName = in.readString();
        videoIsHd = in.readInt();
        videoUrl = in.readString();
        videoShareState = in.readInt();
        description = in.readString();
        extraInfo = in.readString();
        videoType = in.readInt();
        sourceType = in.readInt();
        uploadState = in.readInt();
        mark = in.readInt();
        progress = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoName);
        dest.writeInt(videoForumId);
        dest.writeString(videoPath);
        dest.writeInt(videoSize);
        dest.writeInt(videoLength);
        dest.writeInt(videoCreateTime);
        dest.writeInt(videoState);
        dest.writeString(gameName);
        dest.writeString(gamePkgName);
        dest.writeInt(videoIsHd);
        dest.writeString(videoUrl);
        dest.writeInt(videoShareState);
        dest.writeString(description);
        dest.writeString(extraInfo);
        dest.writeInt(videoType);
        dest.writeInt(sourceType);
        dest.writeInt(uploadState);
        dest.writeInt(mark);
        dest.writeDouble(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserVideo> CREATOR = new Creator<UserVideo>() {
        @Override
        public UserVideo createFromParcel(Parcel in) {
            return new UserVideo(in);
        }

        @Override
        public UserVideo[] newArray(int size) {
            return new UserVideo[size];
        }
    };

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public int getVideoForumId() {
        return videoForumId;
    }

    public void setVideoForumId(int videoForumId) {
        this.videoForumId = videoForumId;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public int getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(int videoSize) {
        this.videoSize = videoSize;
    }

    public int getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(int videoLength) {
        this.videoLength = videoLength;
    }

    public int getVideoCreateTime() {
        return videoCreateTime;
    }

    public void setVideoCreateTime(int videoCreateTime) {
        this.videoCreateTime = videoCreateTime;
    }

    public int getVideoState() {
        return videoState;
    }

    public void setVideoState(int videoState) {
        this.videoState = videoState;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGamePkgName() {
        return gamePkgName;
    }

    public void setGamePkgName(String gamePkgName) {
        this.gamePkgName = gamePkgName;
    }

    public int getVideoIsHd() {
        return videoIsHd;
    }

    public void setVideoIsHd(int videoIsHd) {
        this.videoIsHd = videoIsHd;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getVideoShareState() {
        return videoShareState;
    }

    public void setVideoShareState(int videoShareState) {
        this.videoShareState = videoShareState;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public int getMark() {
        return mark;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public Drawable getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Drawable thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public String toString() {
        return "UserVideo{" + videoPath + ", shareState " + videoShareState + ", uploadState " + uploadState + "}";
    }
}
