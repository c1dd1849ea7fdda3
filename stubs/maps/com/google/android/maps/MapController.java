// Stand-in for the Google Maps add-on's MapController, which no registry serves: it keeps the
// centre and span that it is given and moves no map.
package com.google.android.maps;

public class MapController {
	private GeoPoint center = null;
	private int latSpanE6 = 0;
	private int lngSpanE6 = 0;

	public void setCenter(GeoPoint point) {
		center = point;
	}

	public void zoomToSpan(int latSpanE6, int lngSpanE6) {
		this.latSpanE6 = latSpanE6;
		this.lngSpanE6 = lngSpanE6;
	}

	public GeoPoint getCenter() {
		return center;
	}

	/**
	 * The span is returned exactly as given, while the add-on rounds it to the zoom level it
	 * picks.
	 */
	public int getLatitudeSpan() {
		return latSpanE6;
	}
}
