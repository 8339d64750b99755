/*
 * Public entry points that forward to JobDefaultImpls; cancelDefault reaches cancelImplDefault,
 * which calls cancel here, so both paths end in cancelImpl.
 */
package app.jobs;

import kotlin.coroutines.CoroutineContext;

import java.util.concurrent.CancellationException;

public abstract class JobDelegates {
    public static final void cancel(CoroutineContext job, CancellationException cause) {
        JobDefaultImpls.cancelImpl(job, cause);
    }

    public static void cancelDefault(CoroutineContext job, CancellationException cause, int mask, Object unused) {
        JobDefaultImpls.cancelImplDefault(job, cause, mask, unused);
    }
}
