// Stand-in for the Google Maps add-on's Overlay, which no registry serves.
package com.google.android.maps;

/**
 * Empty here, unlike the add-on's Overlay, which has draw and onTap hooks to override.
 */
public abstract class Overlay {
}
