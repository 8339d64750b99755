package com.bellarel.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part under Robolectric: the Google Maps renderer. The real MapFragment draws with the
 * renderer that the device's Play services hold, and none exists here. This shadow gives the
 * fragment an empty view, and getMapAsync hands the app a real GoogleMap whose delegate draws
 * nothing: it only keeps what the app asks of the map (markers, camera target, location layer,
 * click listener). A test reads those, and tap(LatLng) reports a tap as the renderer would.
 */
@Implements(MapFragment.class)
public class ShadowMapFragment {
    /** The markers on the map, in the order added (clear() empties it). */
    public static final List<MarkerOptions> markers = new ArrayList<>();
    /** Where the camera was last moved or animated to. */
    public static LatLng camera;
    /** The map handed to the app, once its onMapReady has run. */
    public static GoogleMap map;
    /** Whether the app turned the device-location layer on. */
    public static boolean myLocationEnabled;
    private static Object clickListener;
    private static Method clickMethod;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        // As MapsInitializer does, the factories get their delegates before the map is used.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (m, a) -> ObjectWrapper.wrap(a == null ? null : a[0])));
        BitmapDescriptorFactory.zza(proxy(zzi.class, (m, a) -> ObjectWrapper.wrap(a == null ? null : a[0])));
        GoogleMap ready = new GoogleMap(proxy(IGoogleMapDelegate.class, ShadowMapFragment::mapCall));
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onMapReady(ready);
            map = ready;
        });
    }

    /** A tap on the map at that point, passed to the app's OnMapClickListener. */
    public static void tap(LatLng point) throws ReflectiveOperationException {
        clickMethod.invoke(clickListener, point);
    }

    /** Forgets the map of an earlier test (a test calls it first). */
    public static void reset() {
        markers.clear();
        map = null;
        camera = null;
        myLocationEnabled = false;
        clickListener = null;
        clickMethod = null;
    }

    private static Object mapCall(Method method, Object[] args) throws ReflectiveOperationException {
        switch (method.getName()) {
            case "getUiSettings":
                return proxy(IUiSettingsDelegate.class, (m, a) -> null);
            case "clear":
                markers.clear();
                return null;
            case "addMarker":
                markers.add((MarkerOptions) args[0]);
                return null;
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                camera = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                return null;
            case "setMyLocationEnabled":
                myLocationEnabled = (Boolean) args[0];
                return null;
            case "setOnMapClickListener":
                clickListener = args[0];
                for (Method m : method.getParameterTypes()[0].getMethods())
                    if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == LatLng.class) clickMethod = m;
                return null;
            default:
                return null;
        }
    }

    private interface Calls {
        Object answer(Method method, Object[] args) throws ReflectiveOperationException;
    }

    /** An implementation of a map interface that answers each call with calls (a primitive's default for null). */
    private static <T> T proxy(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getName().equals("equals")) return self == args[0];
            if (method.getName().equals("hashCode")) return System.identityHashCode(self);
            if (method.getName().equals("toString")) return type.getSimpleName();
            Object answer = calls.answer(method, args);
            Class<?> returned = method.getReturnType();
            return answer == null && returned.isPrimitive() && returned != void.class ? Array.get(Array.newInstance(returned, 1), 0) : answer;
        }));
    }
}
