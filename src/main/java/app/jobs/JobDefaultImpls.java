/*
 * Cancels the CancellableJob held by a coroutine context. The default-argument variant turns an
 * omitted cause into null and goes back through JobDelegates.cancel to cancelImpl.
 */
package app.jobs;

import kotlin.coroutines.CoroutineContext;

import java.util.concurrent.CancellationException;

abstract class JobDefaultImpls {
    public static final void cancelImpl(CoroutineContext job, CancellationException cause) {
        CancellableJob found = job.get(CancellableJob.Key);
        // A context with no such element is left alone.
        if (found != null) found.cancel(cause);
    }

    // Bit 0 of the mask means the cause argument was omitted
    public static void cancelImplDefault(CoroutineContext job, CancellationException cause, int mask, Object unused) {
        JobDelegates.cancel(job, (mask & 1) != 0 ? null : cause);
    }
}
