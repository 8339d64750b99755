/*
 * Picks the first screen at launch from the session the application already holds: a non-empty
 * session token opens MainActivity, and anything else opens PreLoginActivity. Outside debug builds
 * it first tags the analytics tracker with the stored user id and initialises AnalyticsHelper.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import analytics.AnalyticsHelper;
import analytics.Tracker;
import util.AppFlags;
import util.StringUtils;

/**
 * Pantalla inicial. Abre la pantalla principal si hay sesión guardada y, si no, la de acceso.
 */
public class Splash extends Activity {

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);

        // Se guarda la pantalla actual
        AppBellarel.getInstance().setCurrentActivity(this);

        if (!AppFlags.debug) {
            // Tracker
            AppBellarel application = (AppBellarel) getApplication();
            Tracker tracker = application.getTracker(AppBellarel.TrackerType.APP_TRACKER);

            // Set the user ID using signed-in user_id.
            if(AppBellarel.getInstance().getSession() != null && AppBellarel.getInstance().getSession().getId() != 0) {
                tracker.set("&uid", "" + AppBellarel.getInstance().getSession().getId());
            }

            AnalyticsHelper.getInstance(this).init(application);
        }

        // Both branches call finish, so Back from the next screen doesn't return here.
        if(AppBellarel.getInstance().getSession()!=null && StringUtils.isNotEmpty(AppBellarel.getInstance().getSession().getSession())){

            Intent intent = new Intent(Splash.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();

        }else {

            Intent intent = new Intent(Splash.this, PreLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }
}
