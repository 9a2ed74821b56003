package com.alnovo.upload;

import android.graphics.Bitmap;

import com.codec.bytes.ByteStrings;
import com.proto.model.RequestProto;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.UserInfoBuilder;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.FileHashUtils;
import com.garrofen.utils.log.Logger;

import java.io.File;
import java.io.IOException;

public class UploadRequestFactory {

    private static final String TAG = UploadRequestFactory.class.getSimpleName();

    public static RequestProto.Request buildRequest(int requestId, ByteStrings data){
        RequestProto.Request request = null;

        if(data == null) return request;

        RequestProto.RequestHeader baseData = RequestProto.RequestHeader.newBuilder()
                .setRequestId(requestId)
                .setRequesterType(RequestProto.RequesterType.RT_User)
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

    public static RequestProto.Request buildSessionRequest(int requestId, int subRequestId, ByteStrings data){
       return buildRequest(requestId,subRequestId,AccountStore.getUin(),AccountStore.getLoginKey(),data);
    }

    public static RequestProto.Request buildRequest(int requestId, int subRequestId, Long uin , String token , ByteStrings data){
        RequestProto.Request request = null;

        if(data == null) return request;

        RequestProto.RequestHeader baseData = RequestProto.RequestHeader.newBuilder()
                .setRequestId(requestId)
                .setRequesterType(RequestProto.RequesterType.RT_User)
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

    public static RequestProto.FileInfo buildFileRequest(int uin,File file,int fileWidth,int fileHeight){
        RequestProto.FileInfo data = null;

        if(file == null|| !file.exists()) return data;

        /*文件类型*/
        RequestProto.FileType fileType = RequestProto.FileType.FT_None;
        if(file.getName().endsWith("jpg") || file.getName().endsWith("jpeg")){
            fileType = RequestProto.FileType.FT_JPG;
        }else if(file.getName().endsWith("png")){
            fileType = RequestProto.FileType.FT_PNG;
        }else if(file.getName().endsWith("ipa")){
            fileType = RequestProto.FileType.FT_IPA;
        }else if(file.getName().endsWith("deb")){
            fileType = RequestProto.FileType.FT_DEB;
        }else if(file.getName().endsWith("apk")){
            fileType = RequestProto.FileType.FT_APK;
        }

        String md5 = "";
        try {
            md5 = "" + FileHashUtils.computeHash(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        data = RequestProto.FileInfo.newBuilder()
                .setUin(uin)
                .setFileType(fileType)
                .setFileSize((int)file.length())
                .setWidth(fileWidth)
                .setHeight(fileHeight)
                .setContent(ByteStrings.copyFrom(BitmapSaver.readBytes(file)))
                .setMd5(md5)
                .build();

        Logger.log(TAG,"file size:"+(int)file.length());

        return data;
    }

    public static RequestProto.FileInfo buildBitmapRequest(int uin,Bitmap bitmap){
        RequestProto.FileInfo data = null;

        if(bitmap == null) return data;

        File file = new File(xxApplication.tempDir,"tmp.png");
        BitmapSaver.saveBitmap(bitmap,file);
        data = buildFileRequest(0, file,bitmap.getWidth(),bitmap.getHeight());
        if(file.exists()) file.delete();

        return data;
    }
}
