/*
 * Robolectric tests that build ChatProto messages and check what ChatMessage.fromProtoMessage
 * keeps from them: a numeric kind per message type, the type's payload, the author, the time and
 * the preview text. A further check confirms that toProtoMessage rebuilds a text message.
 */
package com.alnoVo.DanMuKu.ChatModel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.im.proto.ChatProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

    /**
     * Every test message shares these author fields; the timestamp is in seconds, and the text
     * test expects it back as 1700000000000 milliseconds.
     */
    private static ChatProto.Message.Builder from(long uin) {
        return ChatProto.Message.newBuilder().setTargetId(uin).setNickName("Ann").setHeadUrl("http://h/1.png").setTimestamp(1700000000);
    }

    @Test
    public void eachMessageTypeMapsToItsKindAndPreview() {
        Context context = RuntimeEnvironment.getApplication();
        ChatMessage picture = ChatMessage.fromProtoMessage(from(7).setType(ChatProto.MessageType.CXMGMessage_Type_PICTURE)
                .setPicture(ChatProto.PictureMessage.newBuilder().setContent("http://p/1.jpg").setWidth(320).setHeight(200)).build());
        // The kinds expected across both tests are text 1, voice 2, picture 3 and sticker 4.
        assertEquals(3, picture.getType());
        assertEquals("http://p/1.jpg", picture.getMessage());
        assertEquals(320, picture.getImageWidth());
        assertEquals(200, picture.getImageHeight());
        assertEquals("[Picture]", picture.getPreviewText(context).toString());

        ChatMessage sticker = ChatMessage.fromProtoMessage(from(7).setType(ChatProto.MessageType.CXMGMessage_Type_EXPRESS)
                .setExpress(ChatProto.ExpressMessage.newBuilder().setExpressionId(5)).build());
        assertEquals(4, sticker.getType());
        assertEquals(5, sticker.getExpressionId());
        assertEquals("[Sticker]", sticker.getPreviewText(context).toString());

        ChatMessage voice = ChatMessage.fromProtoMessage(from(7).setType(ChatProto.MessageType.CXMGMessage_Type_VOICE)
                .setVoice(ChatProto.VoiceMessage.newBuilder().setData(ByteString.copyFrom(new byte[]{1, 2}))).build());
        assertEquals(2, voice.getType());
        // Voice keeps its raw bytes as extra and is expected not to be displayable.
        assertArrayEquals(new byte[]{1, 2}, voice.getExtra());
        assertFalse(voice.isDisplayable());
    }

    @Test
    public void textKeepsItsAuthorAndSurvivesTheRoundTrip() {
        ChatMessage text = ChatMessage.fromProtoMessage(from(42).setType(ChatProto.MessageType.CXMGMessage_Type_TEXT)
                .setText(ChatProto.TextMessage.newBuilder().setContent("hi there")).build());
        assertEquals(1, text.getType());
        // The author's uin comes from targetId, which from sets to 42 here.
        assertEquals(42, text.getUserInfo().getUin());
        assertEquals("Ann", text.getUserInfo().getNickname());
        assertEquals("http://h/1.png", text.getUserInfo().getHeadUrl());
        assertEquals(1700000000000L, text.getTimestampMillis());

        // Converting back must keep the type, the content and the target id, so the mapping loses
        // none of them for text.
        ChatProto.Message again = text.toProtoMessage().build();
        assertEquals(ChatProto.MessageType.CXMGMessage_Type_TEXT, again.getType());
        assertEquals("hi there", again.getText().getContent());
        assertEquals(42, again.getTargetId());
    }
}
