/*
 * Supplies the client factory used by SmsRetrieverClient's Api instance: when the GoogleApi
 * framework needs a client, it calls buildClient. That method passes the context, looper, client
 * settings and both connection callbacks to the zzw constructor. The NoOptions argument carries
 * nothing and is not used.
 */
package sms;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.internal.auth_api_phone.zzw;

final class SmsRetrieverClientBuilder extends Api.AbstractClientBuilder<zzw, Api.ApiOptions.NoOptions>
{
	@Override
	public final zzw buildClient(Context context, Looper looper, ClientSettings clientSettings, Api.ApiOptions.NoOptions options,
		ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		return new zzw(context, looper, clientSettings, callbacks, failedListener);
	}
}
