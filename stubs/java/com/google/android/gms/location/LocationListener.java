// Stand-in for Play services' location LocationListener (com.google.android.gms.location): device
// location services are not rebuilt here.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
