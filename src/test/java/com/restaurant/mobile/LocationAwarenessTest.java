/*
 * Tests LocationAwareness: its static tracking through ShadowLocationManager and its
 * isBetterLocation rule. The first test seeds last known fixes, starts a monitor, and checks that
 * it gets the better seeded fix first, then only updates that beat the current best, and that
 * stopping the monitor removes every manager listener. setupLocating runs before startLocating.
 * The second test fixes the rule with timestamps around NOW: over two minutes newer wins, over two
 * minutes older loses, and within that window accuracy and provider decide.
 */
package com.restaurant.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationAwarenessTest {

    /**
     * A fixed epoch time keeps the isBetterLocation results independent of the clock.
     */
    private static final long NOW = 1_700_000_000_000L;
    private static final long MINUTE = 60_000L;

    private static Location fix(String aProvider, double aLat, float aAccuracy, long aTime) {
        Location location = new Location(aProvider);
        location.setLatitude(aLat);
        // Longitude is the same everywhere, so the latitude alone tells the fixes apart.
        location.setLongitude(-74);
        location.setAccuracy(aAccuracy);
        location.setTime(aTime);
        return location;
    }

    @Test
    public void monitorsGetTheBestFixUntilTheLastOneStops() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        long now = System.currentTimeMillis();
        Location gps = fix(LocationManager.GPS_PROVIDER, 40.0, 20, now - MINUTE);
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        // The network fix is newer by a minute but has accuracy 500 against 20, so the GPS fix
        // should be chosen.
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 40.1, 500, now));

        List<Location> got = new ArrayList<>();
        // Each fix delivered to the monitor is appended to got, in order.
        LocationAwareness.LocationMonitor monitor = got::add;
        LocationAwareness.setupLocating(app);
        assertTrue(LocationAwareness.startLocating(monitor));
        assertSame("the more accurate GPS fix", gps, got.get(0));

        Location better = fix(LocationManager.GPS_PROVIDER, 40.2, 10, now);
        manager.simulateLocation(better);
        // This fix is ten minutes old and accurate only to 900, so it is not delivered; got stays
        // at two.
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.3, 900, now - 10 * MINUTE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, got.size());
        assertEquals(40.2, got.get(1).getLatitude(), 0);
        // The best location is the very fix last delivered to the monitor.
        assertSame(got.get(1), LocationAwareness.getBestLocation());

        LocationAwareness.stopLocating(monitor);
        assertTrue(manager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aFixIsBetterWhenNewerOrMoreAccurate() {
        Location best = fix("gps", 1, 50, NOW);
        // A null candidate never wins, while any fix beats having no fix at all.
        assertFalse(LocationAwareness.isBetterLocation(null, best));
        assertTrue(LocationAwareness.isBetterLocation(best, null));
        assertTrue("over two minutes newer", LocationAwareness.isBetterLocation(fix("network", 1, 900, NOW + 3 * MINUTE), best));
        assertFalse("over two minutes older", LocationAwareness.isBetterLocation(fix("gps", 1, 5, NOW - 3 * MINUTE), best));
        assertTrue("more accurate", LocationAwareness.isBetterLocation(fix("network", 1, 40, NOW - MINUTE), best));
        assertTrue("newer, as accurate", LocationAwareness.isBetterLocation(fix("network", 1, 50, NOW + 1), best));
        // Accuracy 200 against 50 is 150 worse yet still wins from the same provider; 300, which
        // is 250 worse, loses even from the same provider.
        assertTrue("newer, a little less accurate, same provider",
                LocationAwareness.isBetterLocation(fix("gps", 1, 200, NOW + 1), best));
        assertFalse("newer, a little less accurate, other provider",
                LocationAwareness.isBetterLocation(fix("network", 1, 200, NOW + 1), best));
        assertFalse("newer, far less accurate", LocationAwareness.isBetterLocation(fix("gps", 1, 300, NOW + 1), best));
        assertFalse("older, less accurate", LocationAwareness.isBetterLocation(fix("gps", 1, 60, NOW - 1), best));
    }
}
