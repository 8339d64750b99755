/*
 * Tests the help screens under Robolectric against the test server. AyudaActivity shows featured
 * questions, categories and a search; CategoriaActivity and ArticuloActivity are built from the
 * intents that tapped rows start. loadedAyuda treats a visible categories container as the sign
 * that the first load has finished. Lists are read through their laid-out row views, so only rows
 * on screen count. The failure cases either stop the server or point the app at a local server
 * that returns HTML, and both expect the connection toast.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Help: featured FAQs, categories, search, a category's articles and an article (jobs H1–H5). */
@RunWith(RobolectricTestRunner.class)
public class AyudaTest {

    /** H1 and H5: the featured FAQs; tapping one opens its article, which shows its HTML. */
    @Test
    public void featuredFaqOpensArticleHtml() throws Exception {
        AyudaActivity ayuda = loadedAyuda();
        ListView faqs = ayuda.findViewById(R.id.preguntas_frecuentes);
        assertEquals(List.of("¿Cómo creo mi primera competición?", "¿Cómo genero el calendario de una liga?",
                "¿Cómo anoto el resultado de un partido?"), titles(faqs, R.id.nombre_articulo));

        // Position 1 is the second featured question. tap returns the intent it starts, and that
        // intent is used to build the article screen.
        ArticuloActivity articulo = Robolectric.buildActivity(ArticuloActivity.class, tap(ayuda, faqs, 1, R.id.row_articulo)).setup().get();
        WebView webView = articulo.findViewById(R.id.articulo_webview);
        // The web view becomes visible only once the article has loaded.
        assertTrue(Screens.idleUntil(() -> webView.getVisibility() == View.VISIBLE, 10000));
        assertEquals("¿Cómo genero el calendario de una liga?", ((TextView) articulo.findViewById(R.id.titulo_articulo)).getText().toString());
        // The article body goes to loadDataWithBaseURL, so the check looks for a fragment of its
        // HTML there.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("pulsa <i>Generar calendario</i>"));
    }

    /** H2 and H4: the FAQ categories; tapping one lists that category's articles. */
    @Test
    public void categoryListsItsArticles() throws Exception {
        AyudaActivity ayuda = loadedAyuda();
        ListView categorias = ayuda.findViewById(R.id.categorias);
        assertEquals(List.of("Primeros pasos", "Competiciones y grupos", "Partidos y resultados", "Cuenta y planes"),
                titles(categorias, R.id.nombre_categoria));

        CategoriaActivity categoria = Robolectric.buildActivity(CategoriaActivity.class, tap(ayuda, categorias, 1, R.id.row_categoria)).setup().get();
        ListView articulos = categoria.findViewById(R.id.lista_articulos);
        // The list turns visible after the category's articles arrive.
        assertTrue(Screens.idleUntil(() -> articulos.getVisibility() == View.VISIBLE, 10000));
        assertEquals(List.of("¿Cómo genero el calendario de una liga?", "¿Cómo funciona la clasificación?", "¿Cómo creo una eliminatoria?"),
                titles(articulos, R.id.nombre_articulo));
    }

    /** H3: a search finds by words of the title and of the body; closing the search brings back H1 and H2. */
    @Test
    public void searchFindsByTitleAndBodyAndCloseRestores() throws Exception {
        AyudaActivity ayuda = loadedAyuda();
        ListView faqs = ayuda.findViewById(R.id.preguntas_frecuentes);
        // The search action sits in the toolbar menu, so it is looked up from the decor view
        // rather than from the content view.
        ayuda.getWindow().getDecorView().findViewById(R.id.action_search).performClick();
        SearchView search = find(ayuda.getWindow().getDecorView(), SearchView.class);
        assertNotNull(search);

        // "eliminatoria" is in one title; "ganadores" only in that article's body
        search.setQuery("Eliminatoria ganadores", true);
        // A single result shows that the query's words are matched against the title and the body
        // together. The capital in "Eliminatoria" still matching a lower-case title shows the
        // match ignores case.
        assertTrue(Screens.idleUntil(() -> titles(faqs, R.id.nombre_articulo).equals(List.of("¿Cómo creo una eliminatoria?")), 10000));
        // The categories are hidden while search results are shown.
        assertEquals(View.GONE, ayuda.findViewById(R.id.contenedor_categorias).getVisibility());

        search.setQuery("baloncesto", true);
        // A query with no match shows the empty-content view.
        assertTrue(Screens.idleUntil(() -> ayuda.findViewById(R.id.sin_contenido).getVisibility() == View.VISIBLE, 10000));

        search.findViewById(R.id.search_close_btn).performClick();
        // Closing the search brings back all three featured questions and the categories.
        assertTrue(Screens.idleUntil(() -> ayuda.findViewById(R.id.contenedor_categorias).getVisibility() == View.VISIBLE
                && faqs.isShown() && titles(faqs, R.id.nombre_articulo).size() == 3, 10000));
        assertEquals(View.GONE, ayuda.findViewById(R.id.sin_contenido).getVisibility());
    }

    /** H3: the search results list is resized to its rows, as the featured FAQs list is. */
    @Test
    public void searchResizesResultsList() throws Exception {
        AyudaActivity ayuda = loadedAyuda();
        ListView faqs = ayuda.findViewById(R.id.preguntas_frecuentes);
        ayuda.getWindow().getDecorView().findViewById(R.id.action_search).performClick();
        find(ayuda.getWindow().getDecorView(), SearchView.class).setQuery("Eliminatoria ganadores", true);
        assertTrue(Screens.idleUntil(() -> titles(faqs, R.id.nombre_articulo).size() == 1, 10000));
        // With one row no divider is added, so the list's height must equal that single row's
        // height.
        assertEquals(faqs.getChildAt(0).getHeight(), faqs.getLayoutParams().height);
    }

    /** H5 failure: with the server unreachable the article screen shows the connection message. */
    @Test
    public void failedArticleShowsError() throws Exception {
        TestAppBellarel.server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticuloActivity.class).putExtra("articulo_id", 1);
        ArticuloActivity articulo = Robolectric.buildActivity(ArticuloActivity.class, intent).setup().get();
        // The toast comes after the request has failed, so the test polls for it.
        assertTrue(Screens.idleUntil(() -> articulo.getString(R.string.noconex).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** H5 failure: a reply that is not JSON also ends in the connection message, not a blank screen. */
    @Test
    public void unreadableArticleReplyShowsError() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer html = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        html.createContext("/", exchange -> {
            byte[] body = "<html></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        html.start();
        try {
            System.setProperty("bellarel.server", "http://127.0.0.1:" + html.getAddress().getPort());
            // configureUrls is called after the property is set, so that the app's requests go to
            // this HTML server.
            AppBellarel.getInstance().configureUrls();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticuloActivity.class).putExtra("articulo_id", 1);
            ArticuloActivity articulo = Robolectric.buildActivity(ArticuloActivity.class, intent).setup().get();
            assertTrue(Screens.idleUntil(() -> articulo.getString(R.string.noconex).equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            // Stopped in finally, so the port is released even when the assertion fails.
            html.stop(0);
        }
    }

    private static AyudaActivity loadedAyuda() throws InterruptedException {
        AyudaActivity ayuda = Robolectric.buildActivity(AyudaActivity.class).setup().get();
        // Ten seconds leaves room for the first network calls of the screen.
        assertTrue(Screens.idleUntil(() -> ayuda.findViewById(R.id.contenedor_categorias).getVisibility() == View.VISIBLE, 10000));
        return ayuda;
    }

    /** The texts of the list's shown rows, read from the row views' text view. */
    private static List<String> titles(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    /** Taps the row's clickable area and returns the screen it starts. */
    private static Intent tap(Activity activity, ListView list, int position, int rowId) {
        list.getChildAt(position).findViewById(rowId).performClick();
        // Returns null if the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first search: the first match wins, and null means no view of that type exists in
        // the tree.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
