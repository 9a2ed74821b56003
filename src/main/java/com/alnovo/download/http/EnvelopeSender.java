package com.alnoVo.download.http;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.ForumProto;
import com.alnovo.upload.UploadRequestFactory;

/**
 * Sends a request to the user API in the RequestProto.Request envelope (the user's login in its
 * header). The reply is ForumProto.Response{result, body}: result 0 gives onSuccess(0) with the body
 * as the parser reads it, another result onFailure with it, an unreadable reply onFailure(-1), no
 * answer onCancel. The callback runs on the request's thread.
 */
public class EnvelopeSender {

    public interface BodyParser {
        Object parse(ByteString body) throws InvalidProtocolBufferException;
    }

    public static void send(String url, final int requestId, ByteString data, final BodyParser parser,
                            final ResultCallback callback) {
        callback.onStart();
        byte[] body = UploadRequestFactory.buildRequest(requestId, data).toByteArray();
        HttpClient2.post(url, body, new RequestCallback() {
            @Override
            public void onResponse(byte[] reply) {
                if (reply == null) {
                    callback.onCancel();
                    return;
                }
                try {
                    ForumProto.Response response = ForumProto.Response.parseFrom(reply);
                    if (response.getResult() == 0) {
                        callback.onSuccess(response.getResult(), parser.parse(response.getBody()));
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
