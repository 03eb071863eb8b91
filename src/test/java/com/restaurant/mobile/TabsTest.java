/*
 * Drives the main activity through its bottom tabs, the page title sent from JavaScript, the
 * keyboard hiding the bottom bar, and the toolbar home button. Each test counts a fragment's loads
 * before an action and slices the list after it, so only the loads that action caused are checked.
 */
package com.restaurant.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.restaurant.mobile.fragments.CartFragment;
import com.restaurant.mobile.fragments.CertFragment;
import com.restaurant.mobile.fragments.DealsFragment;

import java.util.List;

import org.junit.Test;

public class TabsTest extends AppTestBase {

    /**
     * This is the prefix of the javascript: URL a tab loads to ask its page for a title; the page
     * answers through the TitleInterface object.
     */
    private static final String TITLE_SCRIPT = "javascript: window.TitleInterface.setTitle(";

    @Test
    public void tappingATabSelectsItAndReloadsAPendingPage() {
        int before = loads(CertFragment.class).size();
        tap(R.id.cert);
        assertTrue(activity.findViewById(R.id.cert).isSelected());
        assertFalse(activity.findViewById(R.id.deal).isSelected());
        assertFalse(tab(CertFragment.class).isHidden());
        assertTrue(tab(DealsFragment.class).isHidden());
        // The logo bar shows only while deals is selected, as the tap back at 130 confirms.
        assertFalse(visible(R.id.logo_bar));
        List<String> certLoads = loads(CertFragment.class).subList(before, loads(CertFragment.class).size());
        // On the first visit the pending reload runs: the certificates page loads first, then the
        // title script, so the order of the two is checked.
        assertEquals(Web.BASE_URL + Web.CERTIFICATES, certLoads.get(0));
        assertTrue(certLoads.get(1).startsWith(TITLE_SCRIPT));

        tap(R.id.deal);
        assertTrue(visible(R.id.logo_bar));
        assertFalse(tab(DealsFragment.class).isHidden());
        assertTrue(tab(CertFragment.class).isHidden());

        // The refresh was used up: a second visit only asks for the title.
        before = loads(CertFragment.class).size();
        tap(R.id.cert);
        // Exactly one new load, the title script, shows the page itself was not loaded again.
        assertEquals(1, loads(CertFragment.class).size() - before);
        assertTrue(lastLoad(CertFragment.class).startsWith(TITLE_SCRIPT));
    }

    @Test
    public void thePageTitleShowsInTheToolbar() {
        int before = loads(DealsFragment.class).size();
        finish(DealsFragment.class, Web.BASE_URL + "/listing?cuisine=Thai");
        // anyMatch is used, not a fixed position, because only the presence of the title request
        // after a finished page is checked.
        assertTrue(loads(DealsFragment.class).subList(before, loads(DealsFragment.class).size()).stream()
                .anyMatch(url -> url.startsWith(TITLE_SCRIPT)));

        // The test plays the page's side: it takes the object registered on the deals WebView
        // under TitleInterface, as Robolectric's shadow records it, and calls setTitle the way the
        // script would.
        MainActivity.PageTitleInterface page = (MainActivity.PageTitleInterface)
                shadowOf(web(DealsFragment.class)).getJavascriptInterface("TitleInterface");
        page.setTitle("Thai Food");
        // Queued main-thread work runs here, before the toolbar title is read.
        idle();
        assertEquals("Thai Food", ((TextView) activity.findViewById(R.id.title_bar)).getText().toString());
    }

    @Test
    public void anOpeningKeyboardHidesTheBottomBarUntilItCloses() {
        View content = activity.findViewById(R.id.fragment_layout);
        int width = content.getWidth();
        int height = content.getHeight();
        int bar = activity.findViewById(R.id.bottom_navigation).getHeight();
        assertTrue(height > 0 && bar > 0);

        // The content is shrunk by more than the bar's height; for example, an 800 px view with a
        // 56 px bar becomes 743. The test fires the global layout callback itself because no real
        // keyboard appears.
        content.layout(0, 0, width, height - bar - 1);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(visible(R.id.bottom_navigation));

        // Restoring the full height and dispatching again brings the bar back.
        content.layout(0, 0, width, height);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(visible(R.id.bottom_navigation));
    }

    @Test
    public void theHomeButtonGoesToDeals() {
        tap(R.id.cart);
        // The cart tab marks its image view as selected, not R.id.cart.
        assertTrue(activity.findViewById(R.id.cart_image).isSelected());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The home button is taken to be the toolbar's ImageButton child, and every such child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
        assertTrue(activity.findViewById(R.id.deal).isSelected());
        assertFalse(tab(DealsFragment.class).isHidden());
        assertTrue(tab(CartFragment.class).isHidden());
        // Home loads the bare BASE_URL, without the trailing slash the deals tab loads at startup.
        assertEquals(Web.BASE_URL, lastLoad(DealsFragment.class));
    }
}
