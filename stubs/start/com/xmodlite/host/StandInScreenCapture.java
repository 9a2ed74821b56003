// Stand-in for the platform's screen capture: what the system's capture-consent dialog hands back when
// the user allows it (consent(): the result intent carrying a projection token) and the system's side
// of that projection (this binder). It may mirror the screen onto virtual displays (Robolectric's
// display manager makes them); stop() ends it and tells the app's projection, as the system does.
package com.xmodlite.host;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;

public class StandInScreenCapture extends IMediaProjection.Stub {

    private IMediaProjectionCallback callback;

    /** The consent dialog's result data when the user allows the capture. */
    public static Intent consent() {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new StandInScreenCapture());
        return new Intent().putExtras(extras);
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stop() throws RemoteException {
        if (callback != null) callback.onStop();
        callback = null;
    }

    @Override
    public boolean canProjectAudio() {
        return false;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public boolean isValid() {
        return callback != null;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
