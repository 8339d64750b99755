/*
 * Checks that the knockout bracket screen loads its given URL into a JavaScript-enabled WebView.
 * The same URL is then fetched directly to confirm the page names the final and both teams. The
 * bracket is generated first, so the page has ties to show.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrucesTest {

    /** F15: CrucesEliminatoria loads the bracket page at the group's url_cruces, which the stand-in serves. */
    @Test
    public void bracketPageInWebView() throws Exception {
        int group = EliminatoriaDetalleTest.knockout("Fútbol", "Alfa", "Beta");
        TestAppBellarel.server.generateBracket(group, 2, 1, false);
        String url = TestAppBellarel.server.getUrl() + "/cruces/" + group;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrucesEliminatoriaActivity.class).putExtra("url", url);
        CrucesEliminatoriaActivity activity = Robolectric.buildActivity(CrucesEliminatoriaActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Robolectric's WebView does not render pages, so the HTML is read over a plain URL
        // connection instead.
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("Final") && html.contains("Alfa") && html.contains("Beta"));
        }
    }
}
