// Stand-in for the Google Maps add-on's OverlayItem, which no registry serves.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker = null;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Null means the overlay's default marker. */
	public Drawable getMarker(int stateBitset) {
		// The state bits are ignored here, while the add-on sets them on the marker drawable
		// before returning it.
		return marker;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
