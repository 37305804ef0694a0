/*
 * Checks the message store directly through the MessageDAO from DAOFactory, and the MessagesLoader
 * that turns stored rows into type-specific message objects. The first test saves four messages
 * with distinct times and walks through find, mark, delete and delete-all. The second test stores
 * one message per type with PushMessage.create via the store helper, and loads each back with
 * loader and load. It checks each result's class, the kept state, a type with no class, and a
 * malformed row.
 */
package com.zenrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.zenrivex.android.dao.DAOFactory;
import com.zenrivex.android.dao.MessageDAO;
import com.zenrivex.android.loader.MessagesLoader;
import com.zenrivex.android.model.CommentMessage;
import com.zenrivex.android.model.NewCircleTweetMessage;
import com.zenrivex.android.model.NewTweetMessage;
import com.zenrivex.android.model.PushMessage;
import com.zenrivex.android.model.SystemMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The rules the message center and push rest on: the message store (MessageDAO) and the loader's dispatch of
 * each stored type to its message class.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDAOTest {

    /**
     * Robolectric's application, which backs both the DAO and the loader.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storeFindsByTypeAndStateNewestFirstMarksAndDeletes() {
        MessageDAO dao = DAOFactory.getInstance().getMessageDAO(context);
        assertTrue(dao.save(new PushMessage("m1", "sent", "{\"text\":\"a\"}", 100, "comment")));
        dao.save(new PushMessage("m2", "read", "{}", 300, "comment"));
        dao.save(new PushMessage("m3", "sent", "{}", 200, "comment"));
        dao.save(new PushMessage("m4", "sent", "{}", 400, "system"));
        // Order is by time, descending: m2 at 300, m3 at 200, m1 at 100. With a null state no
        // state filter applies, and m4 is left out by its type.
        assertEquals(Arrays.asList("m2", "m3", "m1"), ids(dao.findMessagesByType("comment", null)));
        assertEquals(Arrays.asList("m3", "m1"), ids(dao.findMessagesByType("comment", "sent")));
        // Index 1 of the sent comments is m1, the older one, whose fields must round-trip
        // unchanged, with its time as a long.
        PushMessage m1 = dao.findMessagesByType("comment", "sent").get(1);
        assertEquals(Arrays.asList("sent", "{\"text\":\"a\"}", 100L, "comment"),
                Arrays.asList(m1.getState(), m1.getJsonValue(), m1.getTime(), m1.getType()));

        assertTrue(dao.markMessageState("m3", "read"));
        // After m3 is marked read, the read filter returns m2 (time 300) before m3 (time 200).
        assertEquals(Arrays.asList("m2", "m3"), ids(dao.findMessagesByType("comment", "read")));
        assertTrue(dao.delete("m2"));
        assertEquals(Arrays.asList("m3", "m1"), ids(dao.findMessagesByType("comment", null)));
        assertTrue(dao.deleteAll());
        assertTrue(dao.findAllMessage(null).isEmpty());
        // a message without a value breaks the table's NOT NULL rule: the insert fails
        assertFalse(dao.save(new PushMessage("m5", "new", null, 500, "system")));
        dao.close();
    }

    @Test
    public void loaderGivesEachStoredTypeItsClassWithTheStoredState() {
        store("circle_tweet_new", "\"tweet\":{\"id\":\"j2\"}");
        store("tweet_new", "\"tweet\":{\"id\":\"j5\"}");
        store("comment", "\"comment\":{\"content\":\"hi\"}");
        store("system", "\"text\":\"hello\"");
        store("upm", "\"text\":\"psst\"");

        NewCircleTweetMessage circle = (NewCircleTweetMessage) load("circle_tweet_new");
        assertEquals("j2", circle.getTweet().getId());
        NewTweetMessage tweet = (NewTweetMessage) load("tweet_new");
        assertEquals(NewTweetMessage.class, tweet.getClass());
        assertEquals("j5", tweet.getTweet().getId());
        assertEquals("hi", ((CommentMessage) load("comment")).getComment().getContent());
        assertEquals("hello", ((SystemMessage) load("system")).getText());
        // A type with no message class yields an empty list even though a row of that type is
        // stored.
        assertTrue(loader("upm").loadInBackground().isEmpty());

        // a load failed by a malformed row; once it is gone, the next delivery toasts no failure
        PushMessage.create(new PushMessage("bad", "read", "{", 1, "system"), context);
        MessagesLoader system = loader("system");
        assertNull(system.loadInBackground());
        PushMessage.delete("bad", context);
        // Delivering a good result after the failed load must show no failure toast.
        system.deliverResult(system.loadInBackground());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Stores a message whose JSON says "new" under the stored state "read". */
    private void store(String type, String payload) {
        // The JSON states "new" while the row is stored as "read", so load can show that the
        // stored column, not the payload, sets the state.
        String json = "{\"id\":\"" + type + "\",\"state\":\"new\",\"time\":1,\"type\":\"" + type + "\"," + payload + "}";
        PushMessage.create(new PushMessage(type, "read", json, 1, type), context);
    }

    private MessagesLoader loader(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("msg_type", type);
        // The loader takes the type to load from the msg_type key of its bundle.
        return new MessagesLoader(context, bundle);
    }

    private Object load(String type) {
        ArrayList<Object> msgs = loader(type).loadInBackground();
        // Each type is stored once, so exactly one object must come back, still in the stored
        // state read.
        assertEquals(1, msgs.size());
        assertEquals("read", ((PushMessage) msgs.get(0)).getState());
        return msgs.get(0);
    }

    private static List<String> ids(List<PushMessage> msgs) {
        return msgs.stream().map(PushMessage::getId).collect(Collectors.toList());
    }
}
