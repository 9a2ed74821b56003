package com.alnoVo.Utils;

import com.proto.model.ForumProto;
import com.proto.model.GameProto;

/** A request for the mod list's entries numbered from..to, a page of 20 at most. */
public class DataRequestBuilder {

    public static GameProto.SoftListRequest build(ForumProto.RequestHeader header, ForumProto.DeviceInfo deviceInfo,
                                                  int from, int to) {
        return GameProto.SoftListRequest.newBuilder()
                .setHeader(header)
                .setDeviceInfo(deviceInfo)
                .setFrom(from)
                .setTo(to)
                .build();
    }
}
