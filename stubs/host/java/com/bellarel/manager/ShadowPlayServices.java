package com.bellarel.manager;

import android.content.Context;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part under Robolectric: the device's Play services are present (no Play services
 * exist under Robolectric, where GoogleApiAvailability would answer SERVICE_MISSING).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) { return 0; }
}
