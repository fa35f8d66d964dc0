// Stand-in for Google Play services' UiSettings (not served here): it only remembers the switches.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean compassEnabled = true;
	private boolean myLocationButtonEnabled = true;

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
