/*
 * Keeps a local SQLite store with two tables: request_lists, which maps a request url to a saved
 * text body, and bookmarks, which holds one row per saved post with its display fields and
 * password flag. Most methods open a readable or writable handle from the helper and close it
 * before they return, so callers hold no connection between calls; getBookmarks instead hands its
 * open cursor to the caller. Writers take the row fields as arguments, while readers return a
 * cursor, a JSONObject built from the first match, a string or a match count. Rows are matched by
 * post_id text or by exact url, not by the id primary key.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoDatabase extends SQLiteOpenHelper {

    public PromoDatabase(Context context) {
        // Database file "offersdb" at schema version 1; raising this number is what makes the
        // framework call onUpgrade on an existing install.
        super(context, "offersdb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; id INTEGER PRIMARY KEY is SQLite's
        // rowid alias, so inserts that omit it get a fresh number.
        db.execSQL("CREATE TABLE request_lists" +
                "(" +
                "id INTEGER PRIMARY KEY," +
                "url TEXT," +
                "data TEXT" +
                ")");

        // post_id has TEXT affinity although insertBookmark passes an Integer, so lookups compare
        // its string form, e.g. 42 is matched as "42".
        db.execSQL("CREATE TABLE bookmarks" +
                "(" +
                "id INTEGER PRIMARY KEY," +
                "post_id TEXT," +
                "name TEXT," +
                "category TEXT," +
                "description TEXT," +
                "image TEXT," +
                "url TEXT," +
                "timestamp TEXT," +
                "author TEXT," +
                "is_protected INTEGER," +
                "post_password TEXT" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops both tables with their rows and rebuilds the empty schema, so
        // cached requests and bookmarks do not survive an upgrade.
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS request_lists");
            db.execSQL("DROP TABLE IF EXISTS bookmarks");
            onCreate(db);
        }
    }

    public Cursor getBookmarks() {
        new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // timestamp is TEXT, so newest-first is string order; the database is left open here and
        // the caller owns the returned cursor.
        Cursor cursor = db.rawQuery("SELECT * FROM bookmarks ORDER BY timestamp DESC", null);

        return cursor;
    }

    /**
     * Appends a row without checking for an existing post_id, so two calls for one post store two
     * rows; countBookmarks reports how many exist.
     */
    public void insertBookmark (Integer post_id, String name, String category, String image, String content, String url, String timestamp,String author,Integer is_protected,String post_password) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("post_id", post_id);
        contentValues.put("name", name);
        contentValues.put("category", category);
        contentValues.put("image", image);
        contentValues.put("url", url);
        contentValues.put("timestamp", timestamp);
        contentValues.put("author", author);
        contentValues.put("description", content);
        contentValues.put("is_protected", is_protected);
        contentValues.put("post_password", post_password);
        // insert returns -1 on failure instead of throwing, and that result is not used.
        database.insert("bookmarks", null, contentValues);
        database.close();
    }

    public void insertRequest (String url, String data) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("url", url);
        contentValues.put("data", data);
        database.insert("request_lists", null, contentValues);
        database.close();
    }

    /**
     * Rewrites every bookmarks row whose post_id equals String.valueOf(post_id), replacing each
     * column set above; with no matching row nothing changes and nothing is inserted.
     */
    public void updateRequest (Integer post_id, String name, String category, String image, String content, String url,String timestamp,String author,Integer is_protected,String post_password) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("post_id", post_id);
        contentValues.put("name", name);
        contentValues.put("category", category);
        contentValues.put("description", content);
        contentValues.put("image", image);
        contentValues.put("url", url);
        contentValues.put("timestamp", timestamp);
        contentValues.put("author", author);
        contentValues.put("is_protected", is_protected);
        contentValues.put("post_password", post_password);

        database.update("bookmarks", contentValues, "post_id = ?", new String[]{String.valueOf(post_id)});
        database.close();
    }

    /**
     * Removes all rows with this post_id text, duplicates included; an id with no row deletes
     * nothing.
     */
    public void deleteBookmark (String post_id) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("bookmarks", "post_id = ?", new String[]{post_id});
        database.close();
    }

    /**
     * Replaces only the data column of rows with this exact url; with no such row nothing happens,
     * so a new url needs insertRequest, and countRequests can tell which case applies.
     */
    public void updateRequestData(String url, String data) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("data", data);
        database.update("request_lists", contentValues, "url = ?", new String[]{url});
        database.close();
    }

    /**
     * Keys differ from column names: "id" carries post_id from index 1, and timestamp and
     * post_password come out as "timeStamp" and "password". Returns null when no row matches or a
     * put fails.
     */
    public JSONObject getBookmark(String post_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("bookmarks",
                new String[]{"id", "post_id", "name", "category", "description", "image", "url", "timestamp","author","is_protected","post_password"},
                "post_id=?",
                new String[]{post_id},
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            // moveToFirst must precede any getX call; with zero rows it fails and the getCount
            // check guards the read.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("id", cursor.getInt(1));
                    object.put("name", cursor.getString(2));
                    object.put("category", cursor.getString(3));
                    object.put("description", cursor.getString(4));
                    object.put("image", cursor.getString(5));
                    object.put("url", cursor.getString(6));
                    object.put("timeStamp", cursor.getString(7));
                    object.put("author", cursor.getString(8));
                    // Only a stored 1 gives true; any other value gives false.
                    object.put("is_protected", cursor.getInt(9) == 1);
                    object.put("password", cursor.getString(10));
                    cursor.close();
                    db.close();
                    return object;
                } catch (JSONException e) {
                    return null;
                }
            }
            cursor.close();
        }
        db.close();

        return null;
    }

    /**
     * Only the row count is used, e.g. 0 when the post is not saved and 2 if insertBookmark ran
     * twice for it.
     */
    public int countBookmarks(String post_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("bookmarks",
                new String[]{"id", "name"},
                "post_id=?",
                new String[]{post_id},
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }

        int count = cursor.getCount();
        cursor.close();
        db.close();

        return count;
    }

    /**
     * Returns an empty string when no row matches, so a missing entry looks the same as one saved
     * as empty text.
     */
    public String getRequestData(String url) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("request_lists",
                new String[]{"id", "url", "data"},
                "url=?",
                new String[]{url},
                null,
                null,
                null,
                null
        );

        String data = "";

        if (cursor != null) {
            cursor.moveToFirst();
            Log.d("sbs", "GCC" + cursor.getColumnCount());
            if (cursor.getCount() > 0) {
                Log.d("sbs", "GCC" + cursor.getString(1));
                Log.d("sbs", "GCC" + cursor.getString(2));
                // Index 2 is data because the projection lists id, url, data in that order.
                data = cursor.getString(2);
            }
            cursor.close();
        }

        db.close();
        return data;
    }

    /**
     * insertRequest does not deduplicate, so this count can exceed 1 for one url.
     */
    public int countRequests(String url) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("request_lists",
                new String[]{"id", "url"},
                "url=?",
                new String[]{url},
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }

        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }
}
