// Stand-in for Google Play services' Marker (not served here): an id and what the options gave.
package com.google.android.gms.maps.model;

public final class Marker {

	private final String id;
	public final LatLng position;
	public final String title;
	public final String snippet;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public String getId() {
		return id;
	}
}
