package com.bellarel.manager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlanTest {

    private String cookie;

    /** I8, I9: the offer shows the trial-limit title while the stand-in says so; "Hazte PRO" opens PagoPlan with 205. */
    @Test
    public void premiumOffer() throws Exception {
        int organizer = TestAppBellarel.server.addOrganizer(Screens.signIn("ana@example.com"), "Club Norte");
        PopupPremiumActivity unpaid = offer(new Intent());
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.titulo_prueba_gratis).getVisibility());
        unpaid.findViewById(R.id.bt_hazte_premium).performClick();
        assertEquals(PagoPlanActivity.class.getName(), shadowOf(unpaid).getNextStartedActivity().getComponent().getClassName());
        assertEquals(205, shadowOf(unpaid).getResultCode());
        assertTrue(unpaid.isFinishing());

        TestAppBellarel.server.markPaid(organizer);
        assertEquals(View.GONE, offer(new Intent()).findViewById(R.id.titulo_prueba_gratis).getVisibility());
    }

    /** I10: from the free drawer entry to PagoPlan, logged in by token; after paying, closing it rebuilds the drawer as pro. */
    @Test
    public void payForPlan() throws Exception {
        int organizer = TestAppBellarel.server.addOrganizer(Screens.signIn("ana@example.com"), "Club Norte");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.idleUntil(() -> "Plan gratuito".equals(drawerEntry(main, 1)), 10000));
        Intent popup = tapDrawer(main, 1);
        PopupPremiumActivity offer = offer(popup);
        offer.findViewById(R.id.bt_hazte_premium).performClick();
        Intent pago = shadowOf(offer).getNextStartedActivity();
        shadowOf(main).receiveResult(popup, shadowOf(offer).getResultCode(), null);

        ActivityController<PagoPlanActivity> controller = Robolectric.buildActivity(PagoPlanActivity.class, pago).setup();
        assertTrue(browse(controller.get()).contains("Gratuito: el plan Pro no está pagado"));
        TestAppBellarel.server.markPaid(organizer); // what paying on the plan page would do; the stand-in takes no payment
        controller.pause().stop().destroy();
        assertTrue(Screens.idleUntil(() -> "Plan PRO".equals(drawerEntry(main, 1)), 10000));
        assertFalse(AppBellarel.getInstance().isFl());
        assertEquals(BajaPlanActivity.class.getName(), tapDrawer(main, 1).getComponent().getClassName());
    }

    /** I11: BajaPlan logs the WebView in by token; cancelling there and closing it rebuilds the drawer as free. */
    @Test
    public void cancelPlan() throws Exception {
        int organizer = TestAppBellarel.server.addOrganizer(Screens.signIn("ana@example.com"), "Club Norte");
        TestAppBellarel.server.markPaid(organizer);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.idleUntil(() -> "Plan PRO".equals(drawerEntry(main, 1)), 10000));
        ActivityController<BajaPlanActivity> controller = Robolectric.buildActivity(BajaPlanActivity.class, tapDrawer(main, 1)).setup();
        assertTrue(browse(controller.get()).contains("Pro (pagado)"));
        assertTrue(get(TestAppBellarel.server.getUrl() + "/api/v5/usuarios/webview-pagos?cancelar=" + organizer).contains("Has cancelado"));
        controller.pause().stop().destroy();
        assertTrue(Screens.idleUntil(() -> "Plan gratuito".equals(drawerEntry(main, 1)), 10000));
        assertTrue(AppBellarel.getInstance().isFl());
    }

    /** I10, I11 rule: when token_login fails, the loading dialog closes instead of covering an empty page. */
    @Test
    public void failedTokenClosesLoadingDialog() throws Exception {
        Screens.signIn("ana@example.com");
        TestAppBellarel.server.stop();
        for (Class<? extends Activity> screen : java.util.List.of(PagoPlanActivity.class, BajaPlanActivity.class)) {
            Robolectric.buildActivity(screen).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(Screens.idleUntil(() -> !loading.isShowing(), 10000));
        }
    }

    private static PopupPremiumActivity offer(Intent intent) throws InterruptedException {
        PopupPremiumActivity offer = Robolectric.buildActivity(PopupPremiumActivity.class, intent).setup().get();
        assertTrue(Screens.idleUntil(() -> offer.findViewById(R.id.bt_hazte_premium).getVisibility() == View.VISIBLE, 10000));
        return offer;
    }

    private static String drawerEntry(MainActivity main, int position) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        return drawer.getExpandableListAdapter() == null ? null : (String) drawer.getExpandableListAdapter().getGroup(position);
    }

    private static Intent tapDrawer(MainActivity main, int position) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Waits for the plan screen to load the token login into its WebView and tells it the page
     * finished (the loading dialog closes); then loads that URL as the WebView would and returns
     * the plan page it leads to.
     */
    private String browse(Activity screen) throws Exception {
        WebView web = screen.findViewById(R.id.webview);
        assertTrue(Screens.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith(TestAppBellarel.server.getUrl() + "/login-token?id=" + AppBellarel.getInstance().getSession().getId() + "&token="));
        Dialog loading = ShadowDialog.getLatestDialog();
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(loading.isShowing());
        return get(url);
    }

    /** GETs the URL keeping the web session's cookie and following redirects; returns the page. */
    private String get(String url) throws IOException {
        while (true) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (c.getHeaderField("Set-Cookie") != null) cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            if (c.getResponseCode() != 302) return new String(c.getInputStream().readAllBytes(), UTF_8);
            url = new URL(new URL(url), c.getHeaderField("Location")).toString();
        }
    }
}
