/*
 * Holds the site address, URL paths, URL templates and cookie names and values that the tab router
 * and the web fragments use to build URLs and to recognise pages.
 */
package com.restaurant.mobile;

public class Web {

  /**
   * Constants
   */

  public static final String BASE_URL = "https://mobile.dinecoupons.example";
  /**
   * This path has {{lat}} and {{lon}} placeholders that DealsFragment fills with URL-encoded
   * coordinates; extra query parameters are appended after it with "&".
   */
  public static final String LAT_LONG_PARAMS = "/listing?sorting=proximity&lat={{lat}}&lon={{lon}}";
  /**
   * This uses String.format slots: the first %s takes the latitude and the second the longitude.
   */
  public static final String BASE_MAP_URL =
    BASE_URL+"/listing?lat=%s&lon=%s&api=true&pagesize=50&page=1&sorting=proximity";
  /**
   * This is the host only, without the scheme that BASE_URL carries.
   */
  public static final String DOMAIN = "mobile.dinecoupons.example";
  public static final String AUTH_COOKIE = ".AspNet.ApplicationCookie";
  public static final String AUTH = "/authenticate";
  public static final String DEALS = "/";
  public static final String CERTIFICATE = "/Account/MyCertificate";
  public static final String CERTIFICATES = "/Account/MyCertificates";
  public static final String CART = "/cart";
  public static final String ACCOUNT = "/Account/MyAccount";
  public static final String CHECKOUT = "/checkout";
  public static final String LOGOUT = "/Account/Logout";
  public static final String SIGNIN = "/Account/Signin";
  public static final String MYGIFTCARDS = "/Account/MyGiftCards";
  public static final String ERROR = "/GeneralError";
  public static final String ABOUT = "/About";
  public static final String PROFILE = "/Account/MyProfile";
  public static final String LISTING = "/listing";
  public static final String LISTING_DEALS = "/list-deals.html";
  /**
   * There is no leading slash here or in PAYPAL, so contains() checks match this text anywhere in
   * a URL.
   */
  public static final String RED_CART = "update/credit";
  public static final String PAYPAL = "paypal";
  public static final String SPECIALS = "specials.dinecoupons.example";
  public static final String PAYPAL_COOKIE = "Version";
  public static final String PAYPAL_COOKIE_VALUE = "2.2";
  public static final String MOBI_COOKIE_KEY = "stop_mobi";
  public static final String MOBI_COOKIE_VALUE = "true";
  public static final String NATIVE_COOKIE_KEY = "nativeApp";
  public static final String NATIVE_COOKIE_VALUE = "true";
  public static final String FULL_SITE = "/?mobilestop=true";
  /**
   * DealsFragment inserts this segment after BASE_URL in redemption mode, and RED_HOME builds on
   * it.
   */
  public static final String REDEMPTION_STRING = "/theidealmeal";
  public static final String RED_HOME = BASE_URL + REDEMPTION_STRING +"/listing/FindRestaurants";
  /**
   * This is appended to a listing URL with the weekday number, so 6 gives "&today=6".
   */
  public static final String TODAYS_DEALS = "&today=%d";
}
