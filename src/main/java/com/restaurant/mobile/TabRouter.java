/*
 * Routes URLs from the app's web pages to tab indexes, and answers two questions about a tab
 * switch: whether the page must reload, and which side it enters from. The paths in mTabMap come
 * from Web. A STAY entry keeps the caller's current tab, while a URL that matches nothing returns
 * STAY itself.
 */
package com.restaurant.mobile;

import java.util.HashMap;

public class TabRouter {

  public static final int TAB_DEALS = 0;
  public static final int TAB_CERT = 1;
  public static final int TAB_CART = 2;
  public static final int TAB_ACCOUNT = 3;
  public static final int ADD_MAP = 4;
  public static final int REMOVE_MAP = 5;
  public static final int STAY = -1;

  private HashMap<String, Integer> mTabMap = new HashMap<>();

  public TabRouter() {
    mTabMap.put(Web.CERTIFICATE, TAB_CERT);
    mTabMap.put(Web.CART, TAB_CART);
    mTabMap.put(Web.ACCOUNT, TAB_ACCOUNT);
    mTabMap.put(Web.PROFILE, TAB_ACCOUNT);
    mTabMap.put(Web.LOGOUT, STAY);
    mTabMap.put(Web.CHECKOUT, TAB_CART);
    mTabMap.put(Web.ERROR, STAY);
    mTabMap.put(Web.SIGNIN, STAY);
    mTabMap.put(Web.AUTH, STAY);
    mTabMap.put(Web.ABOUT, STAY);
    mTabMap.put(Web.MYGIFTCARDS, STAY);
    mTabMap.put(Web.LISTING, TAB_DEALS);
    mTabMap.put(Web.PAYPAL, TAB_CART);
    mTabMap.put(Web.LISTING_DEALS, TAB_DEALS);
  }

  private String format(String aUrlDir) {
    return Web.DOMAIN + aUrlDir;
  }

  public int getTabIndexForUrl(String aUrl, int aCurrentTab) {
    // This check is case-sensitive, unlike the map lookup below, and it runs first, so any URL
    // holding this text lands on the deals tab.
    if (aUrl.contains("theidealmeal")) {
      return TAB_DEALS;
    }
    for (String url : mTabMap.keySet()) {
      if (aUrl.toLowerCase().contains(url.toLowerCase())) {
        // Matching is a case-insensitive substring search: a URL ending in "/Cart/Index"
        // lowercases to contain "/cart" and yields 2.
        return mTabMap.get(url) == STAY ? aCurrentTab : mTabMap.get(url);
      }
    }
    return STAY;
  }

  public static boolean shouldReload(int aId, int aCurrentTab) {
    // This returns false only when moving to deals from a tab other than cert, cart or account, or
    // when moving from account to cert; STAY always reloads. For example, from 3 to 1 gives false,
    // and from 2 to 0 gives true.
    return aId == STAY ||
      !((aCurrentTab != TAB_CERT && aId == TAB_DEALS && aCurrentTab != TAB_CART && aCurrentTab != TAB_ACCOUNT) ||
        (aCurrentTab == TAB_ACCOUNT && aId == TAB_CERT));
  }

  public static boolean isFromLeft(int aOldPosition, int aNewPosition) {
    // True when the new position is equal or higher: old 1 and new 3 give 1 - 3 = -2, so true.
    return aOldPosition - aNewPosition <= 0;
  }

}
