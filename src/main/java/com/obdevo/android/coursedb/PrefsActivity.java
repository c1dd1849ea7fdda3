/*
 * Lets the user edit search settings and returns them to the caller as the activity result. The
 * screen reads a Prefs from the intent extra, shows its query in a text field and shows its
 * distance and mode in two spinners. Each change replaces the result intent with the updated
 * Prefs. A centre point comes either from geocoding the typed text through LocationTask or from a
 * single device location fix, and both paths end in onLocation. Back is intercepted so that a
 * changed, non-empty query is geocoded before the screen closes.
 */
package com.obdevo.android.coursedb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Locale;

//+-----------------------------------------------------------------------------
//| Class
//+-----------------------------------------------------------------------------

public class PrefsActivity
    extends Activity
    implements AdapterView.OnItemSelectedListener,
               TextView.OnEditorActionListener,
               View.OnClickListener,
               LocationListener,
               LocationTask.OnLocationListener {
    
	//|
	//| Instance Fields
	//|
	
	private Prefs             data = null;
	/**
	 * Latest geocoding request, kept so that a new one can cancel it.
	 */
	private LocationTask geocode = null;
	/**
	 * Set when a back press started a geocode, so that press's key-up is swallowed.
	 */
	private boolean isBackPressed   = false;
	/**
	 * Set once a device location request is running; it makes onLocation close the screen.
	 */
	private boolean isLocating      = false;	
	
	//|
	//| Activity Lifecycle
	//|
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs);
        Serializable obj = getIntent().getSerializableExtra(Prefs.class.getName());
        // A missing extra, or one of another type, falls back to default settings.
        data = (Prefs) (obj instanceof Prefs ? obj : new Prefs());
        TextView text = (TextView) findViewById(R.id.optiontext);
        text.setText(data.getQuery());
        text.setOnEditorActionListener(this);
        Button geoloc = (Button) findViewById(R.id.optioncurrent);
        geoloc.setOnClickListener(this);
        // Devices whose default locale country is the USA get the mile list, and all others get
        // the kilometre list. In both lists the position is the Prefs delta.
        boolean isUSA = "usa".equalsIgnoreCase(Locale.getDefault().getISO3Country());
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, (isUSA
            ? R.array.distance_mile
            : R.array.distance_km), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner distanceSelect = (Spinner) findViewById(R.id.distance);
        distanceSelect.setAdapter(adapter);
        distanceSelect.setSelection(data.getDelta());
        distanceSelect.setOnItemSelectedListener(this);
        Spinner courseTypeSelect = (Spinner) findViewById(R.id.course_type);
        courseTypeSelect.setSelection(data.getMode());
        courseTypeSelect.setOnItemSelectedListener(this);
    }
  
    @Override
    protected void onDestroy() {
        // A current-location request still waiting for its fix ends with the screen.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }
  
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Only the first key-down of a back press is examined; auto-repeats go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            TextView text = (TextView) findViewById(R.id.optiontext);
            String query = text.getText().toString().trim();
            // An unchanged query falls through to the default back and leaves the last stored
            // result in place.
            if (!query.equals(data.getQuery())) {
                if (query.length() > 0) {
                    // Starts geocoding the new text and consumes the press, so the screen stays
                    // open.
                    onEditorAction(text, 0, null);
                    isBackPressed = true;
                    return handled;
                }
                // An emptied field clears the centre and stores the result, then the default back
                // handling closes the screen.
                data.setQuery(query);
                data.setLatitude(Double.NaN);
                data.setLongitude(Double.NaN);
                Intent intent = new Intent();
                intent.putExtra(data.getClass().getName(), data);
                setResult(RESULT_OK, intent);
            }
        }
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }
  
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key-up of a back press that started a lookup is consumed, so the next back leaves.
        if (keyCode == KeyEvent.KEYCODE_BACK && isBackPressed) {
            isBackPressed = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    //|
    //| Public Instance Methods: Implements AdapterView.OnItemSelectedListener
    //|
    
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A spinner position maps straight onto Prefs: the distance position becomes delta and the
        // course-type position becomes mode.
        switch (parent.getId()) {
        case R.id.distance:
            data.setDelta(position);
            break;
        case R.id.course_type:
            data.setMode(position);
            break;
        }
        // Each selection overwrites the result, so the caller gets the latest settings even when
        // the user leaves with back.
        Intent intent = new Intent();
        intent.putExtra(data.getClass().getName(), data);
        setResult(RESULT_OK, intent);
    }

    public void onNothingSelected(AdapterView<?> parent) {}

    //|
    //| Public Instance Methods: Implements TextView.OnEditorActionListener
    //|
    
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        String query = view.getText().toString().trim();
        // An earlier lookup is cancelled even when the new text is empty; in that case no new
        // lookup starts.
        if (geocode != null) {
            geocode.cancel(true);
        }
        if (query.length() > 0) {
            geocode = new LocationTask(this, this);
            geocode.execute("address", query);
        }
        // Returning false leaves the editor action to its default handling.
        return false;
    }

    //|
    //| Public Instance Methods: Implements View.OnClickListener
    //|

    public void onClick(View view) {
        // Asks for a coarse, free, low-power provider among the enabled ones. When none qualifies,
        // the button does nothing and isLocating stays false.
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_COARSE);
        crit.setCostAllowed(false);
        crit.setPowerRequirement(Criteria.POWER_LOW);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(crit, true);
        if (provider != null) {
            // Registers with a minimum interval of 60000 ms and a minimum distance of 5000 m;
            // onLocationChanged removes the registration after the first fix.
            locationManager.requestLocationUpdates(provider, 60000, 5000.0f, this);
            isLocating = true;
        }
    }

    //|
    //| Public Instance Methods: Implements LocationListener
    //|

    public void onLocationChanged(Location loc) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        TextView text = (TextView) findViewById(R.id.optiontext);
        // This label becomes the stored query, because onLocation reads the query back from the
        // field.
        text.setText(getString(R.string.prefsMe));
        onLocation(loc.getLatitude(), loc.getLongitude());
    }

    public void onProviderDisabled(String provider) {}

    public void onProviderEnabled(String provider) {}

    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Both branches reach empty handlers, so status changes have no effect.
        if (status == LocationProvider.AVAILABLE) {
            onProviderEnabled(provider);
        } else {
            onProviderDisabled(provider);
        }
    }

    //|
    //| Public Instance Methods: Implements LocationTask.OnLocationListener
    //|

    public void onLocation(double latitude, double longitude) {
        TextView text = (TextView) findViewById(R.id.optiontext);
        // The query comes from the field rather than from the geocoded address. A NaN pair from a
        // failed lookup stores no centre.
        data.setQuery(text.getText().toString().trim());
        data.setLatitude(latitude);
        data.setLongitude(longitude);
        Intent intent = new Intent();
        intent.putExtra(data.getClass().getName(), data);
        setResult(RESULT_OK, intent);
        // A geocode result alone keeps the screen open. Once a device location request has
        // started, any later result closes the screen.
        if (isLocating) {
            finish();
        }
    }

}
