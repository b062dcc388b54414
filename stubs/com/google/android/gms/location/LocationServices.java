/*
 * Stand-in for Google Play services' LocationServices, which needs Play services running on a
 * device. Only the member this app calls; see FusedLocationProviderClient beside it.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
