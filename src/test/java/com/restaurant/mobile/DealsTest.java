/*
 * Drives the Deals tab of MainActivity through the AppTestBase helpers and checks what the
 * activity shows and loads in response. The tests cover the logo bar on the top-level deals page,
 * the near-me link that needs location permission and a position, redemption mode entered by
 * finishing the finder page, the back key's choice between going back, loading the finder and
 * leaving, and how a listing reload with a new position rewrites the query string. Location comes
 * from ShadowLocationManager, permission grants from the shadow application, and dialogs from
 * ShadowDialog.getLatestDialog.
 */
package com.restaurant.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.restaurant.mobile.fragments.CertFragment;
import com.restaurant.mobile.fragments.DealsFragment;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class DealsTest extends AppTestBase {

    /**
     * Finishing this page puts the Deals tab into redemption mode: the bottom navigation hides and
     * the redemption layout and toolbar buttons appear.
     */
    private static final String FINDER = Web.BASE_URL + "/theidealmeal/listing/FindRestaurants";

    private Menu menu() {
        // Toolbar menu item visibility is read straight from this menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private AlertDialog dialog() {
        // The latest dialog must still be showing, so a dialog dismissed earlier cannot satisfy a
        // later check.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private int clearedHistory() {
        // Reads the clearHistory count that LoadLog keeps for the Deals tab's WebView.
        return ((LoadLog) Shadow.extract(web(DealsFragment.class))).clearedHistory;
    }

    @Test
    public void theLogoShowsOnlyOnTheTopLevelDealsPage() {
        // A listing page hides the logo bar; finishing Web.DEALS shows it again.
        finish(DealsFragment.class, Web.BASE_URL + "/listing?cuisine=Thai");
        assertFalse(visible(R.id.logo_bar));
        finish(DealsFragment.class, Web.BASE_URL + Web.DEALS);
        assertTrue(visible(R.id.logo_bar));
    }

    private static Location fix(double aLatitude, double aLongitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(aLatitude);
        fix.setLongitude(aLongitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void dealsNearMeFillInThePositionAndToday() {
        // The app intercepts this near-me URL and replaces it with a proximity listing for the
        // current position.
        String near = Web.BASE_URL + Web.LAT_LONG_PARAMS;
        // java.time numbers days from 1 for Monday to 7 for Sunday, so on a Wednesday this is
        // "&today=3".
        String today = "&today=" + LocalDate.now().getDayOfWeek().getValue();
        int before = loads(DealsFragment.class).size();
        // Without permission or a position the app still takes the link over but loads nothing,
        // and asks for fine location instead.
        assertTrue(link(DealsFragment.class, near));
        assertEquals("no position: nothing loads", before, loads(DealsFragment.class).size());

        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The fix is simulated first, so it becomes the last known position once permission is
        // granted.
        manager.simulateLocation(fix(40.75, -73.99));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer the permission dialog, so the test grants the permission and
        // delivers the result to the activity itself.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // No update yet: the last known fix is used once it arrives.
        assertTrue(link(DealsFragment.class, near));
        // The expected URL is sorting=proximity with lat and lon from the first fix, followed by
        // the day parameter.
        assertEquals(Web.BASE_URL + "/listing?sorting=proximity&lat=40.75&lon=-73.99" + today, lastLoad(DealsFragment.class));

        manager.simulateLocation(fix(41.5, -72.25));
        idle();
        // After the second update the same link uses 41.5 and -72.25, so each new fix replaces the
        // position.
        assertTrue(link(DealsFragment.class, near));
        assertEquals(Web.BASE_URL + "/listing?sorting=proximity&lat=41.5&lon=-72.25" + today, lastLoad(DealsFragment.class));

        controller.destroy();
        // Destroying the activity must leave no listener registered with the location manager.
        assertTrue("leaving stops the updates", manager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void redemptionFromItsFirstPageToExit() {
        finish(DealsFragment.class, FINDER);
        assertFalse(visible(R.id.bottom_navigation));
        assertTrue(visible(R.id.redemption_layout));
        assertTrue(menu().findItem(R.id.cart_button).isVisible());
        assertTrue(menu().findItem(R.id.exit_button).isVisible());

        ((DealsFragment.RedemptionInterface) shadowOf(web(DealsFragment.class))
                .getJavascriptInterface("RedemptionInterface")).returnAmount("$25.00");
        idle();
        assertEquals("$25.00", ((TextView) activity.findViewById(R.id.amount_text)).getText().toString());

        menu().performIdentifierAction(R.id.cart_button, 0);
        idle();
        // The cart button loads MainActivity.REDEMPTION_CART in the same tab.
        assertEquals(Web.BASE_URL + MainActivity.REDEMPTION_CART, lastLoad(DealsFragment.class));

        shadowOf(web(DealsFragment.class)).getWebViewClient()
                .onLoadResource(web(DealsFragment.class), Web.BASE_URL + "/theidealmeal/update/credit");
        assertTrue(lastLoad(DealsFragment.class).startsWith("javascript: window.RedemptionInterface.returnAmount("));

        // Back with nothing to go back to asks first; No stays.
        back();
        // The shadow WebView cannot go back by default, so back opens the confirm dialog; the
        // negative button keeps redemption mode.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(visible(R.id.redemption_layout));

        menu().performIdentifierAction(R.id.exit_button, 0);
        idle();
        // The positive button leaves redemption mode: the bottom navigation returns, the exit item
        // hides, the deal tab is selected and Web.DEALS loads.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(visible(R.id.bottom_navigation));
        assertFalse(visible(R.id.redemption_layout));
        assertFalse(menu().findItem(R.id.exit_button).isVisible());
        assertTrue(activity.findViewById(R.id.deal).isSelected());
        assertEquals(Web.BASE_URL + Web.DEALS, lastLoad(DealsFragment.class));
    }

    @Test
    public void aMyCertificateLinkLeavesRedemptionForCerts() {
        finish(DealsFragment.class, FINDER);
        String certs = Web.BASE_URL + Web.CERTIFICATES;
        // The link is taken over, leaves redemption mode and opens the certificates page in the
        // Certs tab rather than in Deals.
        assertTrue(link(DealsFragment.class, certs));
        assertTrue(visible(R.id.bottom_navigation));
        assertFalse(tab(DealsFragment.class).getIsRedemption());
        assertTrue(activity.findViewById(R.id.cert).isSelected());
        assertFalse(tab(CertFragment.class).isHidden());
        assertEquals(certs, lastLoad(CertFragment.class));
    }

    @Test
    public void backGoesBackThenToTheFinderElseLeaves() {
        // With history available, back calls goBack once and the activity stays open.
        shadowOf(web(DealsFragment.class)).setCanGoBack(true);
        back();
        assertEquals(1, shadowOf(web(DealsFragment.class)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web(DealsFragment.class)).setCanGoBack(false);
        // Not being the task root, with nothing to go back to, lets back finish the activity; the
        // finishing flag is reset so the test can go on.
        shadowOf(activity).setIsTaskRoot(false);
        back();
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();

        finish(DealsFragment.class, Web.BASE_URL + "/theidealmeal/listing?cuisine=Thai");
        int cleared = clearedHistory();
        web(DealsFragment.class).loadUrl(Web.BASE_URL + "/theidealmeal/listing?cuisine=Thai");
        back();
        // From a redemption listing, back loads the finder rather than going back in history.
        assertEquals(FINDER, lastLoad(DealsFragment.class));
        assertEquals("not before the finder loads", cleared, clearedHistory());
        finish(DealsFragment.class, Web.RED_HOME);
        // History is cleared once, only when the page at Web.RED_HOME finishes.
        assertEquals(cleared + 1, clearedHistory());
        assertFalse(activity.isFinishing());

        // On the finder itself, back asks to leave redemption instead of loading the finder again.
        web(DealsFragment.class).loadUrl(Web.RED_HOME);
        // Snapshot of the load count; back on that page opens the dialog and adds no load.
        int finderLoads = loads(DealsFragment.class).size();
        back();
        dialog();
        assertEquals(finderLoads, loads(DealsFragment.class).size());
    }

    @Test
    public void aListingReloadKeepsTheFiltersButNotThePlace() {
        // false: the listing loads in place and becomes the base for a later reload.
        assertFalse(link(DealsFragment.class, Web.BASE_URL + "/listing?cuisine=Thai+Food&price=&zip=10001"
                + "&sorting=name&lat=1&lon=2&SearchLocation=NYC&loc=x&attr%7CCity=NYC"));
        // The reload still keeps the Thai+Food filters, so this mobile-filter link does not
        // replace the saved listing.
        link(DealsFragment.class, Web.BASE_URL + "/listing?isMobileFilter=true&cuisine=Pizza");
        activity.reloadListWithLatLong(40.75, -73.99);
        String url = lastLoad(DealsFragment.class);
        assertTrue(url, url.startsWith(Web.BASE_URL + "/listing?sorting=proximity&lat=40.75&lon=-73.99&"));
        assertTrue(url, url.contains("&cuisine=Thai+Food") && url.contains("&price="));
        // The position and place parameters are dropped, including the encoded attr|City key,
        // while cuisine and the empty price stay.
        for (String dropped : new String[] {"zip", "sorting=name", "lat=1&", "lon=2", "SearchLocation", "loc=", "City"}) {
            assertFalse(url, url.contains(dropped));
        }

        finish(DealsFragment.class, FINDER);
        // On the finder the reload uses the /theidealmeal/listing path, and the doubles print as
        // Java writes them: 1 becomes "1.0".
        activity.reloadListWithLatLong(1, 2);
        assertTrue(lastLoad(DealsFragment.class).startsWith(Web.BASE_URL + "/theidealmeal/listing?sorting=proximity&lat=1.0&lon=2.0"));
    }
}
