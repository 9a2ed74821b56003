package com.alnoVo.DanMuKu.request;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.protocol.forum.ForumMessage;
import com.alnoVo.config.ApiEndpoints;
import com.alnoVo.download.http.EnvelopeSender;
import com.alnoVo.download.http.ResultCallback;

/** The forum's requests to the user API (see EnvelopeSender for the envelope and the callback). */
public class ForumRequester {

    /** A game's forum group by the game's package and name: ForumMessage.SpeedInfo. */
    public static final int REQUEST_SPEED_INFO = 1201;

    private static final String PATH = "/bbs/api/XXBBSManager.php";

    public static void fetchSpeedInfo(String packageName, String gameName, final ResultCallback callback) {
        ForumMessage.SpeedInfo query = ForumMessage.SpeedInfo.newBuilder()
                .setPackageName(packageName == null ? "" : packageName)
                .setGameName(gameName == null ? "" : gameName).build();
        EnvelopeSender.send(ApiEndpoints.getBaseUrl() + PATH, REQUEST_SPEED_INFO, query.toByteString(),
                new EnvelopeSender.BodyParser() {
                    @Override
                    public Object parse(ByteString body) throws InvalidProtocolBufferException {
                        return ForumMessage.SpeedInfo.parseFrom(body);
                    }
                }, callback);
    }
}
