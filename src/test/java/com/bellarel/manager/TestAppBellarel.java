package com.bellarel.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import androidx.core.content.FileProvider;
import com.bellarel.manager.backend.ApiServer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric runs "Test" + the manifest's application class in its place when it is on the test
 * class path. It adds what a device does and Robolectric does not: creating the manifest's
 * content providers (PicassoProvider gives Picasso.get() its context; FileProvider's cached roots are cleared). It also starts the backend
 * API stand-in on a free 127.0.0.1 port and points the app at it (the bellarel.server setting),
 * all before AppBellarel.onCreate. After each test it lets that test's pending tasks end against its
 * own stand-in, so none reaches the next test's.
 */
public class TestAppBellarel extends AppBellarel implements TestLifecycleApplication {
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
            // FileProvider keeps the storage roots of the process's first application; each has its own.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            if (server != null) server.stop();
            server = new ApiServer().start(0);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("bellarel.server", server.getUrl());
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Waits for the tasks queued on the serial executor, then runs the main looper's due messages,
     * until both are idle; a wait that runs out of time fails the test that left the work behind.
     */
    @Override
    public void afterTest(Method method) {
        try {
            while (true) {
                FutureTask<Void> end = new FutureTask<>(() -> null);
                AsyncTask.SERIAL_EXECUTOR.execute(end);
                end.get(30, TimeUnit.SECONDS);
                if (shadowOf(getMainLooper()).isIdle()) return;
                shadowOf(getMainLooper()).idle();
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new AssertionError("Background work of " + method.getName() + " did not end", e);
        }
    }
}
