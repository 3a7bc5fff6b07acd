// Stand-in for Play services' fused LocationListener (Play services can't run here): told of each
// new location fix.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
