package sms;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

/**
 * Client for the SMS Retriever API.
 */
public abstract class SmsRetrieverClient extends GoogleApi
{

	/**
	 * Shared by every client. The key and builder must stay declared above apiInstance, because
	 * apiInstance reads them during static initialization.
	 */
	private static final Api.ClientKey				clientKey		= new Api.ClientKey();
	private static final Api.AbstractClientBuilder	clientBuilder	= new SmsRetrieverClientBuilder();
	private static final Api						apiInstance		= new Api("SmsRetriever.API", clientBuilder, clientKey);

	/**
	 * Construct a client wrapping an {@link Activity}.
	 */
	public SmsRetrieverClient(Activity activity)
	{
		// NO_OPTIONS matches the NoOptions options type that the builder is declared with.
		super(activity, apiInstance, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
	}

	/**
	 * Construct a client wrapping a {@link Context}.
	 */
	public SmsRetrieverClient(Context context)
	{
		super(context, apiInstance, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
	}
}
