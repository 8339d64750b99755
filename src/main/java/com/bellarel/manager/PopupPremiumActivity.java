/*
 * Shows the premium upsell screen whose button opens PagoPlanActivity, returns result code 205 and
 * closes. When started with mostrar_limite true it shows the content and the trial title at once.
 * Otherwise CheckTrialLimitTask hides the content behind a loading view, asks the server, and
 * reveals the trial title only if the response's mostrar_limite is true.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import api.client.ResponseParser;
import api.model.ApiResponse;

import util.AppFlags;
import api.ApiRequest;
import task.BaseTask;
import analytics.AnalyticsHelper;

public class PopupPremiumActivity extends AppCompatActivity {

	private Activity activity;
	private Button premiumButton;
	private TextView trialTitle;
	private ScrollView contentScroll;
	private LinearLayout loadingLayout;

	/**
	 * Defaults to false when the extra is missing, so the server check runs.
	 */
	private boolean showLimit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_premium);


		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setElevation(0.0F);

		activity = this;

		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			if (extras.containsKey("mostrar_limite"))
				showLimit = extras.getBoolean("mostrar_limite");
		}

		loadingLayout = (LinearLayout)findViewById(R.id.cargando);
		contentScroll = (ScrollView)findViewById(R.id.contenido);
		trialTitle = (TextView)findViewById(R.id.titulo_prueba_gratis);
		premiumButton = (Button)findViewById(R.id.bt_hazte_premium);
		// The payment screen is started before finish, so it opens in place of this popup while
		// the caller receives 205.
		premiumButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, PagoPlanActivity.class);
				startActivity(intent);

				setResult(205);
				finish();
			}
		});

		if (!AppFlags.debug) {
			AppBellarel appBellarel = (AppBellarel) getApplication();
			appBellarel.getTracker(AppBellarel.TrackerType.APP_TRACKER);
		}

		if (showLimit == false)
		{
			(new CheckTrialLimitTask()).start(new String[0]);
		}
		else {
			loadingLayout.setVisibility(View.GONE);
			contentScroll.setVisibility(View.VISIBLE);
			premiumButton.setVisibility(View.VISIBLE);
			trialTitle.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	/**
	 * Calls the same trial endpoint as the save check in PartidoActivity but reads mostrar_limite
	 * instead.
	 */
	private class CheckTrialLimitTask extends BaseTask
	{
		private final ApiRequest request;
		public CheckTrialLimitTask()
		{
			this.request = new ApiRequest("perfil/comprobar_prueba_gratuita");
		}

		@Override
		protected void onPreExecute() {
			contentScroll.setVisibility(View.GONE);
			premiumButton.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
		}

		protected ApiResponse doInBackground(String... strings) {
			try
			{
				String serverResponse = request.send(5);
				return ResponseParser.parseSuccessfulResponse(serverResponse);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				return null;
			}
		}

		/**
		 * Content and button are shown whatever the outcome, so a failed request still lets the
		 * user go premium. The title appears only when the flag is true; a missing key throws, is
		 * logged and leaves the title as it was.
		 */
		protected void onPostExecute(ApiResponse result)
		{
			loadingLayout.setVisibility(View.GONE);
			contentScroll.setVisibility(View.VISIBLE);
			premiumButton.setVisibility(View.VISIBLE);

			try
			{

				if (result != null) {
					if (result.getJson().getBoolean("mostrar_limite") == true)
						trialTitle.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * Casts BaseTask's untyped callbacks through to the typed versions above.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((ApiResponse) result);
		}
	}

	/**
	 * Analytics reporting is skipped in debug builds, as in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!AppFlags.debug) {
			AnalyticsHelper.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!AppFlags.debug) {
			AnalyticsHelper.getInstance(this).reportActivityStop(this);
		}
	}
}
