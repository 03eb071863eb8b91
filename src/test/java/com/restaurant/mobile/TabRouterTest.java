/*
 * Tests TabRouter's logic without an activity. getTabIndexForUrl gives the tab a URL belongs to
 * from the URL and the tab now shown, shouldReload decides whether a switch reloads the target
 * tab, and isFromLeft compares two tab indices.
 */
package com.restaurant.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TabRouterTest {

    private final TabRouter router = new TabRouter();

    @Test
    public void urlsGoToTheTabThatOwnsThem() {
        // A lower-case path maps to the same tab as the /Account/MyCertificates start page, so
        // matching ignores case.
        assertEquals(TabRouter.TAB_CERT, router.getTabIndexForUrl(Web.BASE_URL + "/account/mycertificates", 0));
        assertEquals(TabRouter.TAB_CART, router.getTabIndexForUrl(Web.BASE_URL + "/checkout/payment", 0));
        // A payment page on another host still belongs to the cart tab.
        assertEquals(TabRouter.TAB_CART, router.getTabIndexForUrl("https://www.paypal.example/pay", 0));
        assertEquals(TabRouter.TAB_ACCOUNT, router.getTabIndexForUrl(Web.BASE_URL + Web.PROFILE, 0));
        assertEquals(TabRouter.TAB_DEALS, router.getTabIndexForUrl(Web.BASE_URL + "/list-deals.html", 2));
        assertEquals("redemption stays in deals", TabRouter.TAB_DEALS,
                router.getTabIndexForUrl(Web.BASE_URL + "/theidealmeal/cart/", 2));
        // Sign-in URLs own no tab, so the second argument, the tab now shown, decides the result.
        assertEquals("sign-in pages stay in the current tab", TabRouter.TAB_CART,
                router.getTabIndexForUrl(Web.BASE_URL + Web.SIGNIN, TabRouter.TAB_CART));
        // An unowned URL gives STAY rather than the current index 1, unlike the sign-in case
        // above.
        assertEquals(TabRouter.STAY, router.getTabIndexForUrl(Web.BASE_URL + "/Restaurant/12", 1));
    }

    @Test
    public void aTabReloadsUnlessGoingToDealsFromDealsOrToCertsFromAccount() {
        // The first argument is the target tab and the second the tab being left, matching the
        // test name; only these two pairs skip a reload.
        assertFalse(TabRouter.shouldReload(TabRouter.TAB_DEALS, TabRouter.TAB_DEALS));
        assertFalse(TabRouter.shouldReload(TabRouter.TAB_CERT, TabRouter.TAB_ACCOUNT));
        assertTrue(TabRouter.shouldReload(TabRouter.TAB_DEALS, TabRouter.TAB_CART));
        assertTrue(TabRouter.shouldReload(TabRouter.TAB_CART, TabRouter.TAB_DEALS));
        // STAY as the target still reloads, since it is not one of the two exempt pairs.
        assertTrue(TabRouter.shouldReload(TabRouter.STAY, TabRouter.TAB_DEALS));

        // Swapping the indices flips the result, so argument order matters.
        assertTrue(TabRouter.isFromLeft(1, 3));
        assertFalse(TabRouter.isFromLeft(3, 1));
    }
}
