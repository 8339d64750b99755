/*
 * Stand-in for com.google.android.gms.internal.auth-api-phone.zzw (play-services-auth-api-phone 18.0.2),
 * the GmsClient of the SMS Retriever API that sms.SmsRetrieverClientBuilder builds. The real class lives
 * in a package whose name has hyphens, which Java source cannot name; this one keeps its constructor, its
 * service id (126), descriptor, start action and minimum APK version. Its service interface is the
 * binder's local interface, or a plain IInterface over the binder (the real zzh proxy is internal too).
 */
package com.google.android.gms.internal.auth_api_phone;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class zzw extends GmsClient<IInterface> {

    private static final String DESCRIPTOR = "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService";

    public zzw(Context context, Looper looper, ClientSettings clientSettings,
               ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        super(context, looper, 126, clientSettings, callbacks, failedListener);
    }

    @Override
    public int getMinApkVersion() {
        return 12451000;
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local != null ? local : () -> binder;
    }

    @Override
    protected String getServiceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.auth.api.phone.service.SmsRetrieverApiService.START";
    }
}
