/*
 * Requests an upload token for one file. It wraps the file's name, type and size, together with a
 * key, extra text, an object code and a platform flag, into an UploadMessage. The message's bytes
 * go into a request envelope with code 2001, which is posted to the storage manager path under the
 * configured base URL. ResponseParser decodes the reply; a zero code passes the TokenResponse to
 * the callback with status 1, while other codes and errors map to onFailure or onCancel.
 */
package com.alnoVo.download;

import android.os.Build;
import android.util.Log;

import com.proto.model.ForumProto;
import com.proto.model.RequestProto;
import com.proto.model.UploadProto;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.RequestCallback;
import com.alnoVo.download.http.ResultCallback;
import com.alnovo.upload.error.NetworkException;
import com.alnovo.upload.error.ResponseFormatException;
import com.alnovo.upload.error.ResponseTimeoutException;
import com.alnovo.upload.error.ServerErrorException;
import com.alnovo.upload.request.ResponseParser;
import com.alnovo.upload.UploadRequestFactory;
import com.garrofen.utils.log.Logger;

public class FileUploader {

    /**
     * The platform flag below comes from this check: 0 before Android 5.0 (API 21), 1 from then
     * on.
     */
    public static boolean isPreLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static void upload(String fileName,
                              int fileSize,
                              ForumProto.FileType fileType,
                              String fileKey,
                              String addition,
                              int object,
                              final ResultCallback callback) {

        // The id is fixed at 0, so only the name, type and size describe the file to the server.
        ForumProto.AvatarPayload local = ForumProto.AvatarPayload.newBuilder()
                .setId(0)
                .setName(fileName)
                .setFileType(fileType)
                .setSize(fileSize)
                .build();
        UploadProto.UploadParams params = UploadProto.UploadParams.newBuilder()
                .setFile(local)
                .setKey(fileKey)
                .setAddition(addition)
                .setObject(object)
                .setPlatform(isPreLollipop() ? 0x00 : 0x01)
                .build();
        UploadProto.UploadMessage message = UploadProto.UploadMessage.newBuilder()
                .setCode(0x00)
                .setType(0x01)
                .setParams(params)
                .build();
        RequestProto.Request envelope = UploadRequestFactory.buildRequest(2001, message.toByteString());

        String baseUrl = ApiEndpoints.getBaseUrl();
        String uploadUrl = baseUrl + "/user/api/qiniu/XXQiNiuStorageManager.php";

        Logger.debug("FileUplooadRequest", "url " + uploadUrl);
        HttpClient2.post(uploadUrl, envelope.toByteArray(), new RequestCallback() {
            @Override
            public void onResponse(byte[] result) {
                try {
                    UploadProto.UploadMessage uploadMessage = (UploadProto.UploadMessage) ResponseParser.parse(result);
                    // A zero code means success. Any other code is passed on unchanged as the
                    // failure code, with no data.
                    if(uploadMessage.getCode() == 0) {
                        UploadProto.TokenResponse token = uploadMessage.getToken();
                        // The token itself is never written to the log.
                        Log.i("FileUplooadRequest" ,"七牛的token: ***");
                        callback.onSuccess(1, token);
                    }else{
                        callback.onFailure(uploadMessage.getCode(),null);
                    }
                } catch (ResponseFormatException e) {
                    e.printStackTrace();
                    // The local failure codes are -257 for a malformed response, -258 for a server
                    // error and 1002 for a timeout. Network errors call onCancel instead of
                    // onFailure.
                    callback.onFailure(-257, null);
                } catch (ServerErrorException e) {
                    e.printStackTrace();
                    callback.onFailure(-258, null);
                } catch (NetworkException e) {
                    e.printStackTrace();
                    callback.onCancel();
                } catch (ResponseTimeoutException e) {
                    e.printStackTrace();
                    callback.onFailure(1002, null);
                }

            }
        });
    }

}
