/*
 * Builds a danmu message from the constructor's settings, optionally with compressed images and a
 * font-size or reply extra. It wraps the message in a SendRequest inside a DanmuPacket and posts
 * it over HTTP on whatever thread runs the task. The response is unwrapped in two layers: an outer
 * Response whose result must be 0, then an inner DanmuPacket whose result must be 0 or 1002. On
 * success the callback gets the sent message with the server id and time and the current account's
 * user info added. Otherwise the run ends in a single onFailure call.
 */
package com.alnoVo.DanMuKu.send;

import android.graphics.Bitmap;

import com.google.protobuf.InvalidProtocolBufferException;
import com.alnovo.upload.UploadRequestFactory;
import com.protocol.message.DanmuProto;
import com.protocol.forum.ForumMessage;
import com.protocol.forum.ForumMessage.NotificationInfo;
import com.proto.model.ForumProto;
import com.proto.model.ForumProto.AvatarPayload;
import com.alnoVo.DanMuKu.model.ApiResponse;
import com.alnoVo.DanMuKu.model.ChatEvent;
import com.alnoVo.DanMuKu.callback.DanmuCallback;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.View.xxApplication;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.download.http.HttpSender;
import com.garrofen.utils.BitmapProcessor;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.common.FileHashUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Describe:执行弹幕的发送任务
 */
public class DanmuSendTask implements Runnable {

    /**
     * Copied into the SendRequest as its header; all inputs are held as fields so run() needs no
     * arguments.
     */
    private ForumProto.RequestHeader requestHeader;//请求头
    private int roomId;//房间信息
    private int danmuType;//弹幕类型
    private int colorValue;//颜色值
    private int fontSize;//字体值
    private String text;//文本
    /**
     * Null means no images; an empty array goes through compressImages, returns an empty list and
     * adds nothing.
     */
    private String[] imagePaths;//图片路径
    /**
     * When non-null, its id and content are copied into the extra as the reply target.
     */
    private NotificationInfo replyInfo;
    /**
     * Gets one onSuccess or onFailure per run, called on the thread that runs the task.
     */
    private DanmuCallback callback;//回调对象

    /**
     * Stores the arguments unchanged; nothing is checked or sent until run().
     */
    public DanmuSendTask(ForumProto.RequestHeader requestHeader, int roomId, int danmuType, int colorValue, int fontSize, String text, String[] imagePaths, NotificationInfo replyInfo, DanmuCallback callback) {
        this.requestHeader = requestHeader;
        this.roomId = roomId;
        this.danmuType = danmuType;
        this.colorValue = colorValue;
        this.fontSize = fontSize;
        this.text = text;
        this.imagePaths = imagePaths;
        this.replyInfo = replyInfo;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A null text becomes an empty string because protobuf builder setters reject null.
        NotificationInfo.Builder builder = NotificationInfo.newBuilder()
                .setColor(colorValue)//弹幕颜色
                .setRoomId(roomId)
                .setType(danmuType)
                .setText(text == null ? "" : text);
        if (imagePaths != null) {
            List imageInfos = compressImages(imagePaths);//压缩图片
            // compressImages returns null as soon as one image fails, so a single bad image
            // fails the send without sending the danmu.
            if (imageInfos == null) {
                callback.onFailure(new ChatEvent(1999));
                return;
            }
            if (imageInfos != null && imageInfos.size() > 0) {
                builder.addAllImages(imageInfos);
            }
        }
        // The extra is attached only for a font size above zero or a reply; a reply with fontSize
        // 0 still writes fontSize 0 next to the reply id and content.
        if (fontSize > 0 || replyInfo != null) {
            if (replyInfo != null) {
                builder.setExtra(ForumMessage.DanmuExtra.newBuilder().setFontSize(fontSize).setReplyId(replyInfo.getId()).setReplyContent(replyInfo.getContent()));
            } else {
                builder.setExtra(ForumMessage.DanmuExtra.newBuilder().setFontSize(fontSize));
            }
        }
        // The builder is passed rather than a built message, so the same builder can be built
        // again later for the success result.
        DanmuProto.SendRequest req = DanmuProto.SendRequest.newBuilder()
                .setHeader(requestHeader).setMessage(builder).build();

        //upload
        byte[] reqBuf = UploadRequestFactory.buildRequest(0x41b,
                DanmuProto.DanmuPacket.newBuilder().setVersion(0)
                        .setType(3)
                        .setSendRequest(req)
                        .build().toByteString()).toByteArray();
        // The packet is version 0, type 3, framed with command 0x41b; postForResponse gives an
        // ApiResponse whose own event is the failure reason when the body is null.
        ApiResponse response = HttpSender.postForResponse(ApiEndpoints.danmuUrl, reqBuf);
        byte[] rspBuf = response.getBody();
        // A null body skips parsing and falls through to onFailure with the event the ApiResponse
        // already carries.
        if (rspBuf != null) {
            try {
                ForumProto.Response rsp = ForumProto.Response.parseFrom(rspBuf);
                int result = rsp.getResult();
                // Only an outer result of 0 means the body holds a DanmuPacket; any other value,
                // e.g. 7, is reported as ChatEvent(7).
                if (result == 0) {
                    DanmuProto.DanmuPacket contentRsp = DanmuProto.DanmuPacket.parseFrom(rsp.getBody());//解析内部包
                    result = contentRsp.getResult();
                    // 1002 is accepted like 0 and both lead to onSuccess; any other inner code,
                    // e.g. 5, drops to the setEvent below as ChatEvent(5).
                    if (result == 0 || result == 1002) {
                        // The sender shown in the result comes from AccountStore at response time,
                        // not from the request header.
                        ForumProto.UserInfo userInfo = ForumProto.UserInfo.newBuilder().setUid(AccountStore.getUin())
                                .setHeadImg(AccountStore.getUserInfo().getsHeadImg())
                                .setNickname(AccountStore.getUserInfo().getNickname())
                                .build();
                        // Starts from a copy of what was sent, so color, room, type, text, images
                        // and extra match the post, then adds the server-assigned id and time.
                        NotificationInfo notificationInfo = NotificationInfo.newBuilder(builder.build())
                                .setId(contentRsp.getResponse().getMessage().getId())
                                .setTime(contentRsp.getResponse().getMessage().getTime())
                                .setUser(userInfo)
                                .build();
                        callback.onSuccess(notificationInfo);//成功，返回new NotificationInfo
                        return;
                    }
                }
                response.setEvent(new ChatEvent(result));
            } catch (InvalidProtocolBufferException e) {
                // A malformed outer or inner buffer is reported with 1999, the same code used when
                // an image fails.
                response.setEvent(new ChatEvent(1999));
            }
        }
        callback.onFailure(response.getEvent());
    }

    /**
     * Decodes each path, saves it as tmp<i>.jpg in the external cache and builds an AvatarPayload
     * with index, md5, size, dimensions, bytes and path of the saved file. Names depend only on
     * the index, so each run reuses tmp0.jpg, tmp1.jpg and so on. Any exception ends the loop and
     * returns null, dropping payloads already built.
     */
    private List compressImages(String[] imagePaths) {
        List uploadInfos = new ArrayList(imagePaths.length);
        File[] outputFiles = new File[imagePaths.length];
        for (int i = 0; i < imagePaths.length; i++) {
            File file = new File(xxApplication.appContext.getExternalCacheDir(), "tmp" + i + ".jpg");
            Bitmap bitmap = null;
            try {
                bitmap = BitmapProcessor.getInstance().decodeFile(xxApplication.appContext, new File(imagePaths[i]));
                BitmapSaver.save(bitmap, file);
                outputFiles[i] = file;
                String md5 = FileHashUtils.getMd5(outputFiles[i]);//md5
                AvatarPayload payload = AvatarPayload.newBuilder().setIndex(i).setMd5(md5)//id
                        .setFileType(ForumProto.FileType.FT_JPG)
                        .setSize((int) file.length())
                        .setWidth(bitmap.getWidth())
                        .setHeight(bitmap.getHeight())
                        .setData(com.google.protobuf.ByteString.copyFrom(BitmapSaver.readBytes(file)))
                        .setFilePath(file.getAbsolutePath())
                        .setLocalPath(file.getAbsolutePath())
                        .build();//图片信息
                uploadInfos.add(payload);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Recycling in finally frees the pixels even when saving, hashing or reading
                // throws; width and height are read before this runs.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        return uploadInfos;
    }
}
