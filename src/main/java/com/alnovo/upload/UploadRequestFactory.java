/*
 * Builds the protobuf messages sent to the server: a Request envelope whose header carries the
 * request id, a user requester type, device user info and login credentials around an opaque
 * ByteString body, and an AvatarPayload that packs a file's bytes, size, dimensions, type and
 * hash. Bitmaps are first written to a temporary PNG and then go through the file path, so both
 * image sources yield the same payload shape. The envelope builders return null when the body is
 * null, and the payload builders return null on missing input, so callers must check for null
 * before sending.
 */
package com.alnovo.upload;

import android.graphics.Bitmap;

import com.google.protobuf.ByteString;
import com.proto.model.RequestProto;
import com.proto.model.ForumProto;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.UserInfoBuilder;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.common.FileHashUtils;
import com.garrofen.utils.log.Logger;

import java.io.File;
import java.io.IOException;

public class UploadRequestFactory {

    private static final String TAG = UploadRequestFactory.class.getSimpleName();

    /**
     * Envelope without a sub-request id; uin and login key are read from AccountStore at call
     * time, and the version is always 0.
     */
    public static RequestProto.Request buildRequest(int requestId, ByteString data){
        RequestProto.Request request = null;

        if(data == null) return request;

        RequestProto.RequestHeader baseData = RequestProto.RequestHeader.newBuilder()
                .setRequestId(requestId)
                .setRequesterType(ForumProto.RequestType.RT_User)
                .setUserInfo(UserInfoBuilder.getUserInfo(xxApplication.appContext))
                .setUin(AccountStore.getUin())
                .setLoginKey(AccountStore.getLoginKey())
                .build();

        request = RequestProto.Request.newBuilder().setVersion(0)
                .setHeader(baseData)
                .setData(data)
                .build();


        return request;
    }

    /**
     * Same envelope as the five-argument overload, filled with the current account's uin and login
     * key read from AccountStore when called.
     */
    public static RequestProto.Request buildSessionRequest(int requestId, int subRequestId, ByteString data){
       return buildRequest(requestId,subRequestId,AccountStore.getUin(),AccountStore.getLoginKey(),data);
    }

    /**
     * Takes uin and token from the caller instead of AccountStore, and unlike the two-argument
     * form also sets the sub-request id in the header.
     */
    public static RequestProto.Request buildRequest(int requestId, int subRequestId, Long uin , String token , ByteString data){
        RequestProto.Request request = null;

        if(data == null) return request;

        RequestProto.RequestHeader baseData = RequestProto.RequestHeader.newBuilder()
                .setRequestId(requestId)
                .setRequesterType(ForumProto.RequestType.RT_User)
                .setUserInfo(UserInfoBuilder.getUserInfo(xxApplication.appContext))
                .setUin(uin)
                .setLoginKey(token)
                .setSubRequestId(subRequestId)
                .build();

        request = RequestProto.Request.newBuilder().setVersion(0)
                .setHeader(baseData)
                .setData(data)
                .build();

        return request;
    }

    public static ForumProto.AvatarPayload buildFileRequest(int uin,File file,int fileWidth,int fileHeight){
        ForumProto.AvatarPayload data = null;

        // A null or missing file yields null rather than an empty payload.
        if(file == null|| !file.exists()) return data;

        /*文件类型*/
        ForumProto.FileType fileType = ForumProto.FileType.FT_None;
        // The type comes only from how the name ends, first match winning: photo.jpg gives FT_JPG,
        // and a name matching none of the endings keeps FT_None.
        if(file.getName().endsWith("jpg") || file.getName().endsWith("jpeg")){
            fileType = ForumProto.FileType.FT_JPG;
        }else if(file.getName().endsWith("png")){
            fileType = ForumProto.FileType.FT_PNG;
        }else if(file.getName().endsWith("ipa")){
            fileType = ForumProto.FileType.FT_IPA;
        }else if(file.getName().endsWith("deb")){
            fileType = ForumProto.FileType.FT_DEB;
        }else if(file.getName().endsWith("apk")){
            fileType = ForumProto.FileType.FT_APK;
        }

        String md5 = "";
        // If hashing throws, the stack trace is printed and the payload is still built with the
        // empty md5.
        try {
            md5 = "" + FileHashUtils.computeHash(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        data = ForumProto.AvatarPayload.newBuilder()
                .setUin(uin)
                .setFileType(fileType)
                .setFileSize((int)file.length())
                .setWidth(fileWidth)
                .setHeight(fileHeight)
                .setContent(ByteString.copyFrom(BitmapSaver.readBytes(file)))
                .setMd5(md5)
                .build();

        Logger.log(TAG,"file size:"+(int)file.length());

        return data;
    }

    public static ForumProto.AvatarPayload buildBitmapRequest(int uin,Bitmap bitmap){
        ForumProto.AvatarPayload data = null;

        if(bitmap == null) return data;

        // Every call reuses the same tmp.png in the app's temp dir and removes it once the payload
        // holds its bytes; width and height are taken from the bitmap.
        File file = new File(xxApplication.tempDir,"tmp.png");
        BitmapSaver.saveBitmap(bitmap,file);
        data = buildFileRequest(uin, file,bitmap.getWidth(),bitmap.getHeight());
        if(file.exists()) file.delete();

        return data;
    }
}
