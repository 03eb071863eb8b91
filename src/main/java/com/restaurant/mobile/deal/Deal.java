/*
 * Represents one restaurant deal and converts it between three forms: the JSON the deals page
 * hands over, rows of the content provider at DEALS_URI, and the ContentValues used to insert
 * those rows. buildList turns a JSON array into Deal objects, save bulk-inserts them, and
 * fromCursor reads one back. Every field is kept as the raw string from its source, and getLat and
 * getLong parse only when called.
 */
package com.restaurant.mobile.deal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Deal {

  public static final Uri DEALS_URI = Uri.parse("content://com.restaurant.mobile.provider/deals");

  private String mId;
  private String mName;
  private String mLat;
  private String mLong;
  private String mType;
  private String mDistance;
  private String mAddress;


  /**
   * Returns one ContentValues per deal, in list order; an empty list gives an empty array.
   */
  public static ContentValues[] contentValuesFromArray(ArrayList<Deal> aList) {
    ContentValues values[] = new ContentValues[aList.size()];
    int index = 0;
    for (Deal deal : aList) {
      values[index] = deal.getContentValues();
      index++;
    }
    return values;
  }

  /**
   * Each field is written under its Columns name, the same names fromCursor reads, so a saved deal
   * reads back with the same values.
   */
  public ContentValues getContentValues() {
    ContentValues values = new ContentValues();
    values.put(Columns.ID, mId);
    values.put(Columns.NAME, mName);
    values.put(Columns.LAT, mLat);
    values.put(Columns.LONG, mLong);
    values.put(Columns.DISTANCE, mDistance);
    values.put(Columns.TYPE, mType);
    values.put(Columns.ADDRESS, mAddress);

    return values;
  }


  /**
   * Reads the row the cursor is positioned on; every Columns name must be present in the cursor's
   * projection.
   */
  public static Deal fromCursor(Cursor aCursor) {
    Deal deal = new Deal();
    deal.setLat(aCursor.getString(aCursor.getColumnIndex(Columns.LAT)));
    deal.setLong(aCursor.getString(aCursor.getColumnIndex(Columns.LONG)));
    deal.setName(aCursor.getString(aCursor.getColumnIndex(Columns.NAME)));
    deal.setId(aCursor.getString(aCursor.getColumnIndex(Columns.ID)));
    deal.setDistance(aCursor.getString(aCursor.getColumnIndex(Columns.DISTANCE)));
    deal.setType(aCursor.getString(aCursor.getColumnIndex(Columns.TYPE)));
    deal.setAddress(aCursor.getString(aCursor.getColumnIndex(Columns.ADDRESS)));

    return deal;
  }

  /**
   * Keys are read in order, and the first missing or unreadable one stops the rest. With no
   * "types" key, name, lat, lon and id are set, while type, distance and address stay null. The
   * deal is returned either way.
   */
  public static Deal fromJson(JSONObject aObject) {
    Deal deal = new Deal();
    try {
      deal.setName(aObject.getString("name"));
      deal.setLat(aObject.getString("lat"));
      deal.setLong(aObject.getString("lon"));
      deal.setId(aObject.getString("restID"));
      deal.setType(aObject.getString("types"));
      deal.setDistance(aObject.getString("distance"));
      deal.setAddress(aObject.getString("addressOne"));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return deal;
  }

  /**
   * Elements that are not JSON objects are logged and skipped, so the list can be shorter than the
   * array.
   */
  public static ArrayList<Deal> buildList(JSONArray aList) {
    ArrayList<Deal> list = new ArrayList<>();
    for (int i = 0; i < aList.length(); i++) {
      try {
        list.add(fromJson(aList.getJSONObject(i)));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return list;
  }

  public static void save(Context aContext, ArrayList<Deal> aDeals) {
    // The whole list goes through one bulkInsert call on the content resolver.
    aContext.getContentResolver().bulkInsert(DEALS_URI, contentValuesFromArray(aDeals));
  }

  public void setName(String aName) {
    mName = aName;
  }

  public void setLat(String aLat) {
    mLat = aLat;
  }

  public void setLong(String aLong) {
    mLong = aLong;
  }

  public void setId(String aId) {
    mId = aId;
  }

  public void setType(String aType) {
    mType = aType;
  }

  public void setDistance(String aDistance) {
    mDistance = aDistance;
  }

  public void setAddress(String aAddress) {
    mAddress = aAddress;
  }

  /**
   * Parses the stored text on each call; a non-numeric value throws NumberFormatException.
   */
  public double getLat() {
    return Double.parseDouble(mLat);
  }

  public double getLong() {
    return Double.parseDouble(mLong);
  }

  public String getId() {
    return mId;
  }

  public String getName() {
    // Decodes HTML in the stored name, so "Joe&#39;s" reads "Joe's".
    return Html.fromHtml(mName).toString();
  }

  public String getType() {
    return mType;
  }

  public String getAddress() {
    return mAddress;
  }

  public String getDistance() {
    return mDistance;
  }


  /**
   * Column names shared by getContentValues and fromCursor; DEALS matches the last path segment of
   * DEALS_URI.
   */
  public static class Columns {

    public static final String DEALS = "deals";
    public static final String ID = "deal_id";
    public static final String LAT = "deal_long";
    public static final String LONG = "deal_lat";
    public static final String NAME = "deal_name";
    public static final String TYPE = "deal_type";
    public static final String ADDRESS = "deal_add";
    public static final String DISTANCE = "deal_distance";
  }
}
