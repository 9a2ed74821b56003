/*
 * Keeps the app's list of server-pushed activities by merging a serialized local cache with the
 * changes the server reports since the last fetch. The merged cache keeps each entry's full
 * protobuf bytes so it can be rebuilt later. A SharedPreferences file holds both the last fetch
 * time and one shown flag per activity ID. Once refreshActivities has replaced the in-memory list
 * and sent its broadcast, showAlert, hasUnshownActivities and isShown read that list and those
 * flags, and markShown sets a flag.
 */
package com.alnoVo.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.protobuf.InvalidProtocolBufferException;
import com.alnovo.upload.UploadRequestFactory;
import com.proto.data.ActivityProto.ActivityData;
import com.proto.data.ActivityProto.ActivityGetData;
import com.proto.data.ActivityProto.ActivityInfo;
import com.proto.data.ActivityProto.ActivityRequest;
import com.proto.model.ForumProto;
import com.alnoVo.DanMuKu.upload.UploadRecordManager;
import com.alnoVo.DialogView.BannerActivityDialogActivity;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.View.xxApplication;
import com.alnoVo.download.http.HttpSender;
import com.garrofen.utils.ToastHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityCenter {

    /**
     * This class only ever replaces this list as a whole, in refreshActivities; it stays empty
     * until the first refresh finishes, so every reader sees no activities before then.
     */
    private List<ActivityInfo> activities = new ArrayList<>();

    private ActivityCenter() {
    }

    /**
     * The class loader runs this initializer once, when getInstance first touches the holder, so
     * the single instance is created lazily without any locking.
     */
    private static class SingletonHolder {
        static ActivityCenter instance = new ActivityCenter();
    }

    public static ActivityCenter getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * 刷新活动列表
     */
    public void refreshActivities() {
        // All the work runs inside a task handed to UploadRecordManager's execute, and the result
        // is published only at the end of that task, through the field and the broadcast.
        UploadRecordManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences spf = xxApplication.appContext.getSharedPreferences("activity_info", Context.MODE_PRIVATE);
                // Holds the value the server returned on the last successful fetch (see
                // fetchActivities), and is 0 before any fetch has succeeded.
                int lastTime = spf.getInt("last_get_time", 0);

                List<CachedActivity> cachedActivities = loadActivities();
                List<CachedActivity> newAddedActivities = new ArrayList<>();
                List<Integer> removedActivityIDs = new ArrayList<>();
                // Converted to seconds because it is compared directly with the activities' start
                // and end times.
                long currentTime = System.currentTimeMillis() / 1000;
                // loadActivities returns null when there is no cache file or it can't be read, and
                // that is handled as an empty cache; an entry whose end time equals now counts as
                // expired.
                if (cachedActivities != null && cachedActivities.size() > 0) {
                    for (CachedActivity cachedActivity : cachedActivities) {
                        if (cachedActivity.getEndTime() > currentTime) { // 不在有效期内的直接过滤掉
                            newAddedActivities.add(cachedActivity);
                        } else {
                            removedActivityIDs.add(cachedActivity.getId());
                        }
                    }
                }

                // 清除过期活动的显示状态
                SharedPreferences.Editor editor = spf.edit();
                // Drops the shown flag of every expired activity; e.g. cached IDs 7 (already
                // ended) and 9 keep only 9 and remove key Activity_Alert_Show_7.
                for (int each : removedActivityIDs) {
                    String key = "Activity_Alert_Show_" + each;
                    editor.remove(key);
                }
                editor.apply();

                // 获取服务器上最新的活动列表
                List<ActivityInfo> serverActivities = fetchActivities(lastTime);
                // A null list from a failed request or a nonzero result leaves only the unexpired
                // cache entries. Each server entry is matched to a survivor by ID: type 0 deletes
                // the match, types 101 to 105 insert it or replace it in place, and any other type
                // is ignored. E.g. survivors [9] plus server entries {9, type 0} and {12, type
                // 102} give [12].
                if (serverActivities != null && serverActivities.size() > 0) {
                    for (ActivityInfo each : serverActivities) {
                        int existIndex = -1;
                        int newAddedActivityID = each.getId();
                        for (int i = 0; i < newAddedActivities.size(); i++) {
                            if (newAddedActivities.get(i).getId() == newAddedActivityID) {
                                existIndex = i;
                                break;
                            }
                        }
                        if (each.getType().getNumber() == 0) { // 提示删除活动
                            if (existIndex != -1) {
                                newAddedActivities.remove(existIndex);
                            }
                        } else {
                            CachedActivity newAddedActivity = CachedActivity.fromActivity(each);
                            int activityType = each.getType().getNumber();
                            if (activityType == 102 || activityType == 105 || activityType == 101
                                    || activityType == 104 || activityType == 103) { // 只保存这几种类型的活动
                                if (existIndex == -1) {
                                    newAddedActivities.add(newAddedActivity);
                                } else {
                                    newAddedActivities.set(existIndex, newAddedActivity);
                                }
                            }
                        }
                    }
                }
                // The cache is saved before the start-time filter, so activities that have not
                // started yet stay cached and appear on a later refresh once their start time has
                // passed.
                saveActivities(newAddedActivities);
                List<ActivityInfo> activities = convertToActivities(newAddedActivities);
                List<ActivityInfo> finalActivities = new ArrayList<>();
                for (ActivityInfo each : activities) {
                    if (each.getStartTime() <= currentTime) {// 只展示已经开始的活动
                        finalActivities.add(each);
                    }
                }
                // A new list is swapped in, so a list obtained earlier from getActivities keeps
                // its old contents.
                ActivityCenter.this.activities = finalActivities;
                // Listeners learn about the new list only through this broadcast, which is sent
                // even when nothing changed or the fetch failed.
                Intent intent = new Intent();
                intent.setAction("com.alnoVo.action.refresh.activity");
                intent.putExtra("isActivityRefresh", true);
                xxApplication.appContext.sendBroadcast(intent);
            }
        });
    }

    public List<ActivityInfo> getActivities() {
        return activities;
    }

    /**
     * Collects activities of types 101 to 104 in list order, so type 105 never reaches showAlert;
     * the size check runs after each add and stops once more than three are held, so the result
     * has at most four.
     */
    private List<ActivityInfo> getAlertActivities() {
        List<ActivityInfo> ret = new ArrayList<>();
        for (ActivityInfo each : activities) {
            int activityType = each.getType().getNumber();
            if (activityType == 104 || activityType == 103 || activityType == 102 || activityType == 101) {
                ret.add(each);
            }
            if (ret.size() > 3) {
                break;
            }
        }
        return ret;
    }

    /**
     * Shows at most one alert per call, using the first candidate without a shown flag. Type 101
     * sets its flag and shows the text as a toast. Types 102 to 104 open
     * BannerActivityDialogActivity and report the display, without setting the flag here. An empty
     * candidate list, or one whose flags are all set, does nothing.
     */
    public void showAlert(Context ctx) {
        List<ActivityInfo> alertActivities = getAlertActivities();
        if (alertActivities.size() > 0) {
            SharedPreferences spf = xxApplication.appContext.getSharedPreferences("activity_info", Context.MODE_PRIVATE);
            for (ActivityInfo activity : alertActivities) {
                boolean isShowed = spf.getBoolean("Activity_Alert_Show_" + activity.getId(), false);
                if (isShowed) {
                    continue;
                }
                int activityType = activity.getType().getNumber();
                if (activityType == 101) {
                    spf.edit().putBoolean("Activity_Alert_Show_" + activity.getId(), true).apply();
                    ToastHelper.show(ctx, activity.getText());
                    break;
                } else if (activityType == 102 || activityType == 104 || activityType == 103) {
                    // show alert
                    Intent intent = new Intent(ctx, BannerActivityDialogActivity.class);
                    // The whole message travels as protobuf bytes under activity_content_key, so
                    // the dialog activity receives it as bytes rather than as an ActivityInfo.
                    intent.putExtra("activity_content_key", activity.toByteArray());
                    ctx.startActivity(intent);

                    // 记录弹窗的显示
                    EventTracker.reportActivityWindowShow(ctx, String.valueOf(activity.getId()));
                    break;
                }
            }
        }
    }

    /**
     * 检查是否有未展示过的活动
     */
    public boolean hasUnshownActivities() {
        // Unlike showAlert, this checks every listed activity against its shown flag, including
        // type 105; an empty list gives false.
        SharedPreferences spf = xxApplication.appContext.getSharedPreferences("activity_info", Context.MODE_PRIVATE);
        for (ActivityInfo activity : activities) {
            int activityID = activity.getId();
            String key = "Activity_Alert_Show_" + activityID;
            if (!spf.getBoolean(key, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same key format as showAlert and the expiry cleanup in refreshActivities, so a flag
     * set here is removed once the activity expires from the cache.
     */
    public void markShown(int activityID) {
        SharedPreferences spf = xxApplication.appContext.getSharedPreferences("activity_info", Context.MODE_PRIVATE);
        String key = "Activity_Alert_Show_" + activityID;
        spf.edit().putBoolean(key, true).apply();
    }

    public boolean isShown(int activityID) {
        SharedPreferences spf = xxApplication.appContext.getSharedPreferences("activity_info", Context.MODE_PRIVATE);
        String key = "Activity_Alert_Show_" + activityID;
        return spf.getBoolean(key, false);
    }

    /**
     * Rebuilds each ActivityInfo from the bytes stored by CachedActivity.fromActivity; an entry
     * that fails to parse is logged and skipped here but stays in the saved cache, so the result
     * can be shorter than the input.
     */
    private List<ActivityInfo> convertToActivities(List<CachedActivity> cachedActivities) {
        List<ActivityInfo> ret = new ArrayList<>();
        for (CachedActivity each : cachedActivities) {
            try {
                ActivityInfo activity = ActivityInfo.parseFrom(each.getContent());
                ret.add(activity);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Overwrites the cache file with the whole list using Java serialization; a null list writes
     * nothing, and any error is only logged.
     */
    private void saveActivities(List<CachedActivity> activities) {
        if (activities != null) {
            FileOutputStream fs = null;
            ObjectOutputStream os = null;
            try {
                fs = new FileOutputStream("/data/data/com.xmodlite/activity_content");
                os = new ObjectOutputStream(fs);
                os.writeObject(activities);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (fs != null) {
                        fs.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads back the list written by saveActivities and returns null, rather than throwing, when
     * the file is missing or can't be deserialized; the cast to a generic list is unchecked, hence
     * the suppressed warning.
     */
    @SuppressWarnings("unchecked")
    private List<CachedActivity> loadActivities() {
        FileInputStream fs = null;
        ObjectInputStream os = null;
        try {
            fs = new FileInputStream("/data/data/com.xmodlite/activity_content");
            os = new ObjectInputStream(fs);
            List<CachedActivity> cachedActivities = (List<CachedActivity>) os.readObject();
            return cachedActivities;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (fs != null) {
                    fs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Cache record in which id and endTime allow matching and expiry checks without parsing, while
     * content holds the full ActivityInfo bytes that convertToActivities parses back.
     */
    static class CachedActivity implements Serializable {
        private int id;
        private long startTime;
        private long endTime;
        private byte[] content;

        public int getId() {
            return id;
        }

        public long getEndTime() {
            return endTime;
        }

        public byte[] getContent() {
            return content;
        }

        public static CachedActivity fromActivity(ActivityInfo activity) {
            CachedActivity cacheActivity = new CachedActivity();
            cacheActivity.id = activity.getId();
            cacheActivity.startTime = activity.getStartTime();
            cacheActivity.endTime = activity.getEndTime();
            cacheActivity.content = activity.toByteArray();
            return cacheActivity;
        }
    }


    /**
     * Called only after a fully successful fetch, so a failed request keeps the old time and the
     * next refresh sends it again.
     */
    private void saveLastGetTime(int time) {
        SharedPreferences spf = xxApplication.appContext.getSharedPreferences("activity_info", Context.MODE_PRIVATE);
        spf.edit().putInt("last_get_time", time).apply();
    }

    /**
     * Posts a request carrying the last fetch time and unwraps two result codes: both the outer
     * Response and the inner ActivityGetData must report 0. On success it stores the server's new
     * last time and returns the list; it returns null when there is no body, on any nonzero result
     * or on a parse error.
     */
    private List<ActivityInfo> fetchActivities(int time) {
        ActivityRequest.Builder builder = ActivityRequest.newBuilder();
        builder.setLastTime(time); // 设置拉取的起始时间

        String URL = "http://api.gamecenter.example/XXMGActivityCenter.php";
        byte[] data = HttpSender.postForResponse(URL, UploadRequestFactory.buildRequest(1602,
                ActivityGetData.newBuilder().setCode(0).setType(5).setRequest(builder).build().toByteString()).toByteArray()).getBody();
        if (data != null) {
            try {
                ForumProto.Response baseResponse = ForumProto.Response.parseFrom(data);
                if (baseResponse.getResult() == 0) {
                    ActivityGetData activityResponse = ActivityGetData.parseFrom(baseResponse.getData());
                    if (activityResponse.getResult() == 0) {
                        ActivityData getData = activityResponse.getActivityData();
                        saveLastGetTime(getData.getLastTime());
                        List<ActivityInfo> serverActivities = getData.getActivityList();
                        return serverActivities;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
            }
        }
        return null;
    }
}
