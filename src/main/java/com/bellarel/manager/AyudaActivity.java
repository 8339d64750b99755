/*
 * Shows a help screen with featured FAQ articles and FAQ categories from the API, plus a search
 * box that swaps them for matching articles. onCreate starts FaqLoadTask, and its onPostExecute
 * starts CategoryLoadTask, so the two loads run one after the other. The category task decides the
 * final visibility of both containers and hides the loading indicator. Submitting a search runs
 * FaqSearchTask, which hides the categories and shows either results or the empty container. The
 * search close button reloads both lists and restores the default layout; all tasks share the
 * activity's list and container views.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import adapter.ArticuloAdapter;
import adapter.CategoriaAdapter;
import api.ApiRequest;
import api.client.ResponseParser;
import task.BaseTask;
import util.AppFlags;
import util.DialogUtils;
import util.StringUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import analytics.AnalyticsHelper;

public class AyudaActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Kept so the inner task classes and listeners can pass the activity as the adapter context.
     */
    private Activity activity;

    private SearchView searchView;

    private ListView categoryList;
    private ListView faqList;

    private LinearLayout categoryContainer;
    private LinearLayout faqContainer;
    private LinearLayout emptyContainer;

    private MenuItem searchMenuItem;

    private RelativeLayout loadingContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda);

        activity = this;

        // Outside debug builds the application's app tracker is requested; the returned tracker is
        // not stored.
        if (!AppFlags.debug) {
            AppBellarel application = (AppBellarel) getApplication();
            application.getTracker(AppBellarel.TrackerType.APP_TRACKER);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.ayuda));

        faqList = (ListView) findViewById(R.id.preguntas_frecuentes);
        categoryList = (ListView) findViewById(R.id.categorias);

        faqContainer = (LinearLayout) findViewById(R.id.contenedor_preguntas);
        categoryContainer = (LinearLayout) findViewById(R.id.contenedor_categorias);
        emptyContainer = (LinearLayout) findViewById(R.id.sin_contenido);

        loadingContainer = (RelativeLayout) findViewById(R.id.cargando);

        // Only the FAQ load is started here, because it starts the category load itself when it
        // finishes.
        FaqLoadTask task = new FaqLoadTask();
        task.start();
    }

    /*
     * Manejo del action bar
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /*
         * Inflate the menu; this adds items to the action bar if it is present.
         */

        getMenuInflater().inflate(R.menu.ayuda, menu);

        // Stored in a field so the close button's listener can collapse the search action view
        // later.
        searchMenuItem = menu.findItem(R.id.action_search);

        /*
         * Configura el buscador
         */
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        if (searchView != null) {
            searchView.setQueryHint(getResources().getString(R.string.buscar_articulos));
            searchView.setOnQueryTextListener(this);
        }

        /*
         * Customización del buscador
         */

        searchView.setIconifiedByDefault(true);

        // Both views are looked up by the appcompat SearchView's own internal ids, the close
        // button and the text field.
        final ImageView button = (ImageView) searchView.findViewById(R.id.search_close_btn);

        final SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        autoComplete.setTextColor(getResources().getColor(R.color.blanco));

        // Replacing the close button's listener means it no longer only clears the text: it also
        // reloads both lists and restores the non-search layout.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            protected Object clone() throws CloneNotSupportedException {
                return super.clone();
            }

            @Override
            public void onClick(View view) {
                // FaqLoadTask starts another CategoryLoadTask when it finishes, so two category
                // requests run after a close, and whichever finishes last sets the category
                // adapter.
                FaqLoadTask task = new FaqLoadTask();
                task.start();
                CategoryLoadTask categoriaTask = new CategoryLoadTask();
                categoriaTask.start();

                autoComplete.setText("");
                searchMenuItem.collapseActionView();
                // Undoes what FaqSearchTask may have hidden: the categories, the FAQs, and the
                // empty-result message.
                categoryContainer.setVisibility(View.VISIBLE);
                faqContainer.setVisibility(View.VISIBLE);
                emptyContainer.setVisibility(View.GONE);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow in the action bar behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Manejo individual de las búsquedas
     */

    @Override
    public boolean onQueryTextSubmit(String s) {
        // A new task is created for every submitted query, and the query text becomes params[0] of
        // doInBackground.
        FaqSearchTask task = new FaqSearchTask();
        task.start(s);

        // Returning false tells the SearchView the query was not fully handled, so it still
        // performs its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // No search runs while typing; results change only on submit.
        return false;
    }

    /*
     * Implementación de las llamadas al servicio
     */

    private class FaqLoadTask extends BaseTask<String, Void, ArrayList> {

        /**
         * Built once in the constructor, so each task instance carries its own request.
         */
        private final ApiRequest request;

        public FaqLoadTask() {
            request = new ApiRequest("faqs/destacados");
        }

        @Override
        protected ArrayList doInBackground(String... params) {
            try {
                request.putInt("app_id", 5);

                String json = request.send(5);
                return ResponseParser.parseArticles(json);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed request turns into a null result, which onPostExecute treats like an
                // empty list.
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // The loading indicator replaces both lists until CategoryLoadTask finishes, which is
            // the only place it is hidden again.
            categoryContainer.setVisibility(View.GONE);
            faqContainer.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList items) {
            super.onPostExecute(items);

            // On null or empty results the previous adapter is kept, but the category load below
            // still starts, so the loading state always ends.
            if (items != null && items.size() != 0) {
                ArticuloAdapter adapter = new ArticuloAdapter(activity, items);
                faqList.setAdapter(adapter);

                StringUtils.fixListViewHeight(faqList);
            }

            // Chaining the category load here makes the category result decide the final layout
            // after every featured-FAQ load.
            CategoryLoadTask categoriaTask = new CategoryLoadTask();
            categoriaTask.start();
        }
    }

    private class CategoryLoadTask extends BaseTask<String, Void, ArrayList> {

        private final ApiRequest request;

        public CategoryLoadTask() {
            request = new ApiRequest("faqs/categorias");
        }

        @Override
        protected ArrayList doInBackground(String... params) {
            try {
                request.putInt("app_id", 5);

                String json = request.send(5);
                return ResponseParser.parseCategories(json);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Nothing to prepare: the loading state was already set by FaqLoadTask, which started this
         * task.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ArrayList items) {
            super.onPostExecute(items);

            if (items != null && items.size() != 0) {
                CategoriaAdapter adapter = new CategoriaAdapter(activity, items);
                categoryList.setAdapter(adapter);

                StringUtils.fixListViewHeight(categoryList);

                // With categories present both containers are shown, even if the featured-FAQ list
                // got no items.
                categoryContainer.setVisibility(View.VISIBLE);
                faqContainer.setVisibility(View.VISIBLE);
                loadingContainer.setVisibility(View.GONE);
            } else {
                // Without categories only the featured FAQs show, when there are any.
                categoryContainer.setVisibility(View.GONE);
                // getCount reflects whatever adapter was last set on the list, including one from
                // an earlier load or search.
                faqContainer.setVisibility(faqList.getCount() > 0 ? View.VISIBLE : View.GONE);
                loadingContainer.setVisibility(View.GONE);
            }
        }
    }

    private class FaqSearchTask extends BaseTask<String, Void, ArrayList> {

        private final ApiRequest request;
        /**
         * Created in onPreExecute and cancelled in onPostExecute on both the empty and the success
         * path.
         */
        Dialog progressDialog;

        public FaqSearchTask() {
            request = new ApiRequest("faqs/buscador");
        }

        @Override
        protected ArrayList doInBackground(String... params) {
            try {
                // Only the query text is sent here; unlike the other two requests, no app_id
                // parameter is added.
                request.putString("busqueda", params[0]);

                String json = request.send(5);
                return ResponseParser.parseArticles(json);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.showProgressDialog(activity);
        }

        @Override
        protected void onPostExecute(ArrayList items) {
            super.onPostExecute(items);

            progressDialog.cancel();
            // Categories are hidden for every search outcome, and they return only through the
            // close button.
            categoryContainer.setVisibility(View.GONE);

            // A failed request (null) and a search with no matches look the same: only the
            // empty-content view is shown.
            if (items == null || items.size() == 0) {
                faqContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.VISIBLE);
                return;
            }

            faqContainer.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

            ArticuloAdapter adapter = new ArticuloAdapter(activity, items);
            faqList.setAdapter(adapter);

            StringUtils.fixListViewHeight(faqList);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop are reported in matching pairs, and only outside debug builds.
        if (!AppFlags.debug) {
            AnalyticsHelper.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!AppFlags.debug) {
            AnalyticsHelper.getInstance(this).reportActivityStop(this);
        }
    }

}
