/*
 * Checks the state the app starts in: the application class, crash reporting set up, and the
 * toolbar and bottom bar both shown. It also checks that the deals tab is selected and drawn in
 * bold, that each of the four tab fragments has loaded its own start page, and that the site
 * cookies are set.
 */
package com.restaurant.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.restaurant.mobile.fragments.AccountFragment;
import com.restaurant.mobile.fragments.CartFragment;
import com.restaurant.mobile.fragments.CertFragment;
import com.restaurant.mobile.fragments.DealsFragment;

import net.hockeyapp.android.CrashManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class StartTest extends AppTestBase {

    @Test
    public void opensOnDealsWithEveryTabLoaded() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RestaurantApp);
        // A timestamp above zero shows that crash reporting was initialised before the test body
        // ran.
        assertTrue("crash reporting registered", CrashManager.getInitializeTimestamp() > 0);

        assertTrue(visible(R.id.toolbar));
        assertTrue(visible(R.id.bottom_navigation));
        assertTrue(activity.findViewById(R.id.deal).isSelected());
        assertFalse(activity.findViewById(R.id.cert).isSelected());
        // assertSame holds only because TypefaceUtils.load returns its cached Typeface for the
        // same asset path, so the deal tab must have been styled through that same loader.
        Typeface bold = TypefaceUtils.load(activity.getAssets(), activity.getString(R.string.OpenSans_Bold));
        assertSame(bold, ((TextView) activity.findViewById(R.id.deal)).getTypeface());
        assertNotSame(bold, ((TextView) activity.findViewById(R.id.cert)).getTypeface());

        // Every tab loads its start page at startup, not just the shown one; the deals page is the
        // root with a trailing slash, unlike the bare BASE_URL the home button loads in TabsTest.
        assertEquals(Web.BASE_URL + "/", lastLoad(DealsFragment.class));
        assertEquals(Web.BASE_URL + "/Account/MyCertificates", lastLoad(CertFragment.class));
        assertEquals(Web.BASE_URL + "/cart", lastLoad(CartFragment.class));
        assertEquals(Web.BASE_URL + "/Account/MyAccount", lastLoad(AccountFragment.class));

        // getCookie returns all cookies for the URL in one string, so each check uses contains and
        // passes the whole string as the failure message.
        String cookies = CookieManager.getInstance().getCookie(Web.BASE_URL);
        assertTrue(cookies, cookies.contains("nativeApp=true"));
        assertTrue(cookies, cookies.contains("stop_mobi=true"));
        assertTrue(cookies, cookies.contains("Version=2.2"));
    }
}
