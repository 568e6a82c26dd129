/*
 * Keeps each user's contacts in a SQLite table of id, seq and a JSON copy of the contact. Every
 * operation is a Callable queued on one static single-thread executor, so calls run in submission
 * order and a reopen finishes before work queued after it. run logs failures, turns them into a
 * null result and posts every result to the main looper. initDb also sets ContactManager's global
 * seq to the table's highest seq. beginChatSession does not touch the database; it polls
 * WSManager's status on the main thread.
 */
package com.talbeto.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.AppApplication;
import com.talbeto.common.manager.ContactManager;
import com.talbeto.common.servertunnel.WSManager;
import com.talbeto.common.utils.Logger;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import wendu.dsbridge.CompletionHandler;

/**
 * Per-user SQLite DB holding the contacts. All work runs on one thread; callbacks come back on the
 * main looper.
 */
public class DbHelper extends SQLiteOpenHelper {
    public static final String TAG = "DbHelper";
    private static final String TABLE = "contact";
    /**
     * The single thread serializes all database work, so helper is never replaced while a queued
     * operation is using it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Replaced by initDb; the other operations dereference helper, so initDb must be queued before
     * them.
     */
    private static volatile DbHelper helper;

    public interface OpComplete<T> {
        void complete(T value);
    }

    public interface CompleteCallback<T> {
        void onComplete(T o);
    }

    private DbHelper(Context context, String uid) {
        // One file per user, e.g. uid 7 opens contact_7.db, with schema version 1.
        super(context, "contact_" + uid + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // seq has its own column so MAX(seq) can be read without parsing data.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, seq INTEGER, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Exceptions are logged and delivered as null, so a callback cannot tell a failure from a null
     * result.
     */
    private static <T> void run(Callable<T> op, CompleteCallback<T> cb) {
        executor.execute(() -> {
            T ret = null;
            try {
                ret = op.call();
            } catch (Exception e) {
                Logger.error(TAG, "db error:" + e.getMessage());
            }
            // The lambda below needs an effectively final copy of ret.
            T value = ret;
            if (cb != null) {
                new Handler(Looper.getMainLooper()).post(() -> cb.onComplete(value));
            }
        });
    }

    /** Opens the DB of uid; ContactManager's globalSeq stays negative until it is open. */
    public static void initDb(String uid, Runnable cb) {
        // Set before queueing, so the negative value holds for the whole reopen.
        ContactManager.getInstance().setGlobalSeq(-1L);
        run(() -> {
            // Closes the previous user's database before opening the new one.
            if (helper != null) {
                helper.close();
            }
            helper = new DbHelper(AppApplication.getInstance(), uid);
            try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT MAX(seq) FROM " + TABLE, null)) {
                // MAX over an empty table is SQL NULL, which getLong reads as 0, so a new database
                // reports seq 0.
                return c.moveToFirst() ? c.getLong(0) : 0L;
            }
        }, seq -> {
            Logger.trace(TAG, "db opened, seq:" + seq);
            // A failed open delivers null, which still moves globalSeq to 0.
            ContactManager.getInstance().setGlobalSeq(seq == null ? 0L : seq);
            if (cb != null) {
                cb.run();
            }
        });
    }

    private static ContentValues values(Contact c) {
        ContentValues v = new ContentValues();
        v.put("id", c.id);
        v.put("seq", c.seq);
        // The whole contact is stored as JSON, so new Contact fields persist without a schema
        // change; getShowNick is excluded by its JSONField annotation.
        v.put("data", JSON.toJSONString(c));
        return v;
    }

    private static String[] idArg(Long id) {
        return new String[]{String.valueOf(id)};
    }

    public static void syncContacts(List<Contact> upserts, List<Long> deleteIds, CompleteCallback<Object> cb) {
        run(() -> {
            SQLiteDatabase db = helper.getWritableDatabase();
            // One transaction covers all upserts and deletes, so they apply together or not at all
            // and commit once.
            db.beginTransaction();
            try {
                for (Contact c : upserts) {
                    // CONFLICT_REPLACE turns an insert on an existing id into a replacement of
                    // that row.
                    db.insertWithOnConflict(TABLE, null, values(c), SQLiteDatabase.CONFLICT_REPLACE);
                }
                for (Long id : deleteIds) {
                    db.delete(TABLE, "id=?", idArg(id));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return null;
        }, cb);
    }

    public static void saveContact(Contact c, CompleteCallback<Object> cb) {
        run(() -> helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values(c), SQLiteDatabase.CONFLICT_REPLACE), cb);
    }

    public static void updateContact(Contact c, CompleteCallback<Object> cb) {
        // Changes only an existing row; an unknown id writes nothing, unlike saveContact.
        run(() -> helper.getWritableDatabase().update(TABLE, values(c), "id=?", idArg(c.id)), cb);
    }

    public static void deleteContact(Long id, CompleteCallback<Object> cb) {
        run(() -> helper.getWritableDatabase().delete(TABLE, "id=?", idArg(id)), cb);
    }

    /** Delivers null when the contact is not stored. */
    public static void getContactById(Long aid, CompleteCallback<Contact> cb) {
        run(() -> {
            try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT data FROM " + TABLE + " WHERE id=?", idArg(aid))) {
                // The contact is rebuilt from the JSON column only.
                return c.moveToFirst() ? JSON.parseObject(c.getString(0), Contact.class) : null;
            }
        }, cb);
    }

    /** Answers {result:true} once the socket session is signed in, {result:false} after timeoutMs. */
    public static void beginChatSession(Long timeoutMs, CompletionHandler<JSONObject> handler) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            // Polls every 200 ms; left counts down the budget. For example, 1000 ms allows the
            // first check plus five more before reporting false, and 0 checks once.
            long left = timeoutMs;

            @Override
            public void run() {
                boolean ready = WSManager.getInstance().getStatus() == 9;
                if (!ready && left > 0) {
                    left -= 200;
                    h.postDelayed(this, 200);
                    return;
                }
                JSONObject ret = new JSONObject();
                ret.put("result", ready);
                handler.complete(ret);
            }
        });
    }
}
