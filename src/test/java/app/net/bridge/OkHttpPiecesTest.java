/*
 * Tests NamedRunnable, which renames the running thread from a format string while execute runs,
 * and the EMPTY AuthHandler constant. The thread's real name is saved and restored in finally, so
 * the rename checks cannot leak into other tests on the same thread.
 */
package app.net.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.network.auth.AuthHandler;
import org.junit.Test;

/** The okhttp3 3.10.0 pieces: NamedRunnable and AuthHandler. */
public class OkHttpPiecesTest {

    @Test
    public void namedRunnableNamesTheThreadWhileItRunsAndRestoresIt() {
        Thread thread = Thread.currentThread();
        String original = thread.getName();
        // A known name lets the test tell a proper restore apart from the runner's default name.
        thread.setName("antes");
        try {
            String[] seen = new String[1];
            // The name is built like String.format, so "OkHttp %s #%d" with "llamada" and 7 gives
            // "OkHttp llamada #7".
            new NamedRunnable("OkHttp %s #%d", "llamada", 7) {
                @Override protected void execute() {
                    seen[0] = Thread.currentThread().getName();
                }
            }.run();
            assertEquals("OkHttp llamada #7", seen[0]);
            assertEquals("antes", thread.getName());

            try {
                new NamedRunnable("falla") {
                    @Override protected void execute() {
                        throw new IllegalStateException("x");
                    }
                }.run();
                fail();
            } catch (IllegalStateException expected) {
                // The old name is back even when execute throws, so the restore happens before the
                // exception leaves run.
                assertEquals("antes", thread.getName());
            }
        } finally {
            thread.setName(original);
        }
    }

    @Test
    public void emptyAuthHandlerAnswersNull() {
        // Passing null for both arguments still yields null.
        assertNull(AuthHandler.EMPTY.resolveRequest(null, null));
    }
}
