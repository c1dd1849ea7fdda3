/*
 * Looks up a typed address through a geocoding service and reports its coordinates. Before the
 * request runs, the task shows a "searching" dialog that the user can cancel. The dialog is
 * dismissed when the request ends or is cancelled. After a finished request the task shows a toast
 * for one of three outcomes and passes latitude and longitude to the registered
 * OnLocationListener. When nothing was found or no response arrived, the listener receives a NaN
 * pair.
 */
package com.obdevo.android.coursedb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONObject;

//+-----------------------------------------------------------------------------
//| Class
//+-----------------------------------------------------------------------------

public class LocationTask extends JsonRequestTask {

  //|
  //| Constant Fields
  //|

  private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json?sensor=true";

  //|
  //| Instance Fields
  //|

  private OnLocationListener  listener = null;
  /**
   * Built in onPreExecute and dismissed by both onCancelled and onPostExecute.
   */
  private AlertDialog         alert    = null;
  private final Activity      act;

  //|
  //| Constructors
  //|

  LocationTask(Activity act, OnLocationListener listener) {
      super(GEOCODE_URL, false);
      this.act = act;
      this.listener = listener;
  }

  //|
  //| Protected Methods: Implements Request Execution Notifications
  //|

  protected void onCancelled() {
      alert.cancel();
  }

  protected void onPostExecute(JSONObject json) {
      alert.cancel();
      // Each step is null-safe. A missing response, an empty results array or a first result
      // without geometry.location all leave where null; for a response of {"results":[]} where is
      // null and the not-found toast appears.
      JSONArray results = (json == null ? null : json.optJSONArray("results"));
      JSONObject geo = (results == null ? null : results.optJSONObject(0));
      // Falls back to "?" when the first result has no formatted_address.
      String address = (geo == null ? null : geo.optString("formatted_address", "?"));
      JSONObject geom = (geo == null ? null : geo.optJSONObject("geometry"));
      JSONObject where = (geom == null ? null : geom.optJSONObject("location"));
      if (json == null) {
          Toast.makeText(act, act.getString(R.string.cannotConnect), Toast.LENGTH_LONG).show();
      } else if (where == null) {
          Toast.makeText(act, act.getString(R.string.prefsNotFound), Toast.LENGTH_LONG).show();
      } else {
          String text = MessageFormat.format(act.getString(R.string.prefsFound), address);
          Toast.makeText(act, text, Toast.LENGTH_LONG).show();
      }
      if (listener != null) {
          if (where == null) {
              listener.onLocation(Double.NaN, Double.NaN);
          } else {
              // optDouble gives NaN for a missing lat or lng key, so a partial location still
              // reaches the listener, as NaN.
              listener.onLocation(where.optDouble("lat"), where.optDouble("lng"));
          }
      }
  }

  protected void onPreExecute() {
      alert = new AlertDialog.Builder(act)
          .setTitle(act.getString(R.string.app_name))
          .setMessage(act.getString(R.string.searching))
          .setNegativeButton(act.getString(R.string.cancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  // Cancels the request this dialog belongs to.
                  cancel(true);
              }
          })
          .show();
  }

  //|
  //| Public Methods
  //|

  public void setOnLocationListener(OnLocationListener listener) {
      this.listener = listener;
  }


  //+-----------------------------------------------------------------------------
  //| Interface
  //+-----------------------------------------------------------------------------

  public static interface OnLocationListener {
      public void onLocation(double latitude, double longitude);
  }

}
