/*
 * Lists a tournament's statistics groups and opens the statistics screen for the one the user
 * taps. GruposLoader fetches the groups for torneoId and builds an adapter with a header, a
 * synthetic whole-competition row and then each group. A tap on a group row passes the tournament
 * id, competition type and name to the statistics activity, and adds a group id only for real
 * groups. When AppBellarel reports isFl, a popup is shown instead.
 */
package app.standings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import api.client.ResponseParser;
import api.model.Group;

import adapter.EstadisticasAdapter;

import api.ApiRequest;

import task.BaseTask;

import util.StringUtils;

import com.bellarel.manager.AppBellarel;
import com.bellarel.manager.EstadisticasCompeticionActivity;
import com.bellarel.manager.R;

import java.util.ArrayList;

public class EstadisticasCompeticionFragment extends Fragment {

    private View rootView;
    private Activity activity;
    private LinearLayout sinDatosLayout;
    private ListView listView;

    /**
     * Stays 0 when the arguments carry no "torneo_id".
     */
    private int torneoId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();

        Bundle bundle = getArguments();
        if (bundle.containsKey("torneo_id")) {
            this.torneoId = bundle.getInt("torneo_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_estadisticas_competicion, container, false);
        this.listView = (ListView) this.rootView.findViewById(R.id.list);
        this.sinDatosLayout = (LinearLayout) this.rootView.findViewById(R.id.sin_datos);

        new GruposLoader().start(new String[0]);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While AppBellarel.getInstance().isFl() is true, tapping any row only shows a
                // notice and no screen opens.
                if (AppBellarel.getInstance().isFl()) {
                    StringUtils.showProPopup(activity);
                } else {
                    // Only items that are Group instances open a screen; other items fall through.
                    if (listView.getAdapter().getItem(position) instanceof Group) {
                        Group grupo = (Group) listView.getAdapter().getItem(position);
                        if (grupo != null) {
                            Intent intent = new Intent(activity, EstadisticasCompeticionActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("torneo_id", torneoId);
                            bundle.putInt("tipo_competicion", grupo.getCompetitionType());
                            bundle.putString("nombre_grupo", grupo.getName());
                            // The whole-competition row has id 0, so "grupo_id" is left out of the
                            // bundle for it, and only real groups send one.
                            if (grupo.getId() != 0) {
                                bundle.putInt("grupo_id", grupo.getId());
                            }
                            intent.putExtras(bundle);
                            // Started without a request code, so no result comes back to this
                            // fragment.
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        });

        return this.rootView;
    }

    private class GruposLoader extends BaseTask {

        private final ApiRequest request;

        public GruposLoader() {
            this.request = new ApiRequest("torneo/grupos");
        }

        /**
         * Returns the parsed groups, or null when sending or parsing throws; the params argument
         * is not read.
         */
        protected ArrayList loadGrupos(String... params) {
            try {
                this.request.putInt("torneo_id", torneoId);
                String requestResult = request.send(5);
                return ResponseParser.parseTournamentGroups(requestResult);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Both the list and the no-data layout stay hidden while loading, until showGrupos
            // reveals one of them.
            sinDatosLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadGrupos((String[]) params);
        }

        protected void showGrupos(ArrayList grupos) {
            // A failed load (null) and an empty list both end in the no-data layout.
            if (grupos != null && grupos.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                // With id 0 and the toda_competicion label, this row stands for the whole
                // tournament. For 3 groups, the adapter holds the header, this row and the 3
                // groups, 5 entries in all.
                Group toda = new Group();
                toda.setId(0);
                toda.setName(activity.getResources().getString(R.string.toda_competicion));
                // The groups share the competition's type, which the whole-competition row passes on.
                toda.setCompetitionType(((Group) grupos.get(0)).getCompetitionType());
                EstadisticasAdapter adapter = new EstadisticasAdapter(activity);
                // Empty header row before the groups
                adapter.addHeader(new Object());
                adapter.addItem(toda);
                // Every element must be a Group, or the cast here and the one reading the first
                // group's type will throw.
                for (Group grupo : (ArrayList<Group>) grupos) {
                    adapter.addItem(grupo);
                }
                listView.setAdapter(adapter);
            } else {
                sinDatosLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(Object grupos) {
            showGrupos((ArrayList) grupos);
        }

    }

}
