/*
 * Abstract base for classes that serve as Google Play services API options.
 */
package app.gms.callbacks;

public abstract class ApiCallbackAdapter implements com.google.android.gms.common.api.Api.ApiOptions {
}
