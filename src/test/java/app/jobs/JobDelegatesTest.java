/*
 * Tests the static cancel helpers of JobDelegates against a hand-made context element that records
 * every cancel call it gets. cancelDefault takes a bit mask, and the lowest bit of that mask
 * decides whether the given cause is passed on or replaced by null. Both helpers must also accept
 * a context that holds no job.
 */
package app.jobs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import org.junit.Test;

public class JobDelegatesTest {

    /** A context holding only a job that records each cancel it gets. */
    static class RecordingJob implements CancellableJob {
        /**
         * Causes are stored in call order; a null entry marks a call that arrived without a cause.
         */
        final List<CancellationException> received = new ArrayList<>();

        @Override public void cancel(CancellationException cause) {
            received.add(cause);
        }
        @Override public Key<?> getKey() {
            return CancellableJob.Key;
        }
        @SuppressWarnings("unchecked")
        @Override public <E extends Element> E get(Key<E> key) {
            // Only its own key is answered, so a lookup by CancellableJob.Key finds this job and a
            // lookup by any other key finds nothing.
            return key == CancellableJob.Key ? (E) this : null;
        }
        @Override public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
            return operation.invoke(initial, this);
        }
        @Override public CoroutineContext plus(CoroutineContext other) {
            return other;
        }
        @Override public CoroutineContext minusKey(Key<?> key) {
            // Removing its own key leaves the empty context, as for any context made of a single
            // element.
            return key == CancellableJob.Key ? EmptyCoroutineContext.INSTANCE : this;
        }
    }

    @Test
    public void cancelHandsTheJobTheCauseUnlessBitZeroOfTheMaskDropsIt() {
        RecordingJob job = new RecordingJob();
        CancellationException cause = new CancellationException("causa");

        JobDelegates.cancel(job, cause);
        JobDelegates.cancelDefault(job, cause, 0, null); // bit 0 clear: the cause is kept
        JobDelegates.cancelDefault(job, cause, 1, null); // bit 0 set: the cause is dropped
        JobDelegates.cancelDefault(job, cause, 3, null);

        // Traced: cancel keeps the cause; mask 0 has bit 0 clear, so the cause is kept; masks 1
        // and 3 both have bit 0 set, so null is passed. That gives cause, cause, null, null.
        assertEquals(Arrays.asList(cause, cause, null, null), job.received);
    }

    @Test
    public void cancelDoesNothingWhenTheContextHoldsNoJob() {
        CancellationException cause = new CancellationException("causa");

        // There is no assertion: the test passes as long as neither call throws on a context
        // without a job.
        JobDelegates.cancel(EmptyCoroutineContext.INSTANCE, cause);
        JobDelegates.cancelDefault(EmptyCoroutineContext.INSTANCE, cause, 1, null);
    }
}
