package app.jobs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import org.junit.Test;

public class JobDelegatesTest {

    @Test
    public void cancelLooksTheJobUpUnderItsKeyWithOrWithoutTheCause() {
        List<Object> asked = new ArrayList<>();
        CoroutineContext context = new CoroutineContext() {
            @Override public <E extends Element> E get(Key<E> key) {
                asked.add(key);
                return null;
            }
            @Override public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
                return initial;
            }
            @Override public CoroutineContext plus(CoroutineContext other) {
                return other;
            }
            @Override public CoroutineContext minusKey(Key<?> key) {
                return this;
            }
        };
        CancellationException cause = new CancellationException("causa");

        JobDelegates.cancelDefault(context, cause, 1, null); // bit 0: the cause is dropped
        JobDelegates.cancelDefault(context, cause, 2, null); // bit 0 clear: the cause is kept
        JobDelegates.cancel(context, null);

        assertEquals(Arrays.asList(CancellableJob.Key, CancellableJob.Key, CancellableJob.Key), asked);
    }
}
