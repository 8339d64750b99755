/*
 * Holds process-wide state for the app. This covers a static instance, SharedPreferences-backed
 * values (cookie, session, flags), a lazily built tracker per TrackerType, and the server URLs
 * derived from the debug flag, a system property and the device language. onCreate must run first:
 * it opens the preferences and editor that every getter and setter uses, publishes the instance,
 * installs the security provider and then calls configureUrls. If the provider install throws,
 * onCreate returns before configureUrls, and the URL fields keep their initial values.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.multidex.MultiDex;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.HashMap;
import java.util.Locale;

import util.AppFlags;
import analytics.AnalyticsHelper;
import analytics.Tracker;
import com.google.android.gms.security.ProviderInstaller;
import api.model.SessionResponse;

public class AppBellarel extends Application {
	/**
	 * Stays null until onCreate assigns it, so getInstance() returns null before that point.
	 */
	private static AppBellarel instance = null;
	private Activity currentActivity;
	/**
	 * Cache filled only by getTracker, which creates each TrackerType's tracker at most once.
	 */
	HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    /**
     * Initial values; configureUrls overwrites all four fields.
     */
    private String apiUrl = "https://sportsapp.example/api/";
    private String recuperarPassUrl = "https://sportsapp.example/es/recuerda_pass";
    private String baseUrl = "https://sportsapp.example";
    private String termsUrl = "https://sportsapp.example/terms";

    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private String token;
    private SessionResponse session;

    public enum TrackerType { APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER }
    
    /**
     * Codes accepted by getUrl.
     */
    public static final byte URL_BASE = 0;
    public static final byte URL_API = 1;
    public static final byte URL_RECUPERAR_PASSW = 2;
    public static final byte URL_TERMS = 3;
    
    public static AppBellarel getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
    	return currentActivity;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext so secondary dex classes are available
        // before onCreate runs.
        MultiDex.install(this);
    }
    
    public String getCookie() {
    	return preferences.getString("cookie", "");
    }
    
    public SessionResponse getSession() {
    	// Missing preferences yield id 0 and an empty token, the same values setSession(null)
    	// writes.
    	int id = preferences.getInt("session_id", 0);
        String token = preferences.getString("session_token", "");
        
        // The session is built from preferences only while the cached field is null. Later calls
        // return the cached object until setSession replaces it.
        if(session == null) {
            session = new SessionResponse();
            session.setId(id);
            session.setSession(token);
        }
        
        return session;
    }
        
    /**
     * Synchronized so that concurrent first calls for one type cannot each create and store a
     * separate tracker.
     */
    public synchronized Tracker getTracker(TrackerType trackerId) {
        if(!trackers.containsKey(trackerId)) {
        	AnalyticsHelper analytics = AnalyticsHelper.getInstance(this);
            Tracker t;
            if (trackerId == TrackerType.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                t = analytics.newTracker("UA-XXXXXXXX-X");
            } else {
                // Any type other than APP_TRACKER and GLOBAL_TRACKER, so ECOMMERCE_TRACKER, takes
                // this branch.
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }
    
    public String getUrl(byte url) {
    	// Unknown codes match no case and keep this default, so getUrl((byte) 7) returns the API
    	// URL.
    	String url_string = apiUrl;
    	switch(url) {
    	case URL_BASE:
    		url_string = baseUrl;
    		break;
    	case URL_API:
    		url_string = apiUrl;
    		break;
    	case URL_RECUPERAR_PASSW:
    		url_string = recuperarPassUrl;
    		break;
        case URL_TERMS:
            url_string = termsUrl;
            break;
    	}
    	
    	return url_string;
    }
    
    public boolean isMensajeCalendario() {
    	return preferences.getBoolean("mensaje_calendario", true);
    }
    
    public boolean isConnected() {
    	ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo.State mobile = null;
    	NetworkInfo.State wifi = null;
    	
    	// If the mobile lookup throws, for example because getNetworkInfo returns null, the
    	// exception is swallowed and mobile stays null, so only wifi decides the result.
    	try {
    		mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
    	} catch(Exception ex) {
    		
    	}
    	wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
    	
        // CONNECTING counts as connected, so this returns true while either link is still being
        // established.
        return mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING || 
        		wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING;
    }
    
    public boolean isFl() {
    	return preferences.getBoolean("fl", true);
    }
    
    public void setCurrentActivity(Activity activity) {
    	currentActivity = activity;
    }
    
    public void setCookie(String cookie) {
    	editor.putString("cookie", cookie);
    	// commit() writes synchronously on the calling thread; every setter here commits
    	// immediately.
    	editor.commit();
    }
    
    public void setFl(boolean fl) {
    	editor.putBoolean("fl", fl);
    	editor.commit();
    }
    
    public void setSession(SessionResponse session) {
    	// A null session stores id 0 and an empty token and clears the cached field. The next
    	// getSession therefore rebuilds an object with id 0 and token "".
    	if(session != null) {
    	    editor.putInt("session_id", session.getId());
            editor.putString("session_token", session.getSession());
            editor.commit();
    	} else {
    	    editor.putInt("session_id", 0);
            editor.putString("session_token", "");
            editor.commit();
    	}
    	this.session = session;
    }
    
    public void setToken(String token) {
    	this.token = token;
    	editor.putString("tok", token);
    	editor.commit();
    }

    public void configureUrls() {
        // AppFlags must be initialised before AppFlags.debug is read just below.
        AppFlags.init(getApplicationContext());
        if (AppFlags.debug) {
            baseUrl = "https://test.sportsapp.example";
        } else {
            baseUrl = "https://sportsapp.example";
        }
        // The setting bellarel.server (e.g. http://127.0.0.1:8080), when set, replaces the base URL.
        baseUrl = System.getProperty("bellarel.server", baseUrl);
        // Derived after the system-property override, so an overridden server also moves the terms
        // URL.
        termsUrl = baseUrl + "/terms";

        // Only es, ca, fr, it and pt get their own path segment; any other language falls back to
        // /en. For example, "fr" gives apiUrl = base + "/fr/api/" and recuperarPassUrl = base +
        // "/fr/recuerda_pass".
        if (Locale.getDefault().getLanguage().equals("es")) {
            recuperarPassUrl = baseUrl + "/es";
            apiUrl = baseUrl + "/es";
        } else if (Locale.getDefault().getLanguage().equals("ca")) {
            recuperarPassUrl = baseUrl + "/ca";
            apiUrl = baseUrl + "/ca";
        } else if (Locale.getDefault().getLanguage().equals("fr")) {
            recuperarPassUrl = baseUrl + "/fr";
            apiUrl = baseUrl + "/fr";
        } else if (Locale.getDefault().getLanguage().equals("it")) {
            recuperarPassUrl = baseUrl + "/it";
            apiUrl = baseUrl + "/it";
        } else if (Locale.getDefault().getLanguage().equals("pt")) {
            recuperarPassUrl = baseUrl + "/pt";
            apiUrl = baseUrl + "/pt";
        } else {
            recuperarPassUrl = baseUrl + "/en";
            apiUrl = baseUrl + "/en";
        }
        // The suffixes are appended once after the language choice, so each branch sets only the
        // prefix.
        apiUrl += "/api/";
        recuperarPassUrl += "/recuerda_pass";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The preferences and editor are created before anything else, because every getter and
        // setter dereferences them.
        preferences = getSharedPreferences("mileyendasession", Context.MODE_PRIVATE);
        editor = preferences.edit();
        instance = this;

        try {
            // Updates the platform security provider through Google Play services before any
            // network URLs are configured.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Shows the Play services repair notification. The early return skips configureUrls.
            GoogleApiAvailability.getInstance().showErrorNotification(this, e.getConnectionStatusCode());
            return;
        } catch (GooglePlayServicesNotAvailableException e) {
            return;
        }

        configureUrls();
    }
    
    public void setMensajeCalendario(boolean mostrar) {
    	editor.putBoolean("mensaje_calendario", mostrar);
    	editor.commit();
    }
}
