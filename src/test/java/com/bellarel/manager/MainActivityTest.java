package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main screen: drawer header, drawer menu, user data, drawer entries and the two tabs (jobs B1–B5). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** B1: the drawer header shows the profile's name and e-mail, and Picasso loads its avatar from the stand-in. */
    @Test
    public void b1DrawerHeaderFromProfile() throws Exception {
        int userId = Screens.signIn("ana@example.com");
        TestAppBellarel.server.addOrganizer(userId, "Club Ana");
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        TestAppBellarel.server.setAvatar(userId, png.toByteArray());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView avatar = main.findViewById(R.id.avatar_menu);
        assertTrue(Screens.idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 40, 10000));
        assertEquals("Ana Pérez", ((TextView) main.findViewById(R.id.nombre_menu)).getText().toString());
        assertEquals("ana@example.com", ((TextView) main.findViewById(R.id.email_menu)).getText().toString());
    }

    /** B2: the menu from the organizers' plans: free entry (premium popup) while unpaid; once paid, the pro entry (plan cancellation). */
    @Test
    public void b2DrawerMenuFromOrganizerPlans() throws Exception {
        int userId = Screens.signIn("ana@example.com");
        int club = TestAppBellarel.server.addOrganizer(userId, "Club Ana");
        TestAppBellarel.server.addOrganizer(userId, "Peña Ana");
        MainActivity free = loadedMain();
        assertEquals(List.of("Inicio", "Plan gratuito", "Configuración", "Sugerencias", "App para jugadores", "Ayuda"), menu(free));
        assertTrue(AppBellarel.getInstance().isFl());
        assertEquals(PopupPremiumActivity.class.getName(), tapDrawer(free, "Plan gratuito").getComponent().getClassName());

        TestAppBellarel.server.markPaid(club);
        MainActivity pro = loadedMain();
        assertEquals("Plan PRO", menu(pro).get(1));
        assertFalse(AppBellarel.getInstance().isFl());
        assertEquals(BajaPlanActivity.class.getName(), tapDrawer(pro, "Plan PRO").getComponent().getClassName());
    }

    /** B2 and B6 failure: with the server unreachable the menu still builds, a connection message shows instead of creation, and both tabs show "no data". */
    @Test
    public void failedOrganizerLoad() throws Exception {
        Screens.signIn("ana@example.com");
        TestAppBellarel.server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.idleUntil(() -> emptyShown(main, CompetitionsInProgressFragment.class)
                && emptyShown(main, CompetitionsFinishedFragment.class) && menu(main).size() == 6, 10000));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.noconex), ShadowToast.getTextOfLatestToast());
    }

    /** B3: the user data (usuarios/datos) loads at start; the stand-in answers it, so no refusal is shown. */
    @Test
    public void b3UserDataLoadsAtStart() throws Exception {
        int userId = Screens.signIn("ana@example.com");
        TestAppBellarel.server.addOrganizer(userId, "Club Ana");
        loadedMain();
        assertNull(ShadowToast.getLatestToast());
    }

    /** B4: each drawer entry opens its screen (Inicio stays) and closes the drawer. */
    @Test
    public void b4DrawerEntriesOpenTheirScreens() throws Exception {
        int userId = Screens.signIn("ana@example.com");
        TestAppBellarel.server.addOrganizer(userId, "Club Ana");
        MainActivity main = loadedMain();
        List<String> opened = new ArrayList<>();
        for (String label : List.of("Configuración", "Sugerencias", "App para jugadores", "Ayuda", "Inicio")) {
            main.drawerLayout.openDrawer(Gravity.LEFT, false);
            Intent next = tapDrawer(main, label);
            opened.add(next == null ? "-" : next.getComponent() != null ? next.getComponent().getShortClassName()
                    : next.getAction() + " " + next.getDataString());
            // computeScroll moves the drawer's slide on, as drawing a frame would
            assertTrue(Screens.idleUntil(() -> {
                main.drawerLayout.computeScroll();
                return !main.drawerLayout.isDrawerVisible(Gravity.LEFT);
            }, 10000));
        }
        assertEquals(List.of(".ConfiguracionActivity", ".SugerenciasActivity",
                Intent.ACTION_VIEW + " market://details?id=com.example.players", ".AyudaActivity", "-"), opened);
    }

    /** B5: two tabs; back from Main's own creation screen (request 2, result 2) both tabs are rebuilt; back from settings with 205 the menu reloads. */
    @Test
    public void b5TabsAndReloadsOnReturn() throws Exception {
        int userId = Screens.signIn("ana@example.com");
        MainActivity main = loadedMain();
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals("EN CURSO", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("FINALIZADAS", ((TextView) strip.getChildAt(1)).getText().toString());
        strip.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        // B2: a user with no organizers (as after registration) is sent to create a competition, with no extras
        Intent crear = shadowOf(main).getNextStartedActivity();
        assertEquals(CrearCompeticionActivity.class.getName(), crear.getComponent().getClassName());
        assertTrue(crear.getExtras() == null || crear.getExtras().isEmpty());
        int club = TestAppBellarel.server.addOrganizer(userId, "Club Ana");
        TestAppBellarel.server.addCompetition(club, "Liga de invierno", "Fútbol");
        TestAppBellarel.server.setState(TestAppBellarel.server.addCompetition(club, "Copa de otoño", "Fútbol"), 2);
        shadowOf(main).receiveResult(crear, 2, null);
        assertTrue(Screens.idleUntil(() -> names(main, CompetitionsInProgressFragment.class).equals(List.of("Club Ana", "Liga de invierno", FOOTER))
                && names(main, CompetitionsFinishedFragment.class).equals(List.of("Club Ana", "Copa de otoño", FOOTER)), 10000));

        Intent settings = tapDrawer(main, "Configuración");
        TestAppBellarel.server.markPaid(club);
        shadowOf(main).receiveResult(settings, 205, null);
        assertTrue(Screens.idleUntil(() -> menu(main).contains("Plan PRO"), 10000));
    }

    static final String FOOTER = "Abrir la web del organizador";

    // ---------------------------------------------------------------- what the screen shows

    /** Main once its drawer menu and both tabs have loaded. */
    static MainActivity loadedMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.idleUntil(() -> !menu(main).isEmpty() && loaded(main, CompetitionsInProgressFragment.class)
                && loaded(main, CompetitionsFinishedFragment.class), 10000));
        return main;
    }

    static List<String> menu(MainActivity main) {
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.left_drawer)).getExpandableListAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) labels.add((String) adapter.getGroup(i));
        return labels;
    }

    /** Taps the drawer entry with that label; returns the activity it started (null for none). */
    static Intent tapDrawer(MainActivity main, String label) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        int position = menu(main).indexOf(label);
        drawer.performItemClick(drawer.getChildAt(position), position, drawer.getItemIdAtPosition(position));
        return shadowOf(main).getNextStartedActivity();
    }

    static View tab(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return f.getView();
        return null;
    }

    static boolean loaded(MainActivity main, Class<? extends Fragment> type) {
        View tab = tab(main, type);
        return tab != null && tab.findViewById(R.id.cargando).getVisibility() == View.GONE
                && (tab.findViewById(R.id.lista_torneos).getVisibility() == View.VISIBLE || emptyShown(main, type));
    }

    static boolean emptyShown(MainActivity main, Class<? extends Fragment> type) {
        View tab = tab(main, type);
        return tab != null && tab.findViewById(R.id.sin_datos).getVisibility() == View.VISIBLE;
    }

    /** The names in the tab's rows (organizers, competitions, footers), as loaded. */
    static List<String> names(MainActivity main, Class<? extends Fragment> type) {
        List<String> names = new ArrayList<>();
        View tab = tab(main, type);
        if (tab == null || !loaded(main, type)) return names;
        ListView list = tab.findViewById(R.id.lista_torneos);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) (row.findViewById(R.id.url_footer) != null ? row.findViewById(R.id.url_footer)
                    : row.findViewById(R.id.nombre_torneo) != null ? row.findViewById(R.id.nombre_torneo)
                    : row.findViewById(R.id.nombre_organizador))).getText().toString());
        }
        return names;
    }
}
