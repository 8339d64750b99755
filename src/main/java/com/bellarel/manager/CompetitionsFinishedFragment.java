/*
 * Lists the signed-in user's organizers together with their tournaments in states 2 and 3, loading
 * them from "perfil/organizadores" when the view is built and again when CompeticionActivity
 * answers request 2 with result 2. LoadFinishedTournamentsTask switches between the loading, empty
 * and list views, and fills a TournamentListAdapter with one header, the tournaments and one
 * footer per organizer. It also keeps the organizers so the floating button can pass the first
 * one's id to CrearCompeticionActivity. Tapping a Tournament row opens it, while tapping a Manager
 * row of view type 2 runs LoginTokenTask, which opens a login-token URL in a browser. A scroll
 * listener hides or shows the button by comparing the first visible position with
 * lastScrollPosition.
 */
package com.bellarel.manager;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bellarel.manager.componentes.FloatingActionButton;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

import adapter.TournamentListAdapter;

import api.ApiRequest;
import api.model.Manager;
import api.model.Tournament;
import api.client.ResponseParser;
import task.BaseTask;
import util.AppFlags;
import util.DialogUtils;
import analytics.Tracker;
import analytics.ScreenViewBuilder;

public class CompetitionsFinishedFragment extends Fragment {

    /**
     * Cached in onCreate and used as the Context for intents, animations, the adapter and the
     * progress dialog, including inside the listeners and tasks that run later.
     */
    private FragmentActivity activity;
    /**
     * onPreExecute shows only loadingView, and showTournaments then hides it and shows exactly one
     * of emptyView or tournamentList.
     */
    private LinearLayout loadingView;
    private LinearLayout emptyView;
    private ListView tournamentList;
    private View rootView;
    /**
     * Copy of the organizers from the last non-empty load. It is null until then, and an empty or
     * failed load leaves it unchanged, so the button can still send an earlier result.
     */
    private ArrayList organizers;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the one used when a tournament row is opened. Any other result code
        // leaves the current list on screen.
        if (requestCode == 2 && resultCode == 2) {
            // Si la actividad lanzada devuelve cambios, se
            // actualiza la lista.
            new LoadFinishedTournamentsTask().start(new String[0]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // By onCreate the fragment is attached, so getActivity returns the host here.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_competiciones_finalizadas, container, false);

        setHasOptionsMenu(true);

        // Set section header
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.inicio));

        loadingView = (LinearLayout)rootView.findViewById(R.id.cargando);
        emptyView = (LinearLayout)rootView.findViewById(R.id.sin_datos);

        tournamentList = (ListView)rootView.findViewById(R.id.lista_torneos);
        // The adapter mixes Manager header and footer rows with Tournament rows, so each click
        // checks the item's type before casting.
        tournamentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Obtener el objeto seleccionado
                if (tournamentList.getAdapter().getItem(position) instanceof Tournament) {
                    Tournament selectedTournament = (Tournament) tournamentList.getAdapter().getItem(position);
                    if (selectedTournament != null) {
                        Intent intent = new Intent(activity, CompeticionActivity.class);

                        Bundle extras = new Bundle();
                        // These extras are the tournament's id, name, url, state and organizer id.
                        // Renaming a key here means renaming it wherever the extras are read.
                        extras.putInt("torneo_id", selectedTournament.getId());
                        extras.putString("torneo_nombre", selectedTournament.getName());
                        extras.putString("torneo_url", selectedTournament.getUrl());
                        extras.putInt("torneo_estado", selectedTournament.getState());
                        extras.putInt("organizador_id", selectedTournament.getOrganizerId());
                        intent.putExtras(extras);

                        // Started for result with code 2 so that onActivityResult can reload the
                        // list when this activity reports result 2.
                        startActivityForResult(intent, 2);
                    }
                }

                // Obtener la URL para el login desde la APP
                if (tournamentList.getAdapter().getItemViewType(position) == 2
                        && tournamentList.getAdapter().getItem(position) instanceof Manager) {
                    // Only a row of view type 2 that holds a Manager starts the login flow. The
                    // organizer's URL is the task's single parameter and ends up encoded in the
                    // "url" query value.
                    Manager organizer = (Manager) tournamentList.getAdapter().getItem(position);
                    new LoginTokenTask().start(new String[] { organizer.getUrl() });
                }

            }
        });

        // The button is attached to the FrameLayout R.id.fragment_inicio at the bottom-right. It
        // is final so the anonymous click and scroll listeners below can use it.
        final FloatingActionButton fab = new FloatingActionButton.Builder(getActivity(), (FrameLayout)rootView.findViewById(R.id.fragment_inicio))
                .withDrawable(getResources().getDrawable(R.drawable.ic_add_torneo))
                .withButtonColor(getResources().getColor(R.color.amarilloSupernova))
                .withGravity(Gravity.BOTTOM|Gravity.RIGHT)
                .withMargins(0, 0, 8, 17)
                .create();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CrearCompeticionActivity.class);
                Bundle extras = new Bundle();
                // With no organizers loaded (null or empty), an empty Bundle is sent, so neither
                // extra is present. Otherwise the count and the id of the first organizer in
                // parsed order are passed.
                if (organizers != null && organizers.size() > 0) {
                    extras.putInt("num_organizadores", organizers.size());
                    extras.putInt("organizador_id", ((Manager) organizers.get(0)).getId());
                }
                intent.putExtras(extras);
                // Started without a request code, so onActivityResult is not called when it closes
                // and the list is not reloaded.
                startActivity(intent);
            }
        });

        tournamentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Acts only on events from tournamentList, matched by view id.
                if(view.getId() == tournamentList.getId())
                {
                    // Direction comes from how the first visible position changes. For example,
                    // with lastScrollPosition 3, a position of 5 hides the button and a position
                    // of 1 shows it. An equal position, as in scrolling within one row, changes
                    // nothing.
                    final int currentFirstVisibleItem = tournamentList.getFirstVisiblePosition();
                    if(currentFirstVisibleItem > lastScrollPosition) {
                        isScrollingUp = false;
                        // The visibility check stops the slide-out animation from restarting on
                        // every callback while scrolling continues the same way.
                        if (fab.getVisibility() == View.VISIBLE) {
                            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_bottom);
                            fab.setAnimation(animation);
                            fab.setVisibility(View.GONE);
                        }
                    }
                    else if(currentFirstVisibleItem < lastScrollPosition) {
                        isScrollingUp = true;
                        if (fab.getVisibility() == View.GONE) {
                            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom);
                            fab.setAnimation(animation);
                            fab.setVisibility(View.VISIBLE);
                        }
                    }

                    // Saved on every callback, including unchanged ones, so the next comparison is
                    // always against the latest position.
                    lastScrollPosition = currentFirstVisibleItem;
                }
            }
        });

        // Cargando lista de torneos
        new LoadFinishedTournamentsTask().start(new String[0]);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When AppFlags.debug is true, no tracker is touched and no screen hit is sent.
        if (!AppFlags.debug) {
            // Obtain the shared Tracker instance.
            AppBellarel application = (AppBellarel) getActivity().getApplication();
            Tracker tracker = application.getTracker(AppBellarel.TrackerType.APP_TRACKER);

            // Without a session the hit is sent without setting "&uid" here.
            if (AppBellarel.getInstance().getSession() != null) {
                // Asociar el id del usuario de la aplicacion.
                tracker.set("&uid", "" + AppBellarel.getInstance().getSession().getId());
            }

            // Establecer un nombre de pantalla para seguir esta actividad.
            tracker.setScreenName("inicio");

            // Enviar una vista de pantalla.
            tracker.send(new ScreenViewBuilder().build());

            // Clear the screen name after sending the hit.
            tracker.setScreenName(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A new instance is built for every load. Each one creates its own ApiRequest, so its
     * parameters are set on a fresh request.
     */
    private class LoadFinishedTournamentsTask extends BaseTask {

        private final ApiRequest request = new ApiRequest("perfil/organizadores");
        
        @Override
        protected void onPreExecute() {
            // Both result views are hidden first, so a reload does not leave an old list or empty
            // message behind the spinner.
            emptyView.setVisibility(View.GONE);
            tournamentList.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        protected ArrayList fetchTournaments(String... params) {
            try {
                // Needs an active session. If getSession returns null, the NullPointerException is
                // caught below and the load ends in the empty view.
                request.putInt("user_id", AppBellarel.getInstance().getSession().getId());

                // Estados de torneo 2 y 3
                JSONArray tournamentStatus = new JSONArray();
                // Only tournaments in states 2 and 3 are requested. The in-progress screen asks
                // for 1 and 0 with the same endpoint.
                tournamentStatus.put(2);
                tournamentStatus.put(3);
                request.putArray("torneo_estado", tournamentStatus);

                String response = request.send(5);
                return ResponseParser.parseOrganizers(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any failure in building, sending or parsing comes back as null, which
            // showTournaments handles like an empty result.
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast needs a String array. Every start call in this fragment passes new
            // String[0].
            return fetchTournaments((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showTournaments((ArrayList) result);
        }

        protected void showTournaments(ArrayList result) {
            loadingView.setVisibility(View.GONE);
            // For example, organizers A with 3 tournaments and B with none give 7 rows: header A,
            // 3 items, footer A, header B and footer B. An organizer without tournaments still
            // gets its header and footer.
            if (result != null && result.size() > 0) {
                // Kept as a separate copy for the floating button's click listener.
                organizers = new ArrayList(result);
                TournamentListAdapter tournamentListAdapter = new TournamentListAdapter(activity);
                Iterator organizerIterator = result.iterator();
                while (organizerIterator.hasNext()) {
                    Manager organizer = (Manager)organizerIterator.next();
                    tournamentListAdapter.addHeader(organizer);
                    Iterator tournamentIterator = organizer.getTournaments().iterator();
                    while (tournamentIterator.hasNext())
                        tournamentListAdapter.addItem((Tournament)tournamentIterator.next());
                    tournamentListAdapter.addFooter(organizer);
                }
                // emptyView was already hidden in onPreExecute, so only the list shows.
                tournamentList.setVisibility(View.VISIBLE);
                tournamentList.setAdapter(tournamentListAdapter);
            } else {
                // Null and empty results both end here, and the list stays hidden.
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches a token from "token_login" while a progress dialog is shown, then opens the
     * login-token page for the organizer URL passed to start.
     */
    private class LoginTokenTask extends BaseTask {

        private final ApiRequest request = new ApiRequest("token_login");
        Dialog progressDialog;
        String loginUrl = "";
        String url;

        @Override
        protected void onPreExecute() {
            // Kept so openLoginUrl can close it once the token request ends.
            progressDialog = DialogUtils.showProgressDialog(activity);
        }

        protected String fetchLoginToken(String... params) {
        	// The organizer URL from start is kept in the field so openLoginUrl can append it to
        	// the login link.
        	url = params[0];
            try {
                // Any exception gives null, and then no browser is opened.
                return ResponseParser.parseToken(request.send(4));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchLoginToken((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            openLoginUrl((String) result);
        }

        protected void openLoginUrl(String result) {
            // Cancelled only if it is still showing, for example when the user has not already
            // dismissed it.
            if (progressDialog.isShowing())
                progressDialog.cancel();

            // A null or empty token closes the dialog silently: nothing opens and no message is
            // shown.
            if (result != null && result.length() > 0) {
                // Abrir la URL del login desde la APP
                loginUrl = AppBellarel.getInstance().getUrl(AppBellarel.URL_BASE) + "/login-token?id="
                        + AppBellarel.getInstance().getSession().getId() + "&token=" + Uri.encode(result) + "&url=" + (url != null ? Uri.encode(url) : "");
                // Uri.encode escapes the token and the URL for the query. For example, session id
                // 7, token "a b" and url "p/q" give "?id=7&token=a%20b&url=p%2Fq". A null url
                // leaves "url=" empty.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(loginUrl));
                // startActivity throws ActivityNotFoundException if no installed app handles
                // ACTION_VIEW for this URI.
                startActivity(browserIntent);
            }
        }
    }
    
    /**
     * First visible position seen by the previous scroll callback. It starts at 0.
     */
    int lastScrollPosition;
    /**
     * Set to true when the first visible row last moved toward the start, and false when it moved
     * toward the end. Equal positions leave it as it was.
     */
    boolean isScrollingUp;

}
