/*
 * Holds one push message record (id, state, JSON text, time, type) and offers static helpers that
 * store and query such records through a MessageDAO from a shared DAOFactory. Each static helper
 * asks the factory for a DAO for the given Context, makes exactly one call on it, and closes it in
 * a finally block, so the DAO is released whether the call returns or throws. Results come back
 * from the DAO unchanged. Instance state is plain fields with getters and setters, and the JSON
 * payload stays an unparsed string.
 */
package com.zenrivex.android.model;

import android.content.Context;

import com.zenrivex.android.dao.DAOFactory;
import com.zenrivex.android.dao.MessageDAO;

import java.util.ArrayList;
import java.util.HashMap;

public class PushMessage {
    /**
     * Fetched once when the class loads and shared by every static helper below.
     */
    private static DAOFactory mDaoFactory = DAOFactory.getInstance();
    private String id;
    private String state;
    private String json_value;
    private long time;
    private String type;

    /**
     * PushMessage constructor
     * 
     * @param id message id
     * @param state initial state
     * @param json_value json object string
     * @param time message time
     * @param type message type
     */
    public PushMessage(String id, String state, String json_value, long time, String type) {
        this.id = id;
        this.state = state;
        this.json_value = json_value;
        this.time = time;
        this.type = type;
    }

    public static boolean delete(String id, Context context) {
        // Starts as null so the finally block closes the DAO only if getMessageDAO returned one;
        // if that call throws, there is nothing to close.
        MessageDAO dao = null;
        try {
            dao = mDaoFactory.getMessageDAO(context);

            return dao.delete(id);
        } finally {
            if (dao != null) {
                dao.close();
            }
        }
    }

    public static boolean deleteAll(Context context) {
        MessageDAO dao = null;
        try {
            dao = mDaoFactory.getMessageDAO(context);

            return dao.deleteAll();
        } finally {
            if (dao != null) {
                dao.close();
            }
        }
    }

    public static boolean create(PushMessage message, Context context) {
        MessageDAO dao = null;
        try {
            dao = mDaoFactory.getMessageDAO(context);

            return dao.save(message);
        } finally {
            if (dao != null) {
                dao.close();
            }
        }
    }

    /**
     * The state array goes to the DAO as given, and the map it returns, including a null or empty
     * one, is handed back as is.
     */
    public static HashMap<String, PushMessage> getAllMessage(Context context, String[] state) {
        MessageDAO dao = null;
        try {
            dao = mDaoFactory.getMessageDAO(context);
            return dao.findAllMessage(state);
        } finally {
            if (dao != null) {
                dao.close();
            }
        }
    }

    public static ArrayList<PushMessage> getMessageByType(String type, String state, Context context) {
        MessageDAO dao = null;
        try {
            dao = mDaoFactory.getMessageDAO(context);
            return dao.findMessagesByType(type, state);
        } finally {
            if (dao != null) {
                dao.close();
            }
        }
    }

    public static boolean markMessageState(String messageid, String newState, Context context) {
        MessageDAO dao = null;
        try {
            dao = mDaoFactory.getMessageDAO(context);
            // Changes the stored record only; a PushMessage object already in memory keeps its old
            // state until setState is called on it.
            return dao.markMessageState(messageid, newState);
        } finally {
            if (dao != null) {
                dao.close();
            }
        }
    }

    /**
     * The accessors are named JsonValue while the field is json_value; both refer to the raw JSON
     * string passed to the constructor.
     */
    public String getJsonValue() {
        return json_value;
    }

    public void setJsonValue(String json_value) {
        this.json_value = json_value;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
