package com.bellarel.manager;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import com.bellarel.manager.backend.ApiServer;
import java.io.IOException;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric runs "Test" + the manifest's application class in its place when it is on the test
 * class path. It adds what a device does and Robolectric does not: creating the manifest's
 * content providers (PicassoProvider gives Picasso.get() its context). It also starts the backend
 * API stand-in on a free 127.0.0.1 port and points the app at it (the bellarel.server setting),
 * all before AppBellarel.onCreate.
 */
public class TestAppBellarel extends AppBellarel {
    /** The backend stand-in of the running application; a new one, empty, for each application. */
    public static ApiServer server;

    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info); // calls onCreate()
                ShadowContentResolver.registerProviderInternal(info.authority, provider);
            }
            if (server != null) server.stop();
            server = new ApiServer().start(0);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("bellarel.server", server.getUrl());
        super.onCreate();
    }
}
