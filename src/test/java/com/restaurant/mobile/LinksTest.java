/*
 * Checks how the WebView client routes tapped URLs between the four tabs and to other apps, and
 * how some links and pages mark another tab to load its page again. Each test selects tabs by view
 * id, plays link or finish on a tab's WebView, then reads selection, visibility and the LoadLog
 * entries. tapReloads shows a pending refresh by whether selecting a tab made it load its own
 * current URL. Launches outside the app are read from the shadow application's started activities,
 * and checkActivities(true) makes starting an intent that nothing resolves fail.
 */
package com.restaurant.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.CookieManager;

import com.restaurant.mobile.fragments.AccountFragment;
import com.restaurant.mobile.fragments.CartFragment;
import com.restaurant.mobile.fragments.CertFragment;
import com.restaurant.mobile.fragments.DealsFragment;
import com.restaurant.mobile.fragments.WebViewFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LinksTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Selects the tab; true when that made its WebView load its own page again. */
    private boolean tapReloads(int aTabId, Class<? extends WebViewFragment> aTab) {
        int before = loads(aTab).size();
        tap(aTabId);
        // Only loads made during the tap count, and only a load of the fragment's own current URL
        // counts as a reload.
        return loads(aTab).subList(before, loads(aTab).size()).contains(tab(aTab).getUrl());
    }

    @Test
    public void aLinkToAnotherTabsPageOpensItThere() {
        String cartPage = Web.BASE_URL + "/cart?item=4";
        // A cart page tapped in Deals is taken over: the Cart tab is selected, shown and loads
        // that exact URL.
        assertTrue(link(DealsFragment.class, cartPage));
        assertTrue(activity.findViewById(R.id.cart_image).isSelected());
        assertFalse(tab(CartFragment.class).isHidden());
        assertEquals(cartPage, lastLoad(CartFragment.class));

        // Any other link loads in place.
        assertFalse(link(CartFragment.class, Web.BASE_URL + "/Restaurant/12"));
        assertTrue(activity.findViewById(R.id.cart_image).isSelected());
    }

    @Test
    public void actionLinksOpenOutsideTheApp() {
        // Phone, mail, map and full-site links are each started as ACTION_VIEW with the URL
        // unchanged as data.
        String[] links = {"tel:5551234", "mailto:help@example.org", "https://maps.example/?daddr=1+Main+St",
                Web.BASE_URL + Web.FULL_SITE};
        for (String url : links) {
            assertTrue(url, link(DealsFragment.class, url));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }

        // A device with no app for the link stays in the app.
        shadowOf(app).checkActivities(true);
        // The link is still reported as handled when no app can open it, so the WebView does not
        // load it.
        assertTrue(link(DealsFragment.class, "tel:5551234"));
    }

    @Test
    public void storeLinksOpenTheMarketAppOrElseTheWebStore() {
        String store = "https://play.google.com/store/apps/details?id=com.restaurant.mobile";
        link(DealsFragment.class, store);
        // The web store link is rewritten to a market: URI with the same id query.
        assertEquals("market://details?id=com.restaurant.mobile", shadowOf(app).getNextStartedActivity().getDataString());

        // No market app: only a browser handles the link.
        shadowOf(app).checkActivities(true);
        // The fallback uses the http form of the store URL; registering a browser for it makes it
        // the only intent that can start.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.restaurant.mobile"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        link(DealsFragment.class, store);
        assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void usedCertificateAndCheckoutLinksMarkCertsAndCartForRefresh() {
        tap(R.id.cart);
        // The first selection of Certs after Cart loads its page; the next selection loads
        // nothing.
        assertTrue(tapReloads(R.id.cert, CertFragment.class));
        tap(R.id.deal);
        assertFalse("refresh used up", tapReloads(R.id.cert, CertFragment.class));
        assertFalse(tapReloads(R.id.cart, CartFragment.class));

        // A checkout payment link marks Certs, and a used-certificate link opened in Certs loads
        // in place and marks Cart.
        link(CartFragment.class, Web.BASE_URL + "/checkout/payment");
        assertTrue(tapReloads(R.id.cert, CertFragment.class));
        assertFalse(link(CertFragment.class, Web.BASE_URL + "/Account/MyCertificateDetailUsed/5"));
        assertTrue(tapReloads(R.id.cart, CartFragment.class));
    }

    @Test
    public void addingToCartGoesToTheRefreshedCart() {
        tap(R.id.cart);
        tap(R.id.deal);
        shadowOf(web(DealsFragment.class)).setCanGoBack(true);
        int before = loads(CartFragment.class).size();
        // Finishing an add-to-cart page switches to the Cart tab, loads Web.CART there and steps
        // the Deals tab back once.
        finish(DealsFragment.class, Web.BASE_URL + "/addtocart/12");
        assertTrue(activity.findViewById(R.id.cart_image).isSelected());
        assertTrue(loads(CartFragment.class).subList(before, loads(CartFragment.class).size())
                .contains(Web.BASE_URL + Web.CART));
        assertEquals(1, shadowOf(web(DealsFragment.class)).getGoBackInvocations());
    }

    @Test
    public void signInStateFollowsTheSitesAuthCookie() {
        tap(R.id.account);
        finish(AccountFragment.class, Web.BASE_URL + Web.ACCOUNT);
        assertFalse(tab(AccountFragment.class).isAuthenticated());
        assertTrue("logo while signed out", visible(R.id.logo_bar));

        // The auth state follows this cookie for BASE_URL; the Account tab loads its page again
        // once the state changes.
        CookieManager.getInstance().setCookie(Web.BASE_URL, ".AspNet.ApplicationCookie=abc");
        tap(R.id.deal);
        assertTrue("reloads once signed in", tapReloads(R.id.account, AccountFragment.class));
        assertTrue(tab(AccountFragment.class).isAuthenticated());
        finish(AccountFragment.class, Web.BASE_URL + Web.ACCOUNT);
        assertFalse(visible(R.id.logo_bar));

        // The logout link alone makes the tab unauthenticated.
        link(AccountFragment.class, Web.BASE_URL + Web.LOGOUT);
        assertFalse(tab(AccountFragment.class).isAuthenticated());

        CookieManager.getInstance().removeAllCookies(null);
        tap(R.id.deal);
        // With the cookie removed after logout the state does not change, so selecting Account
        // loads nothing.
        assertFalse("the state is unchanged", tapReloads(R.id.account, AccountFragment.class));
    }

    @Test
    public void aCertificateDetailFromAUsedCertificateStepsBackTwice() {
        tap(R.id.cert);
        web(CertFragment.class).loadUrl(Web.BASE_URL + "/Account/MyCertificateDetailUsed/7");
        shadowOf(web(CertFragment.class)).setCanGoBack(true);
        assertTrue(link(CertFragment.class, Web.BASE_URL + "/Account/MyCertificateDetail/8"));
        // From a used certificate's page, a certificate detail link is taken over and steps the
        // WebView back twice.
        assertEquals(2, shadowOf(web(CertFragment.class)).getGoBackInvocations());
    }

    @Test
    public void leavingTheAccountPageMarksCertsForRefresh() {
        tap(R.id.cert);
        tap(R.id.account);
        web(AccountFragment.class).loadUrl(Web.BASE_URL + Web.ACCOUNT);
        // Leaving the account page for the profile loads in place but marks the Certs tab.
        assertFalse(link(AccountFragment.class, Web.BASE_URL + Web.PROFILE));
        assertTrue(tapReloads(R.id.cert, CertFragment.class));
    }
}
