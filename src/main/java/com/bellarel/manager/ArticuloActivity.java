/*
 * Shows a single help article. The article id and title are read from the intent extras, the
 * action bar is titled with the help string, and LoadArticuloTask is started. That task sends the
 * id to the "faqs/articulo" endpoint, parses the reply into an Announcement, and renders its body
 * as HTML in the WebView and its title in the TextView. The displayed title comes from the
 * response; the "titulo" extra is stored but not shown. Analytics reports are sent only outside
 * debug mode.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import api.client.ResponseParser;
import util.AppFlags;
import api.ApiRequest;
import analytics.AnalyticsHelper;
import task.BaseTask;
import api.model.Announcement;

public class ArticuloActivity extends AppCompatActivity{
	
	private Activity activity;
	private WebView webView;
	private RelativeLayout loadingLayout;
	private TextView tituloView;
	private int articuloId;
	private String titulo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_articulo);
		activity = this;
		
		if(!AppFlags.debug) {
	        AppBellarel app = (AppBellarel) getApplication();
	        // Creates and caches the app tracker in AppBellarel; the returned tracker is not kept
	        // here.
	        app.getTracker(AppBellarel.TrackerType.APP_TRACKER);
	    }
		
		loadingLayout = (RelativeLayout) findViewById(R.id.cargando);
		tituloView = (TextView) findViewById(R.id.titulo_articulo);
		
		Bundle extras = getIntent().getExtras();
		if(extras.containsKey("articulo_id")) {
			// When the extra is missing, articuloId keeps its default of 0, and that 0 is sent in
			// the request.
			articuloId = extras.getInt("articulo_id");		
		}
		
		if(extras.containsKey("titulo")) {
			titulo = extras.getString("titulo");
		}
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.ayuda));
		
		webView = (WebView) findViewById(R.id.articulo_webview);
		
		LoadArticuloTask task = new LoadArticuloTask();
		// fetchArticulo ignores its arguments, so an empty array is enough.
		task.start(new String[0]);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();

	    if (id == android.R.id.home) {
	    	onBackPressed();
	    	return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if(!AppFlags.debug) {
			AnalyticsHelper.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if(!AppFlags.debug) {
			AnalyticsHelper.getInstance(this).reportActivityStop(this);
		}
	}
	
	private class LoadArticuloTask extends BaseTask {
		
		private final ApiRequest request = new ApiRequest("faqs/articulo");
		/**
		 * Set when the response is unreadable or the request throws. This lets showArticulo tell a
		 * connection problem apart from a readable reply that parsed to null.
		 */
		private boolean failed;
		
		protected Announcement fetchArticulo(String... uri) {
			try {
				request.putInt("articulo_id", articuloId);
				String response = request.send(5);
				// failed is decided before parsing. A readable response that still parses to null
				// leaves failed false, so no connection toast appears.
				failed = ResponseParser.isUnreadable(response);
				return ResponseParser.parseArticle(response);
			} catch(Exception ex) {
				ex.printStackTrace();
				failed = true;
			}
			
			return null;
		}
		
		protected void showArticulo(Announcement articulo) {
			super.onPostExecute(articulo);
			// The loading layout is hidden on both success and failure. On failure the WebView
			// stays hidden and a failed request shows the connection message; a refusal from the
			// server has already shown its own.
			loadingLayout.setVisibility(View.GONE);
			if(articulo != null) {
				// The body is loaded as UTF-8 HTML with no base URL, so relative links in the body
				// have no origin to resolve against.
				webView.loadDataWithBaseURL(null, articulo.getBody(), "text/html", "UTF-8", null);
				tituloView.setText(articulo.getTitle());
				webView.setVisibility(View.VISIBLE);
		    } else if(failed) {
				Toast.makeText(activity, getString(R.string.noconex), Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			// The Object-typed override only casts and delegates; the real work is in
			// fetchArticulo.
			return fetchArticulo((String[]) params);
		}
		
		@Override
		protected void onPostExecute(Object params) {
			// Casts the result back to Announcement; a null result reaches showArticulo unchanged.
			showArticulo((Announcement) params);
		}
		
		@Override
		protected void onPreExecute() {
			// The WebView stays hidden until an article has been loaded into it.
			webView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
		}
		
	}
}
