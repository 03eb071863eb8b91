/*
 * Tests Deal storage through the app's content provider at Deal.DEALS_URI, using the Robolectric
 * application's ContentResolver. Deals are built from JSON by json, passed through Deal.buildList
 * and Deal.save, and read back by stored, which turns every row into a Deal with Deal.fromCursor.
 * The first test checks that a save replaces all rows, an insert replaces the row with the same
 * id, update and delete act by id, and each change notifies an observer. The second checks that
 * fields survive the round trip, names have their HTML entities decoded, array entries that are
 * not objects are skipped, and what fromJson leaves empty when a key is missing.
 */
package com.restaurant.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.restaurant.mobile.deal.Deal;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DealsStorageTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Incremented by the observer registered in the first test; it counts notifications on
     * DEALS_URI.
     */
    private int changes;

    private static JSONObject json(String aId, String aName) throws JSONException {
        // Latitude and longitude go in as strings; the assertions show Deal reads them back as
        // doubles, such as 40.7.
        return new JSONObject().put("name", aName).put("lat", "40.7").put("lon", "-74.0").put("restID", aId)
                .put("types", "Pizza").put("distance", "1.2 mi").put("addressOne", "1 Main St");
    }

    private ArrayList<Deal> stored() {
        ArrayList<Deal> deals = new ArrayList<>();
        // Sorting by the id column makes the indexes predictable, so deals 3 and 4 come back as
        // get(0) and get(1); try-with-resources closes the cursor.
        try (Cursor cursor = resolver.query(Deal.DEALS_URI, null, null, null, Deal.Columns.ID)) {
            while (cursor.moveToNext()) {
                deals.add(Deal.fromCursor(cursor));
            }
        }
        return deals;
    }

    @Test
    public void theProviderReplacesUpdatesDeletesAndNotifies() throws JSONException {
        // With notifyForDescendants false, only notifications for DEALS_URI itself reach this
        // observer.
        resolver.registerContentObserver(Deal.DEALS_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean aSelfChange, Uri aUri) {
                changes++;
            }
        });
        Deal.save(RuntimeEnvironment.getApplication(), Deal.buildList(new JSONArray(Arrays.asList(json("1", "A"), json("2", "B")))));
        assertEquals(2, stored().size());

        // A bulk insert replaces every deal.
        Deal.save(RuntimeEnvironment.getApplication(), Deal.buildList(new JSONArray(Arrays.asList(json("3", "C"), json("4", "D")))));
        // Deals 1 and 2 are gone after the second save, so the first row by id is now deal 3.
        assertEquals("3", stored().get(0).getId());
        assertEquals(2, stored().size());

        // An insert replaces the row with the same deal id.
        resolver.insert(Deal.DEALS_URI, Deal.fromJson(json("3", "C2")).getContentValues());
        // The count stays 2 rather than growing to 3, because the row with the same id is
        // replaced.
        assertEquals(2, stored().size());
        assertEquals("C2", stored().get(0).getName());

        ContentValues name = new ContentValues();
        name.put(Deal.Columns.NAME, "D2");
        // update returns the number of rows matched by the id selection, here one.
        assertEquals(1, resolver.update(Deal.DEALS_URI, name, Deal.Columns.ID + "=?", new String[] {"4"}));
        assertEquals("D2", stored().get(1).getName());
        assertEquals(1, resolver.delete(Deal.DEALS_URI, Deal.Columns.ID + "=?", new String[] {"3"}));
        assertEquals(1, stored().size());
        // Five notifications: one for each of the two saves, one for the insert, one for the
        // update and one for the delete.
        assertEquals(5, changes);
    }

    @Test
    public void aDealRoundTripsThroughTheProviderAndKeepsWhatJsonGives() throws JSONException {
        // The plain string in the array is not a deal object; only the one real deal is stored.
        Deal.save(RuntimeEnvironment.getApplication(), Deal.buildList(new JSONArray().put(json("7", "Joe&#39;s")).put("not a deal")));
        Deal deal = stored().get(0);
        assertEquals(1, stored().size());
        assertEquals("7", deal.getId());
        assertEquals("Joe's", deal.getName());
        // A delta of 0 requires the stored string to parse back to exactly the same double.
        assertEquals(40.7, deal.getLat(), 0);
        assertEquals(-74.0, deal.getLong(), 0);
        assertEquals("Pizza", deal.getType());
        assertEquals("1.2 mi", deal.getDistance());
        assertEquals("1 Main St", deal.getAddress());

        // A missing key leaves it and every later field empty.
        JSONObject partial = json("8", "Partial");
        partial.remove("types");
        // fromJson is called directly, so the partial deal is never written to the provider.
        Deal part = Deal.fromJson(partial);
        assertEquals("8", part.getId());
        assertEquals(40.7, part.getLat(), 0);
        assertNull(part.getType());
        assertNull(part.getDistance());
        assertNull(part.getAddress());
    }
}
