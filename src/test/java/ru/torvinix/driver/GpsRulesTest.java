/*
 * Checks the pure rules of GpsPolicy and the SQLite store directly, without the activity or the
 * service. One GpsStore over the application's database serves a test's steps and is closed
 * afterwards. Point times are built from base, so each one falls at a known place in its 5-second
 * bucket.
 */
package ru.torvinix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: GpsPolicy, and GpsStore's buckets, limits, batches and acknowledgements. */
@RunWith(RobolectricTestRunner.class)
public class GpsRulesTest {
    /**
     * JUnit builds a new instance for each test, so each test opens its own store, which close()
     * releases.
     */
    private final GpsStore store = new GpsStore(RuntimeEnvironment.getApplication());
    /** The start of a 5-second bucket a minute ago. */
    private final long base = System.currentTimeMillis() / 5_000 * 5_000 - 60_000;

    @After
    public void close() {
        store.close();
    }

    private void add(String owner, String trip, long measured, double lat) throws Exception {
        store.add(owner, trip, measured, new JSONObject().put("lat", lat));
    }

    @Test
    public void policyKeepsOnlyFreshTimestamps() {
        long now = 1_000_000;
        // The window is inclusive: exactly 20 000 ms old is fresh, 20 001 ms is not. Any future
        // time, even 1 ms ahead, is refused. Time 0 is refused even though it is exactly 20 000 ms
        // before now.
        assertTrue(GpsPolicy.fresh(now - 20_000, now));
        assertFalse(GpsPolicy.fresh(now - 20_001, now));
        assertFalse(GpsPolicy.fresh(now + 1, now));
        assertFalse(GpsPolicy.fresh(0, 20_000));
    }

    @Test
    public void policyWantsOneKnownStatusPerItem() {
        // Each item needs one of saved, duplicate or rejected, and the counts must match: one
        // status for two items fails, an empty array matches zero items, and null never passes.
        assertTrue(GpsPolicy.acknowledged(new String[]{"saved", "duplicate", "rejected"}, 3));
        assertTrue(GpsPolicy.acknowledged(new String[0], 0));
        assertFalse(GpsPolicy.acknowledged(new String[]{"saved"}, 2));
        assertFalse(GpsPolicy.acknowledged(new String[]{"ok"}, 1));
        assertFalse(GpsPolicy.acknowledged(null, 0));
    }

    @Test
    public void policyTrustsOnlyTheTwoHostsAndNamesEachQuality() {
        // Only https origins without a trailing slash pass; the demo subdomain passes as well.
        assertTrue(GpsPolicy.host("https://app.example"));
        assertTrue(GpsPolicy.host("https://demo.app.example"));
        assertFalse(GpsPolicy.host("http://app.example"));
        assertFalse(GpsPolicy.host("https://app.example/"));
        assertFalse(GpsPolicy.host(null));
        assertEquals("GPS восстанавливает позицию — ждём точного местоположения", GpsPolicy.qualityMessage("recovering"));
        // A null quality gets the too-sharp-change message rather than an empty one.
        assertEquals("GPS-позиция изменилась слишком резко — уточняем местоположение", GpsPolicy.qualityMessage(null));
    }

    @Test
    public void storeKeepsOnePointPerOwnerTripAndBucket() throws Exception {
        // base and base + 4 999 share a bucket, so the second add is dropped and lat 1 stays; base
        // + 5 000 opens a new bucket, and another trip or owner never collides.
        add("42", "7", base, 1);
        add("42", "7", base + 4_999, 2);
        assertEquals(1, store.count());
        add("42", "7", base + 5_000, 3);
        add("42", "8", base, 4);
        add("43", "7", base, 5);
        assertEquals(4, store.count());
        assertEquals(1, store.batch("42").items.getJSONObject(0).getDouble("lat"), 0);
    }

    @Test
    public void storePrunesExpiredAndCappedPointsAndCountsThem() {
        long now = System.currentTimeMillis();
        // Inserts LIMIT + 1 fresh points, i from 0 to LIMIT, each 1 ms apart with distinct
        // buckets, then one point 1 ms past TTL. Prune removes the expired point and the one over
        // the cap, so 2 go and 17 280 remain, which makes LIMIT 17 280. dropped reports both
        // removals, and a second prune finds nothing.
        store.getWritableDatabase().execSQL("WITH RECURSIVE n(i) AS (SELECT 0 UNION ALL SELECT i + 1 FROM n WHERE i < ?) "
                + "INSERT INTO points (owner, trip, measured, bucket, body) SELECT '42', '7', ? - i, i, '{}' FROM n", new Object[]{GpsPolicy.LIMIT, now});
        store.getWritableDatabase().execSQL("INSERT INTO points (owner, trip, measured, bucket, body) VALUES ('42', '7', ?, -1, '{}')", new Object[]{now - GpsPolicy.TTL - 1});
        assertEquals(2, store.prune(now));
        assertEquals(17_280, store.count());
        assertEquals(2, store.dropped());
        assertEquals(0, store.prune(now));
    }

    @Test
    public void storeBatchesOneOwnersPointsOldestFirst() throws Exception {
        // Owner 43's point is left out, and owner 42's points come ordered by measured time across
        // trips: trip 8 at base before trip 7 at base + 10 000.
        add("42", "7", base + 10_000, 2);
        add("43", "7", base + 5_000, 9);
        add("42", "8", base, 1);
        JSONArray items = store.batch("42").items;
        assertEquals(2, items.length());
        assertEquals(1, items.getJSONObject(0).getDouble("lat"), 0);
        assertEquals(2, items.getJSONObject(1).getDouble("lat"), 0);
    }

    @Test
    public void storeTakesAnAcknowledgementWholeOrNotAtAll() throws Exception {
        add("42", "7", base, 1);
        add("42", "7", base + 5_000, 2);
        GpsStore.Batch batch = store.batch("42");
        // Too few statuses, or an unknown one such as lost, throws IllegalStateException and
        // deletes nothing; a full valid list deletes both points, the rejected one included.
        assertThrows(IllegalStateException.class, () -> store.ack(batch, new JSONArray().put("saved")));
        assertThrows(IllegalStateException.class, () -> store.ack(batch, new JSONArray().put("saved").put("lost")));
        assertEquals(2, store.count());
        store.ack(batch, new JSONArray().put("saved").put("rejected"));
        assertEquals(0, store.count());
    }
}
