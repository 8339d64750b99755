/*
 * Tests the suggestion screen, reached as a user reaches it, through MainActivity's drawer entry.
 * Three cases are covered: an accepted send, a refused send and a send to a stopped server. After
 * each click they wait for the reply and check whether the screen finishes, the latest toast, and
 * what the server or the text field holds.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ExpandableListView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SugerenciasTest {

    /** H6: send a suggestion → stored, toast, the screen closes. */
    @Test
    public void sendSuggestion() throws Exception {
        int userId = Screens.signIn("ana@example.com");
        SugerenciasActivity activity = fromMainDrawer(userId);
        ((EditText) activity.findViewById(R.id.sugerencia)).setText("Exportar el calendario a PDF");
        shadowOf(activity).clickMenuItem(R.id.action_enviar);
        // Finishing the activity is the sign of success, and it must happen within 10000 ms.
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals("Sugerencia enviada. ¡Gracias!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Exportar el calendario a PDF"), TestAppBellarel.server.suggestions(userId));
    }

    /** A rejected suggestion shows the server's reason and the screen stays open. */
    @Test
    public void rejectedSuggestionKeepsScreen() throws Exception {
        SugerenciasActivity activity = fromMainDrawer(Screens.signIn("ana@example.com"));
        // No text is set, so an empty suggestion is sent and the server refuses it with its
        // message.
        shadowOf(activity).clickMenuItem(R.id.action_enviar);
        assertTrue(Screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000)); // the reply is handled
        assertFalse(activity.isFinishing());
        assertEquals("Escribe tu sugerencia", ShadowToast.getTextOfLatestToast());
    }

    /** A send that fails (server unreachable) says so; the screen and its text stay. */
    @Test
    public void failedSendKeepsScreen() throws Exception {
        SugerenciasActivity activity = fromMainDrawer(Screens.signIn("ana@example.com"));
        ((EditText) activity.findViewById(R.id.sugerencia)).setText("Exportar el calendario a PDF");
        // The server is stopped before the click, so the request fails and the app's
        // R.string.noconex toast is expected.
        TestAppBellarel.server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_enviar);
        assertTrue(Screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.noconex), ShadowToast.getTextOfLatestToast());
        assertEquals("Exportar el calendario a PDF", ((EditText) activity.findViewById(R.id.sugerencia)).getText().toString());
    }

    /** Main's drawer entry "Sugerencias", as the user reaches the screen. */
    private static SugerenciasActivity fromMainDrawer(int userId) throws InterruptedException {
        // The organizer is added before MainActivity is built, so that whatever Main loads during
        // setup already finds it.
        TestAppBellarel.server.addOrganizer(userId, "Club Ana");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        // Right after setup the drawer's adapter can still be null, so the groups are read only
        // once it is set.
        assertTrue(Screens.idleUntil(() -> drawer.getExpandableListAdapter() != null, 10000));
        int entry = 0;
        while (!"Sugerencias".equals(drawer.getExpandableListAdapter().getGroup(entry))) entry++;
        drawer.performItemClick(drawer.getChildAt(entry), entry, entry);
        // SugerenciasActivity is built from the very intent that Main started, so it gets the same
        // extras it would get in the app.
        return Robolectric.buildActivity(SugerenciasActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }
}
