package task;

import android.os.AsyncTask;

/**
 * The app's background task base: an AsyncTask whose start method always hands doInBackground a
 * real String[], because raw subclasses cast their params with (String[]) params.
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Runs the task with the given strings as its params: start(), start(x), start(a, b, c, d)
     * and start(String[]) all reach doInBackground as a String[].
     */
    @SuppressWarnings("unchecked")
    public void start(String... params) {
        execute((Params[]) params);
    }
}
