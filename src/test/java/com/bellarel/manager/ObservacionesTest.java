/*
 * Robolectric tests of the match screen's minutes notes. `withNotes` stores notes on a seeded
 * league's first game, and `shownNotes` reads the notes tab. The tests check that the notes are
 * shown and that they pass to `AddObservacionPartidoActivity` and back by intent extra
 * `observacion`. A returned text, even an empty one, must be shown and saved. The editor screen is
 * also run alone to check the text it starts with and returns.
 */
package com.bellarel.manager;

import static com.bellarel.manager.PartidoTest.api;
import static com.bellarel.manager.PartidoTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.bellarel.manager.PartidoTest.Liga;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Area E: the minutes notes (jobs E18-E20). */
@RunWith(RobolectricTestRunner.class)
public class ObservacionesTest {

    /**
     * Writes `observaciones_acta` on the first game through the API before any screen opens, so
     * the notes tab loads them from the server.
     */
    private static Liga withNotes(String notes) throws Exception {
        Liga liga = Liga.seed();
        api("juegos/guardar_partido", "partido", new JSONObject().put("id", liga.games.get(0)).put("observaciones_acta", notes));
        return liga;
    }

    private static String shownNotes(Activity activity) {
        return ((TextView) activity.findViewById(R.id.texto_observacion)).getText().toString();
    }

    /** E18: the notes tab shows the match's minutes notes. */
    @Test
    public void showsNotes() throws Exception {
        Activity activity = withNotes("El árbitro llegó tarde").open();
        assertEquals("El árbitro llegó tarde", shownNotes(activity));
    }

    /** E19: "edit" opens the editor with the notes; the text it returns (here emptied) is saved with the match. */
    @Test
    public void editedNotesAreSaved() throws Exception {
        Liga liga = withNotes("Lluvia");
        liga.pay();
        Activity activity = liga.open();
        activity.findViewById(R.id.add_observaciones).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddObservacionPartidoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Lluvia", editor.getStringExtra("observacion"));

        // An empty text is returned on purpose: it must replace "Lluvia", not be ignored, both on
        // screen and in the saved game.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("observacion", ""));
        assertEquals("", shownNotes(activity));
        save(activity);
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals("", liga.game().getString("observaciones_acta"));
    }

    /** E20: the editor starts from the notes given and returns the edited text. */
    @Test
    public void editorReturnsText() {
        // Built directly, with no match screen, so only the editor's handling of the `observacion`
        // extra is tested.
        Intent intent = new Intent(AppBellarel.getInstance(), AddObservacionPartidoActivity.class).putExtra("observacion", "Lluvia");
        AddObservacionPartidoActivity activity = Robolectric.buildActivity(AddObservacionPartidoActivity.class, intent).setup().get();
        EditText text = activity.findViewById(R.id.observacion);
        assertEquals("Lluvia", text.getText().toString());
        text.setText("Lluvia y viento");
        // The save menu item must finish the editor with `RESULT_OK` and the edited text in
        // `observacion`.
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Lluvia y viento", shadowOf(activity).getResultIntent().getStringExtra("observacion"));
    }
}
