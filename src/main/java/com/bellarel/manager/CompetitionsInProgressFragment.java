/*
 * Same screen flow as the finished-competitions list, but it requests tournaments in states 1 and
 * 0 from "perfil/organizadores". It reloads whenever request 2 returns result 2. Both the
 * tournament detail screen and the creation screen are started with that request code, so either
 * can trigger the reload. LoadTournamentsTask groups the results by organizer into
 * TournamentListAdapter and keeps the organizers for the floating button. A Manager row of view
 * type 2 opens a login-token URL through LoginTokenTask. The floating button slides out or in as
 * the first visible list position grows or shrinks.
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

public class CompetitionsInProgressFragment extends Fragment {

    /**
     * Host activity cached in onCreate. It serves as the Context for intents, the adapter,
     * animations and the dialog used by the listeners and tasks.
     */
    private FragmentActivity activity;
    /**
     * Loading starts with only this view visible. Once it ends, exactly one of emptyView or
     * tournamentList is shown.
     */
    private LinearLayout loadingView;
    private LinearLayout emptyView;
    private ListView tournamentList;
    private View rootView;
    /**
     * Organizers from the most recent non-empty load. It stays null before one succeeds and is not
     * cleared by a later empty or failed load.
     */
    private ArrayList organizers;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is shared by the tournament row and the creation button, so a result of 2
        // from either screen reloads the list. Other codes are ignored.
        if (requestCode == 2 && resultCode == 2) {
            // Si la actividad lanzada devuelve cambios, se
            // actualiza la lista.
            new LoadTournamentsTask().start(new String[0]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is already attached in onCreate, so the host activity is available here.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_competiciones_encurso, container, false);

        setHasOptionsMenu(true);

        // Set section header
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.inicio));

        loadingView = (LinearLayout)rootView.findViewById(R.id.cargando);
        emptyView = (LinearLayout)rootView.findViewById(R.id.sin_datos);

        tournamentList = (ListView)rootView.findViewById(R.id.lista_torneos);
        // Rows are either Tournament items or Manager headers and footers, so both branches test
        // the item type before casting.
        tournamentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Obtener el objeto seleccionado
                if (tournamentList.getAdapter().getItem(position) instanceof Tournament) {
                    Tournament selectedTournament = (Tournament) tournamentList.getAdapter().getItem(position);
                    if (selectedTournament != null) {
                        Intent intent = new Intent(activity, CompeticionActivity.class);

                        Bundle extras = new Bundle();
                        // The tournament's id, name, url, state and organizer id go out under
                        // these string keys. The reading side must use the same names.
                        extras.putInt("torneo_id", selectedTournament.getId());
                        extras.putString("torneo_nombre", selectedTournament.getName());
                        extras.putString("torneo_url", selectedTournament.getUrl());
                        extras.putInt("torneo_estado", selectedTournament.getState());
                        extras.putInt("organizador_id", selectedTournament.getOrganizerId());
                        intent.putExtras(extras);

                        // Uses request code 2 so onActivityResult can refresh the list when this
                        // screen returns result 2.
                        startActivityForResult(intent, 2);
                    }
                }

                // Obtener la URL para el login desde la APP
                if (tournamentList.getAdapter().getItemViewType(position) == 2
                        && tournamentList.getAdapter().getItem(position) instanceof Manager) {
                    // Only a view-type-2 row holding a Manager reaches here. Its URL becomes the
                    // task's only parameter.
                    Manager organizer = (Manager) tournamentList.getAdapter().getItem(position);
                    new LoginTokenTask().start(new String[] { organizer.getUrl() });
                }

            }
        });

        // Placed at the bottom-right of R.id.fragment_inicio. It is declared final so the
        // listeners created below can reach it.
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
                // When no organizers are loaded yet, the Bundle stays empty. Otherwise it carries
                // the organizer count and the first parsed organizer's id.
                if (organizers != null && organizers.size() > 0) {
                    extras.putInt("num_organizadores", organizers.size());
                    extras.putInt("organizador_id", ((Manager) organizers.get(0)).getId());
                }
                intent.putExtras(extras);
                // Request code 2 lets a successful creation, answered with result 2, refresh this
                // list through onActivityResult.
                startActivityForResult(intent, 2);
            }
        });

        // Ocultar y mostrar el FloatingButton al movernos por el listview
        tournamentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Only scroll events whose view id matches tournamentList move the button.
                if(view.getId() == tournamentList.getId())
                {
                    // The new first visible position is compared with the last one: for example, 2
                    // after 4 shows a hidden button, 6 after 4 hides a visible one, and 4 after 4
                    // changes nothing.
                    final int currentFirstVisibleItem = tournamentList.getFirstVisiblePosition();
                    if(currentFirstVisibleItem > lastScrollPosition) {
                        isScrollingUp = false;
                        // The animation runs only on an actual change of visibility, not on every
                        // scroll callback in the same direction.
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

                    // Updated after every callback so the next one compares against the current
                    // position.
                    lastScrollPosition = currentFirstVisibleItem;
                }
            }
        });

        // Cargando lista de torneos
        new LoadTournamentsTask().start(new String[0]);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips all tracking while AppFlags.debug is true.
        if (!AppFlags.debug) {
            // Obtain the shared Tracker instance.
            AppBellarel application = (AppBellarel) getActivity().getApplication();
            Tracker tracker = application.getTracker(AppBellarel.TrackerType.APP_TRACKER);

            // Adds the user id only when a session exists. Otherwise the screen hit goes out
            // without setting "&uid" here.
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
     * Each load builds a new task and so a new ApiRequest, which gets its parameters set fresh.
     */
    private class LoadTournamentsTask extends BaseTask {

        private final ApiRequest request = new ApiRequest("perfil/organizadores");
        
        @Override
        protected void onPreExecute() {
            // Old results are hidden before the spinner appears, so a reload never shows a stale
            // list or empty message.
            emptyView.setVisibility(View.GONE);
            tournamentList.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        protected ArrayList fetchTournaments(String... params) {
            try {
                // A null session throws here. The exception is caught below, so the screen falls
                // back to the empty view.
                request.putInt("user_id", AppBellarel.getInstance().getSession().getId());

                // Estados de torneo 1 y 0
                JSONArray tournamentStatus = new JSONArray();
                // Asks for tournaments in states 1 and 0. The finished screen uses the same
                // endpoint with 2 and 3.
                tournamentStatus.put(1);
                tournamentStatus.put(0);
                request.putArray("torneo_estado", tournamentStatus);

                String response = request.send(5);
                return ResponseParser.parseOrganizers(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // null marks any failure to build, send or parse. showTournaments shows the empty view
            // for it, just as for an empty list.
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params must be a String array. Both start calls here pass new String[0].
            return fetchTournaments((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showTournaments((ArrayList) result);
        }

        protected void showTournaments(ArrayList result) {
            loadingView.setVisibility(View.GONE);
            // With organizers X (2 tournaments) and Y (1), the adapter gets header X, 2 items,
            // footer X, header Y, 1 item and footer Y: 7 rows in all.
            if (result != null && result.size() > 0) {
                // Copied into its own list for the floating button's click handler.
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
                // The list is made visible and given a new adapter on every successful load,
                // replacing the previous rows.
                tournamentList.setVisibility(View.VISIBLE);
                tournamentList.setAdapter(tournamentListAdapter);
            } else {
                // Reached when the result is null or empty. The list stays hidden from
                // onPreExecute.
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requests a token from "token_login" behind a progress dialog and opens the resulting login
     * link in a browser.
     */
    private class LoginTokenTask extends BaseTask {

        private final ApiRequest request = new ApiRequest("token_login");
        Dialog progressDialog;
        String loginUrl = "";
        String url;

        @Override
        protected void onPreExecute() {
            // Stored so openLoginUrl can cancel it whatever the outcome.
            progressDialog = DialogUtils.showProgressDialog(activity);
        }

        protected String fetchLoginToken(String... params) {
        	 // The organizer URL is saved so that openLoginUrl can append it.
        	 url = params[0];
            try {
                // An exception here yields null, so no browser is launched.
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
            // Cancels the dialog only while it is still on screen.
            if (progressDialog.isShowing())
                progressDialog.cancel();

            // An empty or null token just closes the dialog, with no message and no navigation.
            if (result != null && result.length() > 0) {
                // Abrir la URL del login desde la APP
                loginUrl = AppBellarel.getInstance().getUrl(AppBellarel.URL_BASE) + "/login-token?id="
                        + AppBellarel.getInstance().getSession().getId() + "&token=" + Uri.encode(result) + "&url=" + (url != null ? Uri.encode(url) : "");
                // Both the token and the organizer URL pass through Uri.encode. For example, id
                // 12, token "x+y" and url "a/b" give "?id=12&token=x%2By&url=a%2Fb".
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(loginUrl));
                // Throws ActivityNotFoundException when no app can handle ACTION_VIEW for the
                // built URI.
                startActivity(browserIntent);
            }
        }
    }
    
    /**
     * Position of the first visible row at the previous scroll callback. It starts at 0.
     */
    int lastScrollPosition;
    /**
     * True after the first visible row last moved toward the start and false after it moved toward
     * the end. It is left unchanged when the position does not move.
     */
    boolean isScrollingUp;

}
