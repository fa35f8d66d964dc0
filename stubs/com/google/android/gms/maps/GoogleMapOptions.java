// Stand-in for Google Play services' GoogleMapOptions (not served here): the code only names it.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
