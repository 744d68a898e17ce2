/*
 * Buffers GPS points in a local SQLite table and keeps the session JSON in shared preferences,
 * encrypted with AES-GCM under an Android Keystore key. Points enter through add, which keeps one
 * row per owner, trip and 5-second bucket and then prunes. batch reads one driver's 100 oldest
 * points, and ack deletes exactly those rows once the server reply passes GpsPolicy.acknowledged.
 * Pruning removes points older than GpsPolicy.TTL and any beyond the newest GpsPolicy.LIMIT,
 * adding the count to a persisted dropped counter.
 */
package ru.torvinix.driver;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class GpsStore extends SQLiteOpenHelper {
    static final Object LOCK = new Object();
    private final Context context;

    /**
     * ids and items hold matching rows in the same order. ack deletes by ids, so it must receive
     * the batch whose items were sent.
     */
    static final class Batch {
        final ArrayList<Long> ids = new ArrayList<>();
        final JSONArray items = new JSONArray();
    }

    GpsStore(Context context) {
        super(context, "driver-gps.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The UNIQUE constraint allows one point per owner, trip and 5-second bucket, and add
        // relies on it to discard repeats.
        database.execSQL("CREATE TABLE points (id INTEGER PRIMARY KEY, owner TEXT NOT NULL, trip TEXT NOT NULL, measured INTEGER NOT NULL, bucket INTEGER NOT NULL, body TEXT NOT NULL, UNIQUE(owner,trip,bucket))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The schema version is 1, so any version bump throws here until migration code is
        // written.
        throw new IllegalStateException("Explicit GPS migration required");
    }

    private SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Creates the AES key on first use. Later calls load it by alias from the keystore.
        if (!keys.containsAlias("driver-gps-session")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("driver-gps-session", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keys.getKey("driver-gps-session", null);
    }

    JSONObject session() throws Exception {
        String raw = context.getSharedPreferences("driver-gps", Context.MODE_PRIVATE).getString("session", null);
        // Returns null when no session is stored, rather than an error.
        if (raw == null) return null;
        JSONObject enc = new JSONObject(raw);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // GCM checks a 128-bit tag, so altered ciphertext, or data sealed under another key,
        // throws in doFinal.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(enc.getString("iv"), Base64.NO_WRAP)));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(enc.getString("body"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    void session(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks one. It is stored beside the ciphertext for
        // session() to read back.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        JSONObject enc = new JSONObject().put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("body", Base64.encodeToString(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        // commit writes synchronously and reports failure, which is turned into an exception here.
        if (!context.getSharedPreferences("driver-gps", Context.MODE_PRIVATE).edit().putString("session", enc.toString()).commit()) {
            throw new IllegalStateException("Session write failed");
        }
    }

    void clear() {
        // Clears every key in this preferences file, including the dropped counter, and only then
        // deletes all points.
        if (!context.getSharedPreferences("driver-gps", Context.MODE_PRIVATE).edit().clear().commit()) {
            throw new IllegalStateException("Session clear failed");
        }
        getWritableDatabase().delete("points", null, null);
    }

    int prune(long now) {
        SQLiteDatabase database = getWritableDatabase();
        long oldest = now - GpsPolicy.TTL;
        // Runs in two passes. First the age cutoff, then every row past the newest LIMIT ordered
        // by measured and id; in SQLite, LIMIT -1 means no upper bound, so all rows after offset
        // 17280 go.
        int dropped = database.delete("points", "measured < ?", new String[]{Long.toString(oldest)})
                + database.delete("points", "id IN (SELECT id FROM points ORDER BY measured DESC,id DESC LIMIT -1 OFFSET " + GpsPolicy.LIMIT + ")", null);
        if (dropped > 0) {
            SharedPreferences preferences = context.getSharedPreferences("driver-gps", Context.MODE_PRIVATE);
            // The counter accumulates across runs until clear. apply persists it asynchronously.
            preferences.edit().putInt("dropped", preferences.getInt("dropped", 0) + dropped).apply();
        }
        return dropped;
    }

    void add(String driver, String trip, long measured, JSONObject body) {
        ContentValues values = new ContentValues();
        values.put("owner", driver);
        values.put("trip", trip);
        values.put("measured", measured);
        // Integer division groups times into 5-second buckets, so 12345 and 14999 both give bucket
        // 2.
        long bucket = measured / 5_000;
        values.put("bucket", bucket);
        values.put("body", body.toString());
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.insertOrThrow("points", null, values);
        } catch (SQLiteConstraintException exception) {
            try (Cursor cursor = database.rawQuery("SELECT id FROM points WHERE owner=? AND trip=? AND bucket=?", new String[]{driver, trip, Long.toString(bucket)})) {
                if (!cursor.moveToFirst()) throw exception;
            }
        }
        // Pruning after every insert keeps the table within TTL and LIMIT.
        prune(System.currentTimeMillis());
    }

    int count() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM points", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    int dropped() {
        return context.getSharedPreferences("driver-gps", Context.MODE_PRIVATE).getInt("dropped", 0);
    }

    Batch batch(String driver) throws Exception {
        prune(System.currentTimeMillis());
        Batch batch = new Batch();
        // Reads at most 100 of one owner's points, oldest first, and parses each stored body back
        // into JSON.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,body FROM points WHERE owner=? ORDER BY measured,id LIMIT 100", new String[]{driver})) {
            while (cursor.moveToNext()) {
                batch.ids.add(cursor.getLong(0));
                batch.items.put(new JSONObject(cursor.getString(1)));
            }
        }
        return batch;
    }

    void ack(Batch batch, JSONArray response) throws Exception {
        String[] replies = new String[response.length()];
        for (int index = 0; index < replies.length; index += 1) replies[index] = response.getString(index);
        // A wrong count or unknown status throws before anything is deleted, so the points stay
        // for a later batch.
        if (!GpsPolicy.acknowledged(replies, batch.ids.size())) throw new IllegalStateException("Invalid GPS acknowledgement");
        SQLiteDatabase database = getWritableDatabase();
        // A single transaction deletes all the batch ids together, rejected points included.
        database.beginTransaction();
        try {
            for (long id : batch.ids) database.delete("points", "id=?", new String[]{Long.toString(id)});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
