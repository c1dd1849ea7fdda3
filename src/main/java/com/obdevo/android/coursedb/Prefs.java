/*
 * Holds one set of search settings (a query, an optional centre point, a distance choice and a
 * course-type mode) and turns them into title text and a map span. The object travels between
 * activities as a Serializable intent extra keyed by the class name, so equals and hashCode cover
 * every field. A NaN latitude or longitude means no centre is set. hasCoordinates reports that
 * case, and getTitle uses it to pick between "near" and "anywhere" titles.
 */
package com.obdevo.android.coursedb;

import android.app.Activity;

import java.io.Serializable;
import java.text.MessageFormat;

//+-----------------------------------------------------------------------------
//| Class
//+-----------------------------------------------------------------------------

public final class Prefs implements Serializable {

  //|
  //| Constant Fields
  //|

  private static final long serialVersionUID = 1L;
  /**
   * Request code used when the settings screen is started for a result.
   */
  public static final int PREFS_ACTIVITY_REQUEST_CODE = 1685;


  //|
  //| Instance Fields
  //|

  private String  query;
  private double  latitude;
  private double  longitude;
  /**
   * Index 0, 1 or 2 of the distance choice; any other value is treated like 0 by both span
   * methods.
   */
  private int     delta;
  /**
   * 0 and 1 select the public and private title variants; 2, the default, and any other value
   * select the general one.
   */
  private int     mode;

  //|
  //| Constructors
  //|

  public Prefs() { super(); copy(null); }

  //|
  //| Public Instance Methods: Implements Object
  //|

  public boolean equals(Object obj) {
      boolean eq = false;
      if (obj instanceof Prefs) {
          Prefs prefs = (Prefs) obj;
          // Raw bit comparison makes two unset NaN coordinates equal, while 0.0 and -0.0 compare
          // unequal.
          eq = (query == null ? prefs.query == null : query.equals(prefs.query))
              && Double.doubleToRawLongBits(latitude) == Double.doubleToRawLongBits(prefs.latitude)
              && Double.doubleToRawLongBits(longitude) == Double.doubleToRawLongBits(prefs.longitude)
              && delta == prefs.delta
              && mode == prefs.mode;
      }
      return eq;
  }

  public int hashCode() {
      long lLat = Double.doubleToRawLongBits(latitude);
      long lLng = Double.doubleToRawLongBits(longitude);
      // Folds both 32-bit halves of each coordinate into the hash. Shifting mode by 2 keeps equal
      // small delta and mode values from cancelling out; delta 1 and mode 1 give 1 ^ 4 = 5 rather
      // than 0.
      return (query == null ? 0 : query.hashCode())
          ^ (int) (lLat >>> 32)
          ^ (int) lLat
          ^ (int) (lLng >>> 32)
          ^ (int) lLng
          ^ delta
          ^ (mode << 2);
  }

  //|
  //| Public Instance Methods
  //|

  public void copy(Prefs prefs) {
      // Null resets to defaults: an empty query, no coordinates, the first distance and mode 2.
      if (prefs == null) {
          query = "";
          latitude = Double.NaN;
          longitude = Double.NaN;
          delta = 0;
          mode = 2;
      } else {
          query = prefs.query;
          latitude = prefs.latitude;
          longitude = prefs.longitude;
          delta = prefs.delta;
          mode = prefs.mode;
      }
  }

  public int getDelta() {
      return delta;
  }

  public double getLatitude() {
      return latitude;
  }

  public double getLatitudeDelta() {
      // The three spans are 15, 40 and 80 divided by 111.1, the same numerators and divisor that
      // getLongitudeDelta uses.
      double latd = 0.135013501350135;
      switch (delta) {
      case 1:
          latd = 0.36003600360036003;
          break;
      case 2:
          latd = 0.7200720072007201;
          break;
      }
      return latd;
  }

  public double getLongitude() {
      return longitude;
  }

  public double getLongitudeDelta() {
      double latw = 111.1;
      // Scales 111.1 by the cosine of the latitude, so the span widens away from the equator. At
      // latitude 60, lngw is 55.55, and delta 0 gives 15 / 55.55, about 0.27. Without coordinates
      // the NaN latitude makes the result NaN.
      double lngw = Math.cos(latitude * Math.PI / 180) * latw;
      double lngd = 15.0 / lngw;
      switch (delta) {
      case 1:
          lngd = 40.0 / lngw;
          break;
      case 2:
          lngd = 80.0 / lngw;
          break;
      }
      return lngd;
  }

  public int getMode() {
      return mode;
  }
  
  public String getQuery() {
      return query;
  }
  
  public String getTitle(Activity act) {
      String title = "";
      if (hasCoordinates()) {
          switch (mode) {
          case 0:
              title = act.getString(R.string.prefsTitlePublicNear);
              break;
          case 1:
              title = act.getString(R.string.prefsTitlePrivateNear);
              break;
          default:
              title = act.getString(R.string.prefsTitleNear);
          }
          // Only the near titles receive the query, as format argument 0.
          title = MessageFormat.format(title, query);
      } else {
          switch (mode) {
          case 0:
              title = act.getString(R.string.prefsTitlePublicAnywhere);
              break;
          case 1:
              title = act.getString(R.string.prefsTitlePrivateAnywhere);
              break;
          default:
              title = act.getString(R.string.prefsTitleAnywhere);
          }
      }
      return title;
  }
  
  public boolean hasCoordinates() {
      return !(Double.isNaN(latitude) || Double.isNaN(longitude));
  }
  
  public void setDelta(int delta) {
      this.delta = delta;
  }

  public void setLatitude(double latitude) {
      this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
      this.longitude = longitude;
  }

  public void setMode(int mode) {
      this.mode = mode;
  }
  
  public void setQuery(String query) {
      this.query = query;
  }
}
