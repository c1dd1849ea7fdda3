/*
 * Runs a course search request and passes the JSON response to a CourseAdapter and a
 * CourseOverlay. The activity is optional. With a null activity no progress dialog or toast
 * appears, but the response still reaches the adapter and overlay. Cancelling sends null to both.
 */
package com.obdevo.android.coursedb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import org.json.JSONObject;

//+-----------------------------------------------------------------------------
//| Class
//+-----------------------------------------------------------------------------

public class SearchTask extends JsonRequestTask {
  
  //|
  //| Instance Fields
  //|
  
  private       AlertDialog   alert     = null;
  private final Activity      act;
  private final CourseAdapter adapter;
  private final CourseOverlay overlay;
  
  //|
  //| Constructors
  //|
  
  public SearchTask(Activity act, final String urlString, CourseAdapter adapter, CourseOverlay overlay) {
      super(urlString);
      this.act = act;
      this.adapter = adapter;
      this.overlay = overlay;
  }
  
  //|
  //| Protected Methods: Implements Request Execution Notifications
  //|
  
  protected void onCancelled() {
      // alert stays null when no activity was given.
      if (alert != null) {
          alert.cancel();
      }
      adapter.setJSON(null);
      overlay.setJSON(null);
  }

  protected void onPostExecute(JSONObject json) {
      if (alert != null) {
          alert.cancel();
      }
      // A failed request passes null here, the same value onCancelled sends.
      adapter.setJSON(json);
      overlay.setJSON(json);
      if ((act != null)) {
          if (json == null) {
              Toast.makeText(act, act.getString(R.string.cannotConnect), Toast.LENGTH_LONG).show();
          } else if (adapter.getCount() == 0) {
              Toast.makeText(act, act.getString(R.string.notFound), Toast.LENGTH_LONG).show();
          }
      }
  }

  protected void onPreExecute() {
      if ((act != null)) {
          alert = new AlertDialog.Builder(act)
              .setTitle(act.getString(R.string.app_name))
              .setMessage(act.getString(R.string.searching))
              .setNegativeButton(act.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      // Lets the user abort the search from the progress dialog.
                      cancel(true);
                  }
              })
              .show();
      }
  }

}
