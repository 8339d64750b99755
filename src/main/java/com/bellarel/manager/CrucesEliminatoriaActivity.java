/*
 * Shows a knockout bracket page by loading the URL passed in the "url" extra into a WebView with
 * JavaScript, DOM storage and zoom enabled. Nothing is loaded when the extra is missing or empty.
 * Outside debug builds, it reports activity start and stop to the analytics helper.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import analytics.AnalyticsHelper;
import util.AppFlags;
import util.StringUtils;

public class CrucesEliminatoriaActivity extends AppCompatActivity {

    private Activity activity;

    private WebView webView;

    private String url;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cruces_eliminatoria);

        this.activity = this;

        if( !AppFlags.debug ) {
            AppBellarel application = (AppBellarel) getApplication();
			application.getTracker( AppBellarel.TrackerType.APP_TRACKER );
        }

        Bundle bundle = this.getIntent().getExtras();
        // When the key is absent, url stays null and the WebView is left blank.
        if( bundle.containsKey( "url" ) ) {
            this.url = bundle.getString( "url" );
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setTitle( getString( R.string.eliminatoria ) );

        this.webView = (WebView)findViewById( R.id.webview );
        // se cargan ajustes del webview y se fuerza a usar javascript
        WebSettings webSetting = this.webView.getSettings();
        webSetting.setJavaScriptEnabled( true );
        webSetting.setDomStorageEnabled( true );
        webSetting.setBuiltInZoomControls( true );
        webSetting.setSupportZoom( true );
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        this.webView.setWebViewClient( new WebViewClient() );
        if( StringUtils.isNotEmpty( this.url ) )
            this.webView.loadUrl( this.url );
    }

    @Override
    public void onStart() {
        super.onStart();

        if( !AppFlags.debug ) {
            // Paired with the stop report in onStop. Both are skipped in debug builds.
            AnalyticsHelper.getInstance( this ).reportActivityStart( this );
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if( !AppFlags.debug ) {
            AnalyticsHelper.getInstance( this ).reportActivityStop( this );
        }
    }

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		if( item.getItemId() == android.R.id.home ) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected( item );
		}
	}
}
