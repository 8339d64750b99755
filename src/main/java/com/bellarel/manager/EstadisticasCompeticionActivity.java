/*
 * Shows a tournament's statistics list, optionally limited to one group, with a popup menu of
 * filters and page-by-page loading as the user scrolls. onCreate reads the tournament, group,
 * competition type and group name from the intent extras, wires the views and starts
 * StatisticsTask, which fetches the first page and builds both the filter menu and the list
 * adapter. Picking a filter runs FilterTask, which refetches with that filter's id and replaces
 * the adapter. Scrolling calls loadMore, whose LoadMoreTask requests the rows after those already
 * held and appends them. The three tasks share statsItems, filters, selectedFilter and
 * statsAdapter, so the menu and adapter exist only once StatisticsTask has returned usable data.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

import adapter.EstadisticasTorneoAdapter;

import api.ApiRequest;
import api.client.ResponseParser;
import api.model.NamedItem;
import api.model.Player;
import task.BaseTask;
import task.EndlessScrollListener;
import util.StringUtils;

public class EstadisticasCompeticionActivity extends AppCompatActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    private Activity activity;
    private int tournamentId;
    private int groupId;
    private int competitionType;
    private String groupName;
    private RelativeLayout popupButton;
    /**
     * Rows currently held for the active filter; LoadMoreTask appends to it and sends its size as
     * the paging offset.
     */
    private ArrayList statsItems;
    /**
     * NamedItem filter options taken from element 1 of the first response; each popup menu item's
     * id is its index in this list.
     */
    private ArrayList filters;
    /**
     * Index into filters of the last menu choice; it stays 0, the first filter that the initial
     * list is labelled with, until the user picks another.
     */
    private int selectedFilter;
    private ListView statsList;
    private PopupMenu popupMenu;
    private RelativeLayout emptyView;
    private TextView filterText;
    private LinearLayout loadingView;
    private LinearLayout contentView;
    private EstadisticasTorneoAdapter statsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.estadisticas_competicion_activity);

        // A missing key leaves its field at 0 or null, and a groupId of 0 means the requests below
        // send no group.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("torneo_id")) {
            this.tournamentId = extras.getInt("torneo_id");
        }
        if (extras.containsKey("grupo_id")) {
            this.groupId = extras.getInt("grupo_id");
        }
        if (extras.containsKey("tipo_competicion")) {
            this.competitionType = extras.getInt("tipo_competicion");
        }
        if (extras.containsKey("nombre_grupo")) {
            this.groupName = extras.getString("nombre_grupo");
        }

        this.activity = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without a group name the action bar keeps its default title.
        if (StringUtils.isNotEmpty(this.groupName)) {
            getSupportActionBar().setTitle(this.groupName);
        }

        popupButton = (RelativeLayout) findViewById(R.id.bt_popup_menu);
        popupButton.setOnClickListener(this);

        emptyView = (RelativeLayout) findViewById(R.id.sin_datos);
        statsList = (ListView) findViewById(R.id.lista_estadisticas);
        filterText = (TextView) findViewById(R.id.text_filtro);
        loadingView = (LinearLayout) findViewById(R.id.cargando);
        contentView = (LinearLayout) findViewById(R.id.contenido);


        // LAS ESTADISTICAS SI SON CLICKABLES.
        statsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only Player rows open the player screen; taps on any other row type are ignored.
                if (statsList.getAdapter().getItem(position) instanceof Player) {
                    // VENIMOS DE ESTADISTICAS DE JUGADORES
                    Player clickedPlayer = (Player) statsList.getAdapter().getItem(position);
                    if (clickedPlayer != null) {

                        Intent intent = new Intent(activity, ConfiguracionJugadorActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("jugador_id", clickedPlayer.getPlayerId());
                        bundle.putInt("grupo_id", groupId);
                        bundle.putInt("tipo_competicion", competitionType);
                        intent.putExtras(bundle);
                        // Request code 2; onActivityResult only calls super, so nothing here
                        // reacts to what the player screen returns.
                        startActivityForResult(intent, 2);

                    }

                }


            }
        });

        // First load of the screen; the empty argument array is never read by the task.
        new StatisticsTask().start(new String[0]);
    }


    /**
     * firstVisibleItem is not used: the offset of the next page comes from statsItems, and each
     * call starts a fresh LoadMoreTask.
     */
    public void loadMore(int firstVisibleItem) {

        new LoadMoreTask().start(new String[0]);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }


    public void onClick(View view) {


        // popupMenu stays null until StatisticsTask builds it from a non-empty filter list, so
        // taps on the button before then do nothing.
        if (view == this.popupButton && popupMenu != null) {

            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();

        }


    }


    public boolean onMenuItemClick(MenuItem item) {

        // With no connection the choice is dropped and neither the filter nor the label changes.
        if (AppBellarel.getInstance().isConnected()) {

            // Menu item ids were assigned as list indices, so the id picks the filter directly;
            // for example the third item has id 2 and maps to filters.get(2).
            this.selectedFilter = item.getItemId();
            // The index travels as a string and FilterTask parses it back into filterIndex.
            new FilterTask().start(new String[]{"" + this.selectedFilter});
            this.filterText.setText(getResources().getString(R.string.mostrar_filtro) + " " + ((NamedItem) this.filters.get(item.getItemId())).getName());

        }
        return false;


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();
                return true;


            default:
                break;
        }

        return (super.onOptionsItemSelected(item));
    }


    private class StatisticsTask extends BaseTask {

        private final ApiRequest request;

        public StatisticsTask() {
            this.request = new ApiRequest("torneo/estadisticas");
        }


        /**
         * Sends only the tournament and optional group, with no filter id and no offset, so the
         * server returns the first page of its default statistics. Any exception yields null,
         * which showStatistics treats as no data.
         */
        protected ArrayList fetchStatistics(String... strings) {
            try {

                request.putInt("torneo_id", tournamentId);

                if (groupId != 0) {
                    request.putInt("grupo_id", groupId);
                }

                return ResponseParser.parseTournamentStats(request.send(5), tournamentId);


            } catch (Exception e) {
                e.printStackTrace();
                return null;

            }
        }


        protected void showStatistics(ArrayList response) {
            // The spinner is hidden whatever the outcome, and each branch below decides between
            // the list and the empty view.
            loadingView.setVisibility(View.GONE);

            if (response != null) {

                statsList.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.VISIBLE);

                // Element 0 holds the rows and element 1 the filters; the screen needs both
                // present and at least one filter, otherwise it shows the empty view.
                if ((response.get(0) != null) && (response.get(1) != null) && (((ArrayList) response.get(1)).size() > 0)) {

                    // Copies into new lists, so later appends by LoadMoreTask grow this list and
                    // not the parsed response.
                    statsItems = new ArrayList((ArrayList) response.get(0));
                    filters = new ArrayList((ArrayList) response.get(1));

                    if ((filters != null) && (filters.size() > 0)) {

                        popupMenu = new PopupMenu(activity, popupButton);
                        for (int i = 0; i < filters.size(); i++) {

                            // The first page is treated as belonging to filter 0, so the label
                            // starts with that filter's name.
                            if (i == 0) {

                                filterText.setText(getResources().getString(R.string.mostrar_filtro) + " " + ((NamedItem) filters.get(0)).getName());

                            }

                            // Item id i equals the filter's index, which onMenuItemClick relies on
                            // to look the filter up.
                            popupMenu.getMenu().add(0, i, 0, ((NamedItem) filters.get(i)).getName());
                        }


                        if ((statsItems != null) && (statsItems.size() > 0)) {

                            // The adapter starts empty and is filled through addItems; it receives
                            // the id of the first filter, matching the label set above.
                            statsAdapter = new EstadisticasTorneoAdapter(activity, new ArrayList(), ((NamedItem) filters.get(0)).getId());
                            statsList.setAdapter(statsAdapter);
                            statsAdapter.addItems(statsItems);
                            statsAdapter.notifyDataSetChanged();
                            // Fewer than 30 items means there is no further page to load
                            if ((statsItems.size() < 30) && (statsList.getAdapter() != null)) {
                                statsAdapter.setNoMoreItems(true);
                                statsAdapter.notifyDataSetChanged();
                            }



                        } else {

                            emptyView.setVisibility(View.VISIBLE);

                        }


                    } else {

                        emptyView.setVisibility(View.VISIBLE);

                    }


                    // 30 is the page size: a full page turns on endless scrolling, while a shorter
                    // one marks the end. For example, 30 rows attach the listener and 12 rows set
                    // noMoreItems.
                    if (statsItems.size() >= 30) {
                        statsList.setOnScrollListener(new EndlessScrollListener() {

                            @Override
                            public void onScrolled(final int firstVisibleItem, final int visibleItemCount) {
                                loadMore(firstVisibleItem);
                            }

                        });
                    } else if (statsAdapter != null) {
                        // Clears any scroll listener from an earlier load so no further pages are
                        // requested.
                        statsList.setOnScrollListener(null);
                        statsAdapter.setNoMoreItems(true);
                        statsAdapter.notifyDataSetChanged();
                    }




                } else {

                    contentView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                }


            } else {

                contentView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

            }


        }



        @Override
        protected Object doInBackground(Object[] params) {

            // Forwards the start arguments to fetchStatistics; its list result comes back through
            // onPostExecute.
            return this.fetchStatistics((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {

            this.showStatistics((ArrayList)result);

        }




        @Override
        protected void onPreExecute() {

            // Hides the content and shows the spinner before the request goes out.
            contentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

        }
    }



    private class FilterTask extends BaseTask {

        private final ApiRequest request;
        /**
         * Set in fetchFilteredStatistics and read again in showFilteredStatistics to give the new
         * adapter the chosen filter's id.
         */
        int filterIndex;

        public FilterTask() {
            this.request = new ApiRequest("torneo/estadisticas");
        }


        protected ArrayList fetchFilteredStatistics(String... strings) {
            try {

                // strings[0] is the menu index passed by onMenuItemClick.
                this.filterIndex = Integer.parseInt(strings[0]);

                request.putInt("torneo_id", tournamentId);

                if (groupId != 0) {
                    request.putInt("grupo_id", groupId);

                }


                // The chosen filter's id goes as tipo_incidencia_id with no offset, so this is the
                // first page for that filter.
                request.putString("tipo_incidencia_id", "" + ((NamedItem) filters.get(this.filterIndex)).getId());
                return ResponseParser.parseTournamentStats(request.send(5), tournamentId);


            } catch (Exception e) {
                e.printStackTrace();
                return null;

            }


        }


        /**
         * Only element 0 is read; the filter list and popup menu built by StatisticsTask are kept.
         */
        protected void showFilteredStatistics(ArrayList response) {

            contentView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);

            if (response != null) {

                statsItems = new ArrayList((ArrayList) response.get(0));

                if ((statsItems != null) && (statsItems.size() > 0)) {
                    contentView.setVisibility(View.VISIBLE);
                    statsList.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                    // A new adapter replaces the old one, so rows from the previous filter are
                    // dropped rather than mixed in.
                    statsAdapter = new EstadisticasTorneoAdapter(activity, new ArrayList(), ((NamedItem) filters.get(this.filterIndex)).getId());


                    statsList.setAdapter(statsAdapter);
                    statsAdapter.addItems(statsItems);

                    // Same 30-row threshold as the first load: a full page enables scrolling for
                    // more, while a shorter page clears the listener and marks the end.
                    if (statsItems.size() >= 30) {
                        statsList.setOnScrollListener(new EndlessScrollListener() {

                            @Override
                            public void onScrolled(final int firstVisibleItem, final int visibleItemCount) {
                                loadMore(firstVisibleItem);
                            }

                        });
                    } else {
                        statsList.setOnScrollListener(null);
                        statsAdapter.setNoMoreItems(true);
                        statsAdapter.notifyDataSetChanged();
                    }


                } else {

                    // The filter returned no rows, so the list is hidden and the empty view shown
                    // inside the visible content.
                    contentView.setVisibility(View.VISIBLE);
                    statsList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);


                }


            } else {

                // A failed request leaves the content visible, set at the top of this method, but
                // replaces the list with the empty view.
                statsList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);


            }


        }



        @Override
        protected Object doInBackground(Object[] params) {

            return this.fetchFilteredStatistics((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {

            this.showFilteredStatistics((ArrayList)result);

        }




        @Override
        protected void onPreExecute() {

            contentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

        }
    }



    private class LoadMoreTask extends BaseTask {

        private final ApiRequest request;

        public LoadMoreTask() {
            this.request = new ApiRequest("torneo/estadisticas");
        }


        protected ArrayList fetchMoreStatistics(String... strings) {
            try {

                request.putInt("torneo_id", tournamentId);

                if (groupId != 0) {
                    request.putInt("grupo_id", groupId);
                }

                // Requests more of the filter last picked in the menu, or the first filter if none
                // was picked.
                request.putString("tipo_incidencia_id", "" + ((NamedItem) filters.get(selectedFilter)).getId());

                // The offset is the number of rows already held; after a first page of 30 rows
                // this sends 30, and after a second full page it sends 60.
                request.putInt("desde", statsItems.size());

                return ResponseParser.parseTournamentStats(request.send(5), tournamentId);


            } catch (Exception e) {
                e.printStackTrace();
                return null;



            }
        }


        protected void appendStatistics(ArrayList response) {


            // Requires a response whose element 0 holds at least one row; otherwise paging ends.
            if ((response != null) && (response.get(0) != null) && (((ArrayList)response.get(0)).size() > 0)) {


                // Adding to statsItems as well as to the adapter moves the offset forward for the
                // next page.
                statsItems.addAll((ArrayList) response.get(0));

                statsAdapter.addItems((ArrayList) response.get(0));

                statsAdapter.notifyDataSetChanged();



            } else {

                // An empty page and a failed request both stop further paging here.
                statsAdapter.setNoMoreItems(true);
                statsAdapter.notifyDataSetChanged();

            }


        }



        @Override
        protected Object doInBackground(Object[] params) {

            return this.fetchMoreStatistics((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {

            this.appendStatistics((ArrayList)result);

        }

        @Override
        protected void onPreExecute() {
        }
    }



}
