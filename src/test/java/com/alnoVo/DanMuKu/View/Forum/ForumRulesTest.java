package com.alnoVo.DanMuKu.View.Forum;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.proto.model.ForumProto;
import com.protocol.forum.ForumMessage;
import com.xmodlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The forum's rules that need no phone. */
@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest {

    /** The rows PostHeaderView makes of the body: the texts, and "picture" for each picture. */
    private static List<String> rows(String content, int pictures) {
        ForumMessage.MessageInfo.Builder post = ForumMessage.MessageInfo.newBuilder().setTitle("Shots").setContent(content)
                .setAuthor(ForumProto.PostInfo.newBuilder().setUin(4242).setName("Ann"))
                .setForum(ForumMessage.ForumRef.newBuilder().setId(1).setForumId(1));
        for (int i = 0; i < pictures; i++) {
            post.addImages(ForumProto.AvatarPayload.newBuilder().setUrl("http://a/" + i + ".jpg").setWidth(200).setHeight(100));
        }
        ViewGroup body = new PostHeaderView(RuntimeEnvironment.getApplication(), post.build(), null).findViewById(R.id.se);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < body.getChildCount(); i++) {
            View row = body.getChildAt(i);
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : "picture");
        }
        return rows;
    }

    @Test
    public void bodySplitsAtImageTagsTheKthTagShowingTheKthPicture() {
        // A line break before a tag goes with it; a tag without a picture stays text.
        assertEquals(List.of("Look:", "picture", "\nthen", "picture", "end <image3>"),
                rows("Look:\n<image1>\nthen<image2>end <image3>", 2));
        // Tags take the pictures in their order, whatever their numbers; a tag first gives an empty text row.
        assertEquals(List.of("", "picture", "", "picture"), rows("<image7><image2>", 2));
        assertEquals(List.of("No pictures <image1>"), rows("No pictures <image1>", 0));
    }

    @Test
    public void aPostRowCountsInMillionsFromAMillionOn() {
        ForumPostAdapter list = new ForumPostAdapter(RuntimeEnvironment.getApplication(), null);
        list.mergePosts(List.of(ForumMessage.MessageInfo.newBuilder().setTitle("Shots").setReplyCount(12345).setLikeCount(2500000).build()));
        View row = list.getView(0, null, null);
        assertEquals("12345", ((TextView) row.findViewById(R.id.jh)).getText().toString());
        assertEquals("2Million", ((TextView) row.findViewById(R.id.h0)).getText().toString());
    }
}
