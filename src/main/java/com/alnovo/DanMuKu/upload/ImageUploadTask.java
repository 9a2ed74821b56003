/*
 * Compresses a list of local images, uploads them together in one request and reports each image's
 * server result keyed by its original path. Each path becomes an UploadEntry whose payload uses
 * the compressed file's md5 as its file key, and keyRefs maps that key back to the entry so server
 * results can be attached to it. The request is an UploadMessage of version 0, type 1, flag 0,
 * framed with command 0x648. onComplete is called once per run on the running thread, with an
 * empty map when the post returns nothing, a result check fails or parsing fails.
 */
package com.alnoVo.DanMuKu.upload;

import android.graphics.Bitmap;

import com.google.protobuf.InvalidProtocolBufferException;
import com.alnovo.upload.UploadRequestFactory;
import com.proto.model.ForumProto;
import com.proto.model.ForumProto.AvatarPayload;
import com.proto.model.UploadProto;
import com.alnoVo.View.xxApplication;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.download.http.HttpSender;
import com.garrofen.utils.BitmapProcessor;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.common.FileHashUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 执行图片上传
 * 1. 压缩图片
 * 2. 上传图片
 * 3. 返回上传结果
 */
public class ImageUploadTask implements Runnable {

    /**
     * Raw list of String paths; run() casts it to List<String> when iterating.
     */
    private List imagePaths;//路径
    private UploadCallback callback;

    public ImageUploadTask(List imagePaths, UploadCallback callback) {
        this.imagePaths = imagePaths;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Sized for the case where every image compresses; failed ones are just not added.
        List uploadInfos = new ArrayList(imagePaths.size());
        // Server results are matched back by file key (the compressed file's md5), so two payloads
        // of the same picture keep only the last entry.
        Map keyRefs = new HashMap();//key:服务器上传的信息标识,val:uploadEntry保存的服务器返回的url,方便UI显示
        for (String imagePath : (List<String>) imagePaths) {
            UploadEntry uploadEntry = compressImage(imagePath);
            // Failed compressions are skipped, so the upload may hold fewer files than paths, or
            // none; the request is posted either way.
            if (uploadEntry != null) {//添加到上传列表
                keyRefs.put(uploadEntry.uploadInfo.getFileKey(), uploadEntry);
                uploadInfos.add(uploadEntry.uploadInfo);
            }
        }

        //上传图片
        byte[] reqBuf = UploadRequestFactory.buildRequest(0x648, UploadProto.UploadMessage.newBuilder().setVersion(0).setType(1).setFlag(0).setBody(UploadProto.UploadBody.newBuilder().addAllFiles(uploadInfos)).build().toByteString()).toByteArray();
        // A null return leaves retList empty, and the callback still runs.
        byte[] rspBuf = HttpSender.post(ApiEndpoints.uploadUrl, reqBuf);//上传图片
        // Keyed by sourcePath, so the caller finds results by the paths it passed in; repeated
        // paths collapse to one entry.
        Map retList = new HashMap();//结果集
        if (rspBuf != null) {
            try {
                ForumProto.Response rsp = ForumProto.Response.parseFrom(rspBuf);
                if (rsp.getResult() == 0) {//请求成功
                    UploadProto.UploadMessage tarm = UploadProto.UploadMessage.parseFrom(rsp.getBody());//解析内部包
                    if (tarm.getResult() == 0) {
                        for (UploadProto.UploadResult uploadRsp : (List<UploadProto.UploadResult>) tarm.getBody().getResultsList()) {//处理上传信息
                            // Each server result is matched by the file key it echoes back, which
                            // compressImage set to the md5.
                            UploadEntry uploadEntry = (UploadEntry) keyRefs.get(uploadRsp.getFileKey());
                            // The entry is changed in place, so the object in retList is the same
                            // one held in keyRefs.
                            uploadEntry.serverInfo = uploadRsp;
                            retList.put(uploadEntry.sourcePath, uploadEntry);
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        callback.onComplete(retList);
    }

    /**
     * 压缩图片
     */
    private UploadEntry compressImage(String imagePath) {
        // Returns null when decoding or saving fails, and the caller then skips that image.
        Bitmap bitmap = null;
        int width;
        int height;
        File file = new File(xxApplication.appContext.getExternalCacheDir(),
                System.currentTimeMillis() + ".jpg");
        try {
            bitmap = BitmapProcessor.getInstance().decodeFile(
                    xxApplication.appContext, new File(imagePath));
            if (!BitmapSaver.save(bitmap, file)) {
                return null;
            }
            // Dimensions are read before finally recycles the bitmap, since a recycled bitmap can
            // no longer be used.
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        // The md5 of the compressed file serves both as the payload's md5 and as its file key.
        String md5 = FileHashUtils.getMd5(file);//md5
        // Index is always 0 here, so results are matched by file key rather than by index.
        AvatarPayload payload = AvatarPayload.newBuilder().setIndex(0)//图片唯一编号
                .setMd5(md5)//md5
                .setFileType(ForumProto.FileType.FT_JPG)//格式
                .setSize((int) file.length())//文件大小
                .setWidth(width)//宽度
                .setHeight(height)//高度
                .setFileKey(md5)
                .setData(com.google.protobuf.ByteString.copyFrom(BitmapSaver.readBytes(file)))
                .build();

        return new UploadEntry(imagePath, file.getPath(), payload);
    }

    /**
     * Ties one image's source path, compressed path and upload payload together; serverInfo stays
     * null until run() matches a server result to this entry.
     */
    public static class UploadEntry {
        String sourcePath;//压缩前路径
        String filePath;//压缩路径
        AvatarPayload uploadInfo;//图片上传信息
        UploadProto.UploadResult serverInfo;//服务器返回的上传信息

        UploadEntry(String sourcePath, String filePath, AvatarPayload uploadInfo) {
            this.sourcePath = sourcePath;
            this.filePath = filePath;
            this.uploadInfo = uploadInfo;
        }

        public UploadProto.UploadResult getServerInfo() {
            return serverInfo;
        }

        /**
         * Width and height come from the decoded bitmap as recorded in the payload.
         */
        public int getWidth() {
            return uploadInfo.getWidth();
        }

        public int getHeight() {
            return uploadInfo.getHeight();
        }
    }

    public interface UploadCallback {
        /**
         * 上传完成后,返回服务器处理结果,key:图片本地路径
         */
        void onComplete(Map result);
    }
}
