/*
 * Shows the matches of one elimination round, lets the user change how many games each match has,
 * and opens a match's detail screen on tap. Arguments read in onCreate set the round, group,
 * competition type and round name, and every request and launched screen reuses them. Two BaseTask
 * subclasses do the network work: EnfrentamientosLoader fetches and shows the matches, and
 * NumeroPartidosSaver posts the chosen game count and starts a fresh loader on success. A result
 * returned from the detail screen can also start a new load, so the list is rebuilt by creating a
 * new loader each time.
 */
package app.standings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import api.client.ResponseParser;
import api.model.ApiResponse;
import api.model.Match;

import adapter.EnfrentamientoAdapter;

import api.ApiRequest;

import task.BaseTask;

import com.bellarel.manager.EliminatoriaEnfrentamientoDetalleActivity;
import com.bellarel.manager.R;

import java.util.ArrayList;

public class EliminatoriaDetalleFragment extends Fragment {

    private View rootView;
    private Activity activity;
    private Fragment selfFragment;
    private RelativeLayout cargandoLayout;
    private RelativeLayout contenidoLayout;
    private TextView tituloText;
    private ListView listView;
    private LinearLayout configuracionLayout;

    /**
     * Copied from the fragment arguments; jornadaId is the only value sent to either endpoint,
     * while the others are only passed on to the adapter or the detail screen.
     */
    private int jornadaId;
    private String jornadaNombre;
    private int grupoId;
    private int tipoCompeticion;

    private ArrayAdapter numeroPartidosAdapter;
    private Spinner numeroSpinner;
    private FrameLayout aceptarButton;
    private FrameLayout cancelarButton;

    /**
     * The spinner offers 1 to 9, and the chosen Integer is sent to the server as text.
     */
    private Integer[] numeroOpciones = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.selfFragment = this;
        this.activity = getActivity();

        // Each key is optional: a missing key leaves the int fields at 0 and jornadaNombre at
        // null.
        Bundle bundle = getArguments();
        if (bundle.containsKey("jornada_id")) {
            this.jornadaId = bundle.getInt("jornada_id");
        }
        if (bundle.containsKey("nombre_jornada")) {
            this.jornadaNombre = bundle.getString("nombre_jornada");
        }
        if (bundle.containsKey("grupo_id")) {
            this.grupoId = bundle.getInt("grupo_id");
        }
        if (bundle.containsKey("tipo_competicion")) {
            this.tipoCompeticion = bundle.getInt("tipo_competicion");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_eliminatoria_detalle, container, false);

        this.configuracionLayout = (LinearLayout) this.rootView.findViewById(R.id.configuracion);
        this.configuracionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditNumeroPartidosDialog();
            }
        });

        this.listView = (ListView) this.rootView.findViewById(R.id.lista_enfrentamientos);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows whose item is a Match open the detail screen; a tap on any other item
                // does nothing.
                if (listView.getAdapter().getItem(position) instanceof Match) {
                    Match enfrentamiento = (Match) listView.getAdapter().getItem(position);

                    Intent intent = new Intent(activity, EliminatoriaEnfrentamientoDetalleActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("enfrentamiento_id", enfrentamiento.getId());
                    bundle.putInt("grupo_id", grupoId);
                    bundle.putInt("equipo_1_id", enfrentamiento.getTeam1Id());
                    bundle.putInt("equipo_2_id", enfrentamiento.getTeam2Id());
                    bundle.putString("equipo_1_nombre", enfrentamiento.getTeam1Name());
                    bundle.putString("equipo_2_nombre", enfrentamiento.getTeam2Name());
                    bundle.putString("equipo_1_avatar", enfrentamiento.getTeam1Avatar());
                    bundle.putString("equipo_2_avatar", enfrentamiento.getTeam2Avatar());
                    bundle.putInt("tipo_competicion", tipoCompeticion);
                    bundle.putString("jornada_nombre", jornadaNombre);
                    intent.putExtras(bundle);
                    // Request code 1 is the value onActivityResult checks before deciding whether
                    // to reload the list.
                    startActivityForResult(intent, 1);
                }
            }
        });

        this.cargandoLayout = (RelativeLayout) this.rootView.findViewById(R.id.cargando);
        this.contenidoLayout = (RelativeLayout) this.rootView.findViewById(R.id.contenido);
        this.tituloText = (TextView) this.rootView.findViewById(R.id.text_titulo_enfrentamientos);

        // A load starts each time the view is created, so a recreated view fetches the matches
        // again.
        new EnfrentamientosLoader().start(new String[0]);
        return this.rootView;
    }

    private void showEditNumeroPartidosDialog() {
        // A new dialog is built on every tap, and the spinner and button fields are reassigned
        // each time, so they always point at the newest dialog.
        final AlertDialog dialog = new AlertDialog.Builder(this.activity).create();
        View view = activity.getLayoutInflater().inflate(R.layout.popup_editar_numero_partidos_enfrentamiento, null);

        dialog.setView(view);
        dialog.setCancelable(true);

        this.numeroSpinner = (Spinner) view.findViewById(R.id.numero_partidos);
        this.cancelarButton = (FrameLayout) view.findViewById(R.id.bt_cancelar);
        this.aceptarButton = (FrameLayout) view.findViewById(R.id.bt_aceptar);

        this.numeroPartidosAdapter = new ArrayAdapter(activity, R.layout.spinner_gris, this.numeroOpciones);
        this.numeroPartidosAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.numeroSpinner.setAdapter(this.numeroPartidosAdapter);

        aceptarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking 3 sends the string "3"; the dialog closes at once, without waiting for
                // the save to finish.
                new NumeroPartidosSaver().start(new String[]{ numeroSpinner.getSelectedItem().toString() });
                dialog.cancel();
            }
        });
        cancelarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private class EnfrentamientosLoader extends BaseTask {

        /**
         * Parameters accumulate on this request, so each load or save creates a new task and
         * request instead of reusing one.
         */
        private final ApiRequest request;

        public EnfrentamientosLoader() {
            this.request = new ApiRequest("torneos/enfrentamientos_jornada");
        }

        /**
         * Returns the parsed match list, or null when sending or parsing throws; the params
         * argument is not read.
         */
        protected ArrayList loadEnfrentamientos(String... params) {
            try {
                this.request.putInt("jornada_id", jornadaId);
                String requestResult = request.send(5);
                return ResponseParser.parseEncounters(requestResult);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Hides the content and shows the loading layout until showEnfrentamientos swaps them
            // back.
            contenidoLayout.setVisibility(View.GONE);
            cargandoLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadEnfrentamientos((String[]) params);
        }

        /**
         * The loading layout is hidden even when the load fails. With a null or empty list, the
         * adapter and title stay as they were. With 4 matches, the title reads the enfrentamientos
         * string followed by " (4)".
         */
        protected void showEnfrentamientos(ArrayList enfrentamientos) {
            cargandoLayout.setVisibility(View.GONE);
            contenidoLayout.setVisibility(View.VISIBLE);

            if (enfrentamientos != null && enfrentamientos.size() > 0) {
                EnfrentamientoAdapter adapter = new EnfrentamientoAdapter(activity, enfrentamientos, jornadaNombre, selfFragment, tipoCompeticion);
                listView.setAdapter(adapter);

                tituloText.setText(activity.getResources().getString(R.string.enfrentamientos) + " (" + enfrentamientos.size() + ")");
            }
        }

        @Override
        protected void onPostExecute(Object enfrentamientos) {
            showEnfrentamientos((ArrayList) enfrentamientos);
        }

    }

    private class NumeroPartidosSaver extends BaseTask {

        private final ApiRequest request;

        public NumeroPartidosSaver() {
            this.request = new ApiRequest("torneos/editar_numero_partidos_eliminatoria");
        }

        /**
         * params[0] is the spinner value passed from the dialog; returns null if the request or
         * parsing throws.
         */
        protected ApiResponse saveNumeroPartidos(String... params) {
            this.request.putInt("jornada_id", jornadaId);
            this.request.putString("numero_partidos", params[0]);

            try {
                String requestResult = request.send(5);
                return ResponseParser.parseValidResponse(requestResult);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Object doInBackground(Object[] params) {
            return saveNumeroPartidos((String[]) params);
        }

        protected void onNumeroPartidosSaved(ApiResponse response) {
            // The list reloads only after a successful response; a null response or an
            // unsuccessful one is ignored without notice.
            if (response != null && response.isSuccess()) {
                new EnfrentamientosLoader().start(new String[0]);
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            onNumeroPartidosSaved((ApiResponse) response);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 1 and 3 both trigger a reload; any other code leaves the list as it is.
        if (requestCode == 1) {
            if (resultCode == 1) {
                new EnfrentamientosLoader().start(new String[0]);
            }

            if (resultCode == 3) {
                new EnfrentamientosLoader().start(new String[0]);
            }
        }
    }

}
