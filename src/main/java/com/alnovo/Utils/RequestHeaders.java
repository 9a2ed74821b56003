package com.alnoVo.Utils;

import com.proto.model.ForumProto;

/** The header that names a request to the server, e.g. "REQUEST_XXDATA_LIST". */
public class RequestHeaders {

    public static ForumProto.RequestHeader create(String command) {
        return ForumProto.RequestHeader.newBuilder().setCommand(command).build();
    }

    public static ForumProto.RequestHeader build(String command) {
        return create(command);
    }
}
