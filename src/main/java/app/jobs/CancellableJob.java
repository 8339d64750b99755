package app.jobs;

import coroutine.Job;

public interface CancellableJob extends Job.JobKey {
   JobKeyInstance Key = JobKeyInstance.INSTANCE;

   final class JobKeyInstance implements Job.JobElement {
      /**
       * Single shared instance; the private constructor below keeps it the only one, so the Key
       * constant always refers to this object.
       */
      static final CancellableJob.JobKeyInstance INSTANCE = new CancellableJob.JobKeyInstance();

      private JobKeyInstance() {}
   }
}
