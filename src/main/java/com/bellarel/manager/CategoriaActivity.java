/*
 * Shows the articles of one help category. onCreate reads the category id from the intent extras,
 * then starts an ArticulosTask. The task hides the list and shows a loading view, sends the app
 * and category ids to the faqs/articulos_categoria request, parses the reply into articles and
 * gives them to an ArticuloAdapter on the list. The task reads categoriaId, listView, loadingView
 * and activity from the enclosing activity, so onCreate must set all of them before calling
 * start(). Outside debug builds, the screen's start and stop are reported to analytics.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import adapter.ArticuloAdapter;
import api.client.ResponseParser;
import util.AppFlags;
import api.ApiRequest;
import java.util.ArrayList;
import analytics.AnalyticsHelper;
import task.BaseTask;

public class CategoriaActivity extends AppCompatActivity {

    /**
     * Stays 0 when the intent has no categoria_id, and 0 is then what the request sends.
     */
    private int categoriaId;

    private ListView listView;

    private RelativeLayout loadingView;
    private Activity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categoria);

        // Held so the inner task can build its Toast and ArticuloAdapter with this activity as the
        // context.
        activity = this;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.ayuda));

        listView = (ListView) findViewById(R.id.lista_articulos);

        loadingView = (RelativeLayout) findViewById(R.id.cargando);

        // Obtain the shared Tracker instance.
        if (!AppFlags.debug)
            ((AppBellarel) this.getApplication()).getTracker(AppBellarel.TrackerType.APP_TRACKER);

        Bundle extras = getIntent().getExtras();

        if (extras.containsKey("categoria_id")) {

            categoriaId = extras.getInt("categoria_id");

        }

        // Started last, because the task's hooks use the views and categoriaId assigned above.
        new ArticulosTask().start();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's up arrow acts the same as the back button.
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return true;

        }

        return super.onOptionsItemSelected(item);

    }

    private class ArticulosTask extends BaseTask {

        private final ApiRequest request;
        /**
         * Written by loadArticles and read by showArticles, so it is only meaningful after the
         * load step has finished.
         */
        private boolean failed;


        public ArticulosTask() {

            // Each task builds its own request, so the ids added in loadArticles go into a fresh
            // request.
            request = new ApiRequest("faqs/articulos_categoria");

        }

        @Override
        protected void onPreExecute() {

            listView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The params are cast to String[] for loadArticles, which does not read them.
            return loadArticles((String[]) params);

        }

        @Override
        protected void onPostExecute(Object result) {

            showArticles((ArrayList) result);

        }

        /**
         * Any failure while building, sending or parsing the request returns null; an exception
         * or an empty or non-JSON reply also marks the task failed, so showArticles shows the
         * connection message.
         */
        protected ArrayList loadArticles(String... params) {

            try {

                request.putInt("app_id", 5);

                request.putInt("categoria_id", categoriaId);

                String response = request.send(5);

                // The failure flag comes from the raw reply, set before parsing, so the Toast in
                // showArticles depends on the reply and not on the parsed list.
                failed = ResponseParser.isUnreadable(response);

                return ResponseParser.parseArticles(response);

            } catch (Exception e) {

                e.printStackTrace();

                failed = true;

            }

            return null;

        }

        protected void showArticles(ArrayList articulos) {

            super.onPostExecute(articulos);

            loadingView.setVisibility(View.GONE);

            // With no articles, both the loading view and the list end up hidden; a failed
            // request also shows the connection message.
            if (failed)
                Toast.makeText(activity, getString(R.string.noconex), Toast.LENGTH_LONG).show();

            if (articulos == null || articulos.size() == 0)
                return;

            // The list becomes visible only when at least one article came back.
            listView.setVisibility(View.VISIBLE);

            ArticuloAdapter adapter = new ArticuloAdapter(activity, articulos);

            listView.setAdapter(adapter);

        }

    }

    @Override
    public void onStart() {

        super.onStart();

        if (!AppFlags.debug)
            AnalyticsHelper.getInstance(this).reportActivityStart(this);

    }

    @Override
    public void onStop() {

        super.onStop();

        if (!AppFlags.debug)
            AnalyticsHelper.getInstance(this).reportActivityStop(this);

    }
}
