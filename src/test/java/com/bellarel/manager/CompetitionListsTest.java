/*
 * Checks MainActivity's two competition tabs, in progress and finished, against data seeded
 * through TestAppBellarel.server, reusing MainActivityTest's loadedMain, tab, names and FOOTER.
 * rows renders every adapter position through getView to read the label and colour a user would
 * see, tap clicks a row and returns what it started for a result, and fab picks the floating
 * button out of a tab's root. Tests cover listing by organizer and state, opening a competition
 * and reloading on its result, the footer's token login into the organizer website, and the FAB's
 * launch and scroll hiding.
 */
package com.bellarel.manager;

import static com.bellarel.manager.MainActivityTest.FOOTER;
import static com.bellarel.manager.MainActivityTest.loadedMain;
import static com.bellarel.manager.MainActivityTest.names;
import static com.bellarel.manager.MainActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.bellarel.manager.componentes.FloatingActionButton;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The two competition tabs: lists by organizer and state, opening a competition, the organizer's website, the FAB (jobs B6–B9). */
@RunWith(RobolectricTestRunner.class)
public class CompetitionListsTest {

    /**
     * Short aliases for the fragment classes that tab, names, rows and fab take to pick a tab.
     */
    private static final Class<CompetitionsInProgressFragment> EN_CURSO = CompetitionsInProgressFragment.class;
    private static final Class<CompetitionsFinishedFragment> FINALIZADAS = CompetitionsFinishedFragment.class;

    /** B6: two organizers with competitions in states 0..3: each tab lists exactly its own, grouped by organizer, with state label and colour. */
    @Test
    public void b6EachTabListsItsStatesByOrganizer() throws Exception {
        int userId = Screens.signIn("ana@example.com");
        // Two organizers with one competition per state 0 to 3; names end in the state number, so
        // each row shows which state it came from.
        for (String organizer : new String[] {"Club Ana", "Peña Ana"}) {
            int id = TestAppBellarel.server.addOrganizer(userId, organizer);
            for (int state = 0; state <= 3; state++)
                TestAppBellarel.server.setState(TestAppBellarel.server.addCompetition(id, organizer + " " + state, "Fútbol"), state);
        }
        MainActivity main = loadedMain();
        // Per organizer the tab shows a header, its competitions and FOOTER; in progress holds
        // states 1 and 0, finished holds 3 and 2, each tab with the higher state first.
        assertEquals(List.of("Club Ana", "Club Ana 1 · Publicada · #2E7D32", "Club Ana 0 · En configuración · #607D8B", FOOTER,
                "Peña Ana", "Peña Ana 1 · Publicada · #2E7D32", "Peña Ana 0 · En configuración · #607D8B", FOOTER), rows(main, EN_CURSO));
        assertEquals(List.of("Club Ana", "Club Ana 3 · Cancelada · #C62828", "Club Ana 2 · Finalizada · #1565C0", FOOTER,
                "Peña Ana", "Peña Ana 3 · Cancelada · #C62828", "Peña Ana 2 · Finalizada · #1565C0", FOOTER), rows(main, FINALIZADAS));
    }

    /** B7: tapping a competition opens Competicion with its extras; its result 2 reloads the list. */
    @Test
    public void b7TapOpensCompeticionAndReloadsOnReturn() throws Exception {
        int userId = Screens.signIn("ana@example.com");
        int club = TestAppBellarel.server.addOrganizer(userId, "Club Ana");
        int liga = TestAppBellarel.server.addCompetition(club, "Liga de invierno", "Fútbol");
        TestAppBellarel.server.setState(liga, 1);
        MainActivity main = loadedMain();

        // Row 0 is the organizer header, so row 1 is its first competition.
        Intent competicion = tap(main, EN_CURSO, 1).intent;
        assertEquals(CompeticionActivity.class.getName(), competicion.getComponent().getClassName());
        assertEquals(liga, competicion.getIntExtra("torneo_id", 0));
        assertEquals("Liga de invierno", competicion.getStringExtra("torneo_nombre"));
        // The URL extra is the server base plus "/torneo/" and the competition id.
        assertEquals(TestAppBellarel.server.getUrl() + "/torneo/" + liga, competicion.getStringExtra("torneo_url"));
        assertEquals(1, competicion.getIntExtra("torneo_estado", -1));
        assertEquals(club, competicion.getIntExtra("organizador_id", 0));

        TestAppBellarel.server.setState(liga, 2); // finished inside Competicion
        // Result code 2 with null data must reload the tab; the competition is now in state 2, so
        // only the header and footer remain in progress.
        shadowOf(main).receiveResult(competicion, 2, null);
        assertTrue(Screens.idleUntil(() -> names(main, EN_CURSO).equals(List.of("Club Ana", FOOTER)), 10000));
    }

    /** B8: the organizer's footer asks token_login and opens its website in the browser through /login-token, in both tabs. */
    @Test
    public void b8FooterOpensOrganizerWebsiteByToken() throws Exception {
        int userId = Screens.signIn("ana@example.com");
        int club = TestAppBellarel.server.addOrganizer(userId, "Club Ana");
        MainActivity main = loadedMain();
        // The website the login must forward to: the organizer page with fixed tracking
        // parameters.
        String website = TestAppBellarel.server.getUrl() + "/organizador/" + club
                + "?utm_campaign=apptoweb&utm_source=exampleapp&utm_medium=android&utm_content=manager";
        for (Class<? extends Fragment> type : List.of(EN_CURSO, FINALIZADAS)) {
            // With no competitions the organizer's rows are header then footer, so row 1 is the
            // footer; the returned value is ignored because the browser is not started for a
            // result.
            tap(main, type, 1);
            Intent[] browser = new Intent[1];
            // The array lets the lambda keep the intent it polled; the wait covers the token
            // request made before the browser opens.
            assertTrue(Screens.idleUntil(() -> (browser[0] = shadowOf(main).getNextStartedActivity()) != null, 10000));
            assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
            Uri uri = browser[0].getData();
            // Clearing the query compares only scheme, host and path; id and url are checked
            // separately.
            assertEquals(TestAppBellarel.server.getUrl() + "/login-token", uri.buildUpon().clearQuery().build().toString());
            assertEquals(String.valueOf(userId), uri.getQueryParameter("id"));
            assertEquals(website, uri.getQueryParameter("url"));

            // Redirects are turned off so the 302 and its Location header can be read instead of
            // being followed.
            HttpURLConnection web = (HttpURLConnection) new URL(uri.toString()).openConnection();
            web.setInstanceFollowRedirects(false);
            assertEquals(302, web.getResponseCode()); // the stand-in accepts the token and forwards to the website
            assertEquals(website, web.getHeaderField("Location"));
        }
    }

    /** B9: the FAB opens the creation screen (first organizer, count); in progress awaits its result and reloads, finished does not; it hides while scrolling down. */
    @Test
    public void b9FabOpensCrearCompeticion() throws Exception {
        int userId = Screens.signIn("ana@example.com");
        int club = TestAppBellarel.server.addOrganizer(userId, "Club Ana");
        TestAppBellarel.server.addOrganizer(userId, "Peña Ana");
        // Twenty competitions make the list long enough to scroll to position 10.
        for (int i = 1; i <= 20; i++) TestAppBellarel.server.addCompetition(club, "Liga " + i, "Fútbol");
        MainActivity main = loadedMain();

        fab(main, EN_CURSO).performClick();
        IntentForResult crear = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CrearCompeticionActivity.class.getName(), crear.intent.getComponent().getClassName());
        // num_organizadores counts both organizers, and organizador_id is the first one added.
        assertEquals(2, crear.intent.getIntExtra("num_organizadores", 0));
        assertEquals(club, crear.intent.getIntExtra("organizador_id", 0));
        TestAppBellarel.server.addCompetition(club, "Copa nueva", "Fútbol");
        // Result code 2 reloads the in-progress tab, which then shows the competition added on the
        // server meanwhile.
        shadowOf(main).receiveResult(crear.intent, 2, null);
        assertTrue(Screens.idleUntil(() -> names(main, EN_CURSO).contains("Copa nueva"), 10000));

        fab(main, FINALIZADAS).performClick();
        IntentForResult plain = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CrearCompeticionActivity.class.getName(), plain.intent.getComponent().getClassName());
        // A request code of -1 means a plain start, so the finished tab never gets a result back.
        assertEquals(-1, plain.requestCode);

        ListView list = tab(main, EN_CURSO).findViewById(R.id.lista_torneos);
        // Scrolling down to position 10 must hide the FAB, and back to 0 must show it again.
        list.setSelection(10);
        assertTrue(Screens.idleUntil(() -> fab(main, EN_CURSO).getVisibility() == View.GONE, 10000));
        list.setSelection(0);
        assertTrue(Screens.idleUntil(() -> fab(main, EN_CURSO).getVisibility() == View.VISIBLE, 10000));
    }

    // ---------------------------------------------------------------- what the tabs show

    /** The tab's rows: organizer name, "competition · state label · colour", footer text. */
    private static List<String> rows(MainActivity main, Class<? extends Fragment> type) {
        // Header and footer rows have no estado_torneo, so their text comes from names at the same
        // index; competition rows become "name · state label · colour".
        ListView list = tab(main, type).findViewById(R.id.lista_torneos);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds a fresh row for each position, so rows off screen are read
            // too.
            View row = list.getAdapter().getView(i, null, list);
            TextView state = row.findViewById(R.id.estado_torneo);
            // The mask drops the alpha byte and %06X pads to six hex digits, so 0xFF2E7D32 becomes
            // "#2E7D32".
            rows.add(state == null ? names(main, type).get(i) : ((TextView) row.findViewById(R.id.nombre_torneo)).getText()
                    + " · " + state.getText() + " · " + String.format("#%06X", state.getCurrentTextColor() & 0xFFFFFF));
        }
        return rows;
    }

    /** Taps the tab's row at position; returns what it started for a result (null when nothing yet). */
    private static IntentForResult tap(MainActivity main, Class<? extends Fragment> type, int position) {
        ListView list = tab(main, type).findViewById(R.id.lista_torneos);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // Only a start for result is returned; a start made later or without a result gives null.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static View fab(MainActivity main, Class<? extends Fragment> type) {
        // Only the tab root's direct children are checked; a FAB nested deeper gives null.
        ViewGroup root = (ViewGroup) tab(main, type);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof FloatingActionButton) return root.getChildAt(i);
        return null;
    }
}
