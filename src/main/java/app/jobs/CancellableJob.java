package app.jobs;

import kotlin.coroutines.CoroutineContext;

public interface CancellableJob extends CoroutineContext.Element {
   JobKeyInstance Key = JobKeyInstance.INSTANCE;

   final class JobKeyInstance implements CoroutineContext.Key<CancellableJob> {
      /**
       * Single shared instance; the private constructor below keeps it the only one, so the Key
       * constant always refers to this object.
       */
      static final CancellableJob.JobKeyInstance INSTANCE = new CancellableJob.JobKeyInstance();

      private JobKeyInstance() {}
   }
}
