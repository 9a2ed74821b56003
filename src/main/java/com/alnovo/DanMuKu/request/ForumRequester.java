package com.alnoVo.DanMuKu.request;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.ForumProto;
import com.protocol.forum.ForumMessage;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.RequestCallback;
import com.alnoVo.download.http.ResultCallback;
import com.alnovo.upload.UploadRequestFactory;

/**
 * The forum's requests to the user API, each in the RequestProto.Request envelope. The reply is
 * ForumProto.Response{result, body}: result 0 gives onSuccess with the parsed body, another result
 * onFailure with it, no answer onCancel. The callback runs on the request's thread.
 */
public class ForumRequester {

    /** A game's forum group by the game's package and name: ForumMessage.SpeedInfo. */
    public static final int REQUEST_SPEED_INFO = 1201;

    private static final String PATH = "/bbs/api/XXBBSManager.php";

    public static void fetchSpeedInfo(String packageName, String gameName, final ResultCallback callback) {
        ForumMessage.SpeedInfo query = ForumMessage.SpeedInfo.newBuilder()
                .setPackageName(packageName == null ? "" : packageName)
                .setGameName(gameName == null ? "" : gameName).build();
        send(REQUEST_SPEED_INFO, query.toByteString(), new BodyParser() {
            @Override
            public Object parse(ByteString body) throws InvalidProtocolBufferException {
                return ForumMessage.SpeedInfo.parseFrom(body);
            }
        }, callback);
    }

    interface BodyParser {
        Object parse(ByteString body) throws InvalidProtocolBufferException;
    }

    private static void send(final int requestId, ByteString data, final BodyParser parser, final ResultCallback callback) {
        callback.onStart();
        byte[] body = UploadRequestFactory.buildRequest(requestId, data).toByteArray();
        HttpClient2.post(ApiEndpoints.getBaseUrl() + PATH, body, new RequestCallback() {
            @Override
            public void onResponse(byte[] reply) {
                if (reply == null) {
                    callback.onCancel();
                    return;
                }
                try {
                    ForumProto.Response response = ForumProto.Response.parseFrom(reply);
                    if (response.getResult() == 0) {
                        callback.onSuccess(requestId, parser.parse(response.getBody()));
                    } else {
                        callback.onFailure(response.getResult(), null);
                    }
                } catch (InvalidProtocolBufferException e) {
                    callback.onFailure(-1, e);
                }
            }
        });
    }
}
