/*
 * Exercises the map that replaces the Deals listing. openMap finishes a listing page and taps the
 * map button, which makes the tab run a javascript: URL calling WebInterface.returnList; the test
 * then calls that interface itself with a JSON deal array. Loading and the listing request run on
 * other threads, so await sleeps and idles the main looper until a condition holds. The tests
 * check one child view per deal, a marker tap opening the restaurant page, back reloading the
 * listing around the map's centre, the list button, which camera moves fetch deals, and that the
 * map exists again after recreation.
 */
package com.restaurant.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.restaurant.mobile.fragments.DealsFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class MapTest extends AppTestBase {

    /**
     * Two deals whose restID, text fields and coordinates the assertions below read back; the
     * first name carries an HTML entity.
     */
    private static final String DEALS = "[{\"name\":\"Joe&#39;s Pizza\",\"lat\":\"40.75\",\"lon\":\"-73.99\","
            + "\"restID\":\"11\",\"types\":\"Pizza\",\"distance\":\"0.2 mi\",\"addressOne\":\"1 Main St\"},"
            + "{\"name\":\"Thai Palace\",\"lat\":\"40.80\",\"lon\":\"-73.95\",\"restID\":\"12\","
            + "\"types\":\"Thai\",\"distance\":\"3.1 mi\",\"addressOne\":\"9 Park Ave\"}]";

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private MapView map() {
        return activity.findViewById(R.id.map);
    }

    /** Idles the main looper until aDone holds; the loader and the listing request run on their own threads. */
    private static void await(BooleanSupplier aDone) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, before giving up.
        for (int i = 0; i < 500 && !aDone.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(aDone.getAsBoolean());
    }

    /** On a listing page the user taps the map button, and the page hands over its deals. */
    private void openMap(String aDeals) throws InterruptedException {
        finish(DealsFragment.class, Web.BASE_URL + "/listing?cuisine=Thai");
        assertTrue(menu().findItem(R.id.map_button).isVisible());
        menu().performIdentifierAction(R.id.map_button, 0);
        idle();
        assertTrue(lastLoad(DealsFragment.class).startsWith("javascript: window.WebInterface.returnList("));
        ((DealsFragment.WebInterface) shadowOf(web(DealsFragment.class)).getJavascriptInterface("WebInterface"))
                .returnList(aDeals);
        // The map view appears asynchronously after the list is handed over, so it is polled for.
        await(() -> map() != null);
        assertTrue(menu().findItem(R.id.list_button).isVisible());
        assertFalse(menu().findItem(R.id.map_button).isVisible());
    }

    @Test
    public void theMapShowsAMarkerPerDealThatOpensItsRestaurant() throws InterruptedException {
        openMap(DEALS);
        // One child per deal, in array order.
        await(() -> map().getChildCount() == 2);
        TextView second = (TextView) map().getChildAt(1);
        // A marker's text is the name, a line break, then address, distance and type separated by
        // commas.
        assertEquals("Thai Palace\n9 Park Ave, 3.1 mi, Thai", second.getText().toString());
        assertTrue(((TextView) map().getChildAt(0)).getText().toString().startsWith("Joe's Pizza"));

        // Tapping a marker closes the map, shows the Deals tab and loads /Microsite/ followed by
        // that deal's restID, here 12.
        second.performClick();
        idle();
        assertNull(map());
        assertFalse(tab(DealsFragment.class).isHidden());
        assertEquals(Web.BASE_URL + "/Microsite/12", lastLoad(DealsFragment.class));
    }

    @Test
    public void backFromTheMapReloadsTheListingAroundItsCentre() throws InterruptedException {
        openMap(DEALS);
        await(() -> map().getChildCount() == 2);
        back();
        assertNull(map());
        assertTrue(activity.findViewById(R.id.deal).isSelected());
        // The map was centred on the first deal.
        assertEquals(Web.BASE_URL + "/listing?sorting=proximity&lat=40.75&lon=-73.99", lastLoad(DealsFragment.class));
    }

    @Test
    public void theListButtonReturnsToTheList() throws InterruptedException {
        openMap("[]");
        // Snapshot of the load count; the list button must add no load.
        int before = loads(DealsFragment.class).size();
        menu().performIdentifierAction(R.id.list_button, 0);
        idle();
        assertNull(map());
        assertFalse(tab(DealsFragment.class).isHidden());
        assertTrue(menu().findItem(R.id.map_button).isVisible());
        assertEquals(before, loads(DealsFragment.class).size());
    }

    @Test
    public void onlyALongMoveCloseUpFetchesDealsAndAFailureHidesTheProgress() throws InterruptedException {
        openMap("[]");
        map().getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0.01, 0.01), 13));
        // Moving from near 0,0 to about 40.75,-73.99 at zoom 8 fetches nothing, while the same
        // place at zoom 9 does.
        assertFalse("under two miles", visible(R.id.progress_dialog));
        map().getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.75, -73.99), 8));
        assertFalse("zoomed too far out", visible(R.id.progress_dialog));

        map().getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.75, -73.99), 9));
        assertTrue(visible(R.id.progress_dialog));
        // The site cannot be reached here: the request fails.
        await(() -> !visible(R.id.progress_dialog));

        // After a rotation the system recreates the map.
        controller.recreate();
        // recreate builds a new activity instance, so the field is reassigned before the helpers
        // use it.
        activity = controller.get();
        assertNotNull(map());
    }
}
