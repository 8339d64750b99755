package com.bellarel.manager;

import android.content.Context;
import com.google.android.gms.security.ProviderInstaller;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part under Robolectric: the device's Play services install the security provider
 * (here the JVM's own providers stay in place).
 */
@Implements(ProviderInstaller.class)
public class ShadowProviderInstaller {
    @Implementation
    protected static void installIfNeeded(Context context) { }
}
