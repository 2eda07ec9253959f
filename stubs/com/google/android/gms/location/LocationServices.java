// Stand-in for Play services location: the fused provider, never connected here, has no last fix.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = client -> null;
}
