/*
 * Turns the raw reply bytes of an upload request into an UploadMessage, or into one of four
 * exceptions chosen by which step fails.
 */
package com.alnovo.upload.request;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.ForumProto;
import com.proto.model.UploadProto;
import com.alnovo.upload.error.NetworkException;
import com.alnovo.upload.error.ResponseFormatException;
import com.alnovo.upload.error.ResponseTimeoutException;
import com.alnovo.upload.error.ServerErrorException;

/** Reads the reply to an upload request: ForumProto.Response{result, body = UploadMessage}. */
public class ResponseParser {

    public static Object parse(byte[] data) throws ResponseFormatException, ServerErrorException,
            NetworkException, ResponseTimeoutException {
        if (data == null) {
            throw new NetworkException();
        }
        ForumProto.Response response;
        try {
            response = ForumProto.Response.parseFrom(data);
            // Only result 0 has a body to parse; a bad outer or inner message both end as
            // ResponseFormatException.
            if (response.getResult() == 0) {
                return UploadProto.UploadMessage.parseFrom(response.getBody());
            }
        } catch (InvalidProtocolBufferException e) {
            throw new ResponseFormatException();
        }
        // Reached only with a nonzero result: 1002 means a timed-out session, and any other value
        // a server error.
        if (response.getResult() == 1002) {
            throw new ResponseTimeoutException();
        }
        throw new ServerErrorException();
    }
}
