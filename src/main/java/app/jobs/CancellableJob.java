/*
 * Coroutine context element that can be cancelled with a cause, and is found in a context through
 * the shared Key singleton.
 */
package app.jobs;

import kotlin.coroutines.CoroutineContext;

import java.util.concurrent.CancellationException;

public interface CancellableJob extends CoroutineContext.Element {
   JobKeyInstance Key = JobKeyInstance.INSTANCE;

   void cancel(CancellationException cause);

   final class JobKeyInstance implements CoroutineContext.Key<CancellableJob> {
      static final CancellableJob.JobKeyInstance INSTANCE = new CancellableJob.JobKeyInstance();

      private JobKeyInstance() {}
   }
}
