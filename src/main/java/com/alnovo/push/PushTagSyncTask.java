/*
 * Builds a push tag request from the user id, the push user id, channel and device ids when
 * present, and every installed app. It wraps the request in a push message inside an upload
 * request and posts it synchronously on the calling thread. When both the outer and inner results
 * are 0, it stores the returned tags as a comma-joined string with the next fetch time and passes
 * the tag names to the callback. Any other outcome passes the HTTP response's result to the
 * callback instead.
 */
package com.alnoVo.push;

import android.text.TextUtils;

import com.alnovo.upload.UploadRequestFactory;
import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.ForumProto;
import com.proto.model.PluginProto;
import com.proto.msg.push.PushMessage;
import com.proto.msg.push.Tag;
import com.proto.msg.push.TagRequest;
import com.proto.msg.push.TagResponse;
import com.alnoVo.DanMuKu.callback.DanmuCallback;
import com.alnoVo.DanMuKu.model.ApiResponse;
import com.alnoVo.Model.AppInfo;
import com.alnoVo.View.xxApplication;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.download.http.HttpSender;
import com.alnoVo.pkgstate.InstalledAppStore;
import com.garrofen.utils.NetworkUtils;
import com.garrofen.utils.prefs.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：同步百度推送标签
 *
 */
public class PushTagSyncTask implements Runnable {
    private DanmuCallback callback;
    private long userId;
    private String pushUserId;
    private String channelId;

    public PushTagSyncTask(long userId,String pushUserId,String channel_id, DanmuCallback callback) {
        this.userId = userId;
        this.pushUserId = pushUserId;
        this.channelId = channel_id;
        this.callback = callback;
    }

    @Override
    public void run() {
        TagRequest.Builder buidler = TagRequest.newBuilder();
        buidler.setUserId(this.userId);
        // Null or empty strings are left unset, so those fields are omitted from the message.
        if(!TextUtils.isEmpty(this.pushUserId)) {
            buidler.setPushUserId(this.pushUserId);
        }
        if(!TextUtils.isEmpty(this.channelId)) {
            buidler.setChannelId(this.channelId);
        }
        String deviceId = NetworkUtils.getDeviceId();
        if(!TextUtils.isEmpty(deviceId)) {
            buidler.setDeviceId(deviceId);
        }
        List<PluginProto.PluginPackageItem> iList = buildPackageList();
        buidler.addAllPackages(iList);

        byte[] bytes = UploadRequestFactory.buildRequest(1618, PushMessage.newBuilder()
                .setResult(0)
                .setCommand(1)
                .setSequence(0)
                .setTagRequest(buidler)
                .build()
                .toByteString()
        ).toByteArray();

        // Blocks until the server answers, so run() needs a worker thread.
        ApiResponse response =  HttpSender.postSync(ApiEndpoints.PUSH_TAG_URL, bytes);
        byte[] requestData = response.getBody();
        if(null != requestData) {
            try {
                ForumProto.Response responseProto = ForumProto.Response.parseFrom(requestData);
                // Tags are read only when the outer response and the inner push message both
                // report result 0.
                if (responseProto.getResult() == 0) {
                    PushMessage pushResponseProto = PushMessage.parseFrom(responseProto.getData());
                    if (pushResponseProto.getResult() == 0) {
                        TagResponse tagResp = pushResponseProto.getTagResponse();
                        List<Tag> tagPbList = tagResp.getTagList();
                        List<String> tagLists = new ArrayList<>(tagPbList.size());
                        StringBuilder tagSb = new StringBuilder();
                        for(Tag tag : tagPbList) {
                            tagLists.add(tag.getName());
                            tagSb.append(tag.getName()).append(",");
                        }
                        // Drops the trailing comma; for example, tags a and b give "a,b", and no
                        // tags give an empty string.
                        if(tagSb.length() > 0){
                            tagSb.deleteCharAt(tagSb.length() - 1);
                        }

                        int duration = tagResp.getInterval();
                        // Stored in seconds since the epoch and cast to int; a current time of T
                        // seconds with an interval of 600 stores T + 600.
                        SharedPrefs.put("BAIDU_PUSH_TAG_NEXT_GET_TIME", (int) (System.currentTimeMillis() / 1000L + duration));
                        SharedPrefs.put("BAIDU_PUSH_TAGS", tagSb.toString());
                        this.callback.onResult(tagLists);
                        return;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null body, a parse failure or a non-zero result, so the callback gets a
        // different value type than on success.
        this.callback.onResult(response.getResult());
    }

    /**
     * Loads the installed app store when it is empty and copies its list before looping. Every app
     * is reported as a normal app with state 0, with no seen-before check.
     */
    private List<PluginProto.PluginPackageItem> buildPackageList() {
        InstalledAppStore mInstalledAppStore = xxApplication.appContext.getInstalledAppStore();
        List<AppInfo> installedAppInfoList;
        if (mInstalledAppStore.getApps().isEmpty()) {
            mInstalledAppStore.load();
        }

        installedAppInfoList = new ArrayList<>(mInstalledAppStore.getApps());
        List<PluginProto.PluginPackageItem> pluginPkgItemList = new ArrayList<>();
        for (AppInfo appInfo : installedAppInfoList) {
            PluginProto.NativePackage nativePkg = PluginProto.NativePackage.newBuilder().setName(appInfo.getAppName())
                    .setVersion(appInfo.getVersionName())
                    .setPackageName(appInfo.getPackageName())
                    .build();

            PluginProto.PluginPackageItem pluingPkgItem = PluginProto.PluginPackageItem.newBuilder()
                    .setState(0)
                    .setType(PluginProto.SoftwareType.SWT_NormalApp)
                    .setNativePackage(nativePkg)
                    .build();

            pluginPkgItemList.add(pluingPkgItem);
        }
        return pluginPkgItemList;
    }
}
