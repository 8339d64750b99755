/*
 * Lets the user create a tournament by entering a name, picking a sport type and a sport, and,
 * when several organizers exist, an organizer. When there is a connection, onCreate starts
 * LoadSportsTask for type 1. Its result fills the sport spinner behind a placeholder entry, then
 * either chains to LoadOrganizersTask (more than one organizer) or reveals the form. The type
 * buttons reload the sport list through LoadSportsByTypeTask. The next button validates the input
 * and runs CreateTournamentTask, which opens AsistenteGruposActivity on success. The tasks share
 * the sports and organizers lists, whose indexes must stay in step with the two spinners.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import api.model.Competition;
import api.model.Manager;
import api.model.Tournament;
import api.ApiRequest;
import api.client.ResponseParser;
import analytics.ScreenViewBuilder;
import analytics.Tracker;
import task.BaseTask;
import util.AppFlags;
import util.DialogUtils;
import util.StringUtils;

public class CrearCompeticionActivity extends AppCompatActivity implements View.OnClickListener {

    private Activity activity;

    private LinearLayout loadingLayout;
    private RelativeLayout sportsLoadingLayout;
    private LinearLayout contentLayout;
    private LinearLayout sportLayout;
    private TextView errorLabel;
    private EditText tournamentName;
    private TextView organizerLabel;
    private Spinner organizerSpinner, sportsSpinner;
    private Button nextButton;
    private Button sportButton, gameButton, otherButton;
    private TextView typeLabel;

    /**
     * Latest parsed Competition list, replaced on every successful sports load. Spinner position p
     * maps to sports.get(p - 1) because spinner entry 0 is the placeholder.
     */
    private ArrayList sports;
    /**
     * Parsed Manager list whose indexes equal organizer spinner positions, with no placeholder. It
     * stays null until LoadOrganizersTask succeeds.
     */
    private ArrayList organizers;

    /**
     * Taken from the extras and 0 when absent. Only a value above 1 loads organizers and reads the
     * organizer spinner on submit.
     */
    private int organizerCount;
    /**
     * Starts from the extras and may be replaced by the spinner choice. The value 0 leaves
     * organizador_id out of the create request.
     */
    private int organizerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_crear_competicion);

        this.activity = this;

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0.0F);

        // Extras are optional, and each missing key leaves its int field at 0.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("organizador_id"))
                this.organizerId = bundle.getInt("organizador_id");
            if (bundle.containsKey("num_organizadores"))
                this.organizerCount = bundle.getInt("num_organizadores");
        }

        this.loadingLayout = (LinearLayout) findViewById(R.id.cargando);
        this.sportsLoadingLayout = (RelativeLayout) findViewById(R.id.cargando_deportes);
        this.contentLayout = (LinearLayout) findViewById(R.id.contenedor);
        this.sportLayout = (LinearLayout) findViewById(R.id.layout_deporte);
        this.errorLabel = (TextView) findViewById(R.id.tvInvisibleError);
        this.typeLabel = (TextView) findViewById(R.id.lbl_deporte);

        this.sportButton = (Button) findViewById(R.id.bt_deporte);
        this.sportButton.setOnClickListener(this);
        this.gameButton = (Button) findViewById(R.id.bt_juego);
        this.gameButton.setOnClickListener(this);
        this.otherButton = (Button) findViewById(R.id.bt_otro);
        this.otherButton.setOnClickListener(this);

        // Preselected to match the initial load of type 1. The isSelected check in onClick then
        // ignores taps on it until another type is chosen.
        this.sportButton.setSelected(true);

        this.tournamentName = (EditText) findViewById(R.id.nombre_torneo);

        // Converts 8 dp to pixels for vertical padding. For example, a density of 2.0 gives 16 px.
        int padding = (int) (8 * this.activity.getResources().getDisplayMetrics().density);
        this.tournamentName.setPadding(0, padding, 0, padding);

        this.nextButton = (Button) findViewById(R.id.bt_siguiente);
        this.nextButton.setOnClickListener(this);

        this.sportsSpinner = (Spinner) findViewById(R.id.deportes_torneo);

        this.organizerSpinner = (Spinner) findViewById(R.id.organizador_torneo);

        this.organizerLabel = (TextView) findViewById(R.id.lbl_organizador);

        // Offline, no task runs and sports stays null, so the next button can never start creation
        // on this screen.
        if (AppBellarel.getInstance().isConnected()) {
            new LoadSportsTask().start();
        } else {
            Toast.makeText(this.activity, this.activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The screen name is cleared after the hit so later hits sent through the same tracker do
        // not carry it.
        if (!AppFlags.debug) {
            AppBellarel application = (AppBellarel) getApplication();
			Tracker t = application.getTracker( AppBellarel.TrackerType.APP_TRACKER );
            t.setScreenName("crear-competicion");
            t.send(new ScreenViewBuilder().build());
            t.setScreenName(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A non-null message is set on both the selected row of the sport spinner and errorLabel, and
     * errorLabel takes focus last. A null message clears both errors.
     */
    public void showError(String error) {
        TextView selectView = (TextView) this.sportsSpinner.getSelectedView();
        if (error != null) {
            selectView.setError(error);
            selectView.requestFocus();
            this.errorLabel.requestFocus();
            this.errorLabel.setError(error);
        } else {
            selectView.setError(null);
            this.errorLabel.setError(null);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == this.nextButton) {
            // The name must be longer than 3 characters: "abc" is rejected and "abcd" is accepted.
            // Spaces count toward the length.
            if (StringUtils.isNotEmpty(this.tournamentName.getText().toString()) && this.tournamentName.getText().toString().length() > 3) {
                // Position 0 is the placeholder entry, so no sport has been chosen yet.
                if (this.sportsSpinner.getSelectedItemPosition() != 0) {
                    if (this.organizerCount > 1) {
                        // Organizer spinner entries map one-to-one to organizers, with no
                        // placeholder offset. Only a loaded organizer can be used.
                        if (this.organizers == null || this.organizers.isEmpty()) return;
                        Manager organizer = (Manager) this.organizers.get(this.organizerSpinner.getSelectedItemPosition());
                        // The chosen organizer overrides any organizador_id that came from the
                        // extras.
                        this.organizerId = organizer.getId();
                    }
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.tournamentName.getWindowToken(), 0);
                    // Without a loaded sports list the click ends silently after hiding the
                    // keyboard.
                    if (this.sports != null && this.sports.size() > 0) {
                        new CreateTournamentTask().start();
                    }
                } else {
                    showError(getString(R.string.selecciona_opcion));
                }
            } else {
                this.tournamentName.requestFocus();
                this.tournamentName.setError(getString(R.string.nombre_competicion_no_valido));
            }
        }

        // Each type button acts only when it is not already selected. It then becomes the single
        // selected button, relabels the section, and reloads sports with type code "1", "2" or "3"
        // respectively.
        if (view == this.sportButton && !this.sportButton.isSelected()) {
            this.typeLabel.setText(getResources().getString(R.string.deporte));
            this.sportButton.setSelected(true);
            this.gameButton.setSelected(false);
            this.otherButton.setSelected(false);
            new LoadSportsByTypeTask().start("1");
        }

        if (view == this.gameButton && !this.gameButton.isSelected()) {
            this.typeLabel.setText(getResources().getString(R.string.juego));
            this.sportButton.setSelected(false);
            this.gameButton.setSelected(true);
            this.otherButton.setSelected(false);
            new LoadSportsByTypeTask().start("2");
        }

        if (view == this.otherButton && !this.otherButton.isSelected()) {
            this.typeLabel.setText(getResources().getString(R.string.tipo));
            this.sportButton.setSelected(false);
            this.gameButton.setSelected(false);
            this.otherButton.setSelected(true);
            new LoadSportsByTypeTask().start("3");
        }
    }

    /**
     * Runs only after LoadSportsTask when organizerCount exceeds 1, sending the session user id.
     * On any failure it returns null. The form is still revealed, but the organizer spinner is not
     * filled and organizers stays null, so the next button returns early.
     */
    private class LoadOrganizersTask extends BaseTask {
        private final ApiRequest request = new ApiRequest("perfil/organizadores");

        @Override
        protected void onPreExecute() {
            this.request.putInt("user_id", AppBellarel.getInstance().getSession().getId());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                String response = this.request.send(5);
                return ResponseParser.parseOrganizers(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            showOrganizers((ArrayList) result);
        }

        protected void showOrganizers(ArrayList list) {
            // Ends the full-screen loading phase begun by LoadSportsTask, whatever the result.
            contentLayout.setVisibility(LinearLayout.VISIBLE);
            loadingLayout.setVisibility(LinearLayout.GONE);
            if (list != null) {
                // The copy is indexed directly by organizer spinner position in onClick.
                organizers = new ArrayList(list);
                organizerLabel.setVisibility(LinearLayout.VISIBLE);
                organizerSpinner.setVisibility(RelativeLayout.VISIBLE);
                ArrayList entries = new ArrayList();
                for (Manager organizer: (ArrayList<Manager>) list) {
                    entries.add(organizer.getName());
                }
                ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.spinner_organizador, entries);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                organizerSpinner.setAdapter(adapter);
            }
        }
    }

    /**
     * Initial load, always for sport type 1. onPreExecute hides the whole form behind the loading
     * layout until this task, and possibly LoadOrganizersTask, finish.
     */
    private class LoadSportsTask extends BaseTask {
        private final ApiRequest request = new ApiRequest("torneos/deportes");

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                this.request.putInt("tipo_deporte", 1);
                String response = this.request.send(5);
                return ResponseParser.parseSports(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            contentLayout.setVisibility(LinearLayout.GONE);
            loadingLayout.setVisibility(LinearLayout.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSports((ArrayList) result);
        }

        protected void showSports(ArrayList list) {
            if (list != null) {
                sports = new ArrayList(list);
                ArrayList entries = new ArrayList();
                // The placeholder shifts every sport one position down, which is why
                // CreateTournamentTask subtracts 1.
                entries.add(activity.getString(R.string.seleccionar));
                for (Competition sport: (ArrayList<Competition>) list) {
                    entries.add(sport.getName());
                }
                ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.spinner_gris, entries);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sportsSpinner.setAdapter(adapter);
                // Resets the choice to the placeholder so the user must pick a sport explicitly.
                sportsSpinner.setSelection(0);
            }
            // This runs even when the list is null, so a failed load still ends the loading state,
            // but with sports left null.
            if (organizerCount > 1) {
                new LoadOrganizersTask().start();
            } else {
                contentLayout.setVisibility(LinearLayout.VISIBLE);
                sportsLoadingLayout.setVisibility(RelativeLayout.GONE);
                loadingLayout.setVisibility(LinearLayout.GONE);
            }
        }
    }

    /**
     * Reloads sports for the type code passed as the first start argument, sent as a string. Only
     * the sport section is swapped for a spinner while it loads. On failure the previous list and
     * adapter both remain, so they stay consistent.
     */
    private class LoadSportsByTypeTask extends BaseTask {
        private final ApiRequest request = new ApiRequest("torneos/deportes");

        @Override
        protected Object doInBackground(Object[] params) {
            String[] strings = (String[]) params;
            try {
                this.request.putString("tipo_deporte", strings[0]);
                String response = this.request.send(5);
                return ResponseParser.parseSports(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            sportLayout.setVisibility(View.GONE);
            sportsLoadingLayout.setVisibility(RelativeLayout.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result){
            showSportsByType((ArrayList) result);
        }

        protected void showSportsByType(ArrayList list) {
            sportLayout.setVisibility(View.VISIBLE);
            sportsLoadingLayout.setVisibility(RelativeLayout.GONE);
            if (list != null) {
                sports = new ArrayList(list);
                ArrayList entries = new ArrayList();
                // The same placeholder offset as the initial load keeps position - 1 valid in
                // CreateTournamentTask.
                entries.add(activity.getString(R.string.seleccionar));
                for (Competition sport: (ArrayList<Competition>) list) {
                    entries.add(sport.getName());
                }
                ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.spinner_gris, entries);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sportsSpinner.setAdapter(adapter);
            }
        }
    }

    /**
     * Builds the whole request in onPreExecute, on the UI thread, from the current field values,
     * behind a non-cancelable progress dialog. Only the send and parse run in the background.
     */
    private class CreateTournamentTask extends BaseTask {
        Dialog progressDialog;

        private final ApiRequest request = new ApiRequest("torneos/crear");

        @Override
        protected void onPreExecute() {
            this.progressDialog = DialogUtils.showProgressDialog(activity);
            this.progressDialog.setCancelable(false);
            if (organizerId != 0) {
                this.request.putInt("organizador_id", organizerId);
            }
            this.request.putString("torneo_nombre", tournamentName.getText().toString());
            // For example, spinner position 3 reads sports.get(2), the third sport. Its id and
            // competition type both come from that same entry.
            this.request.putInt("deporte_id", ((Competition) sports.get(sportsSpinner.getSelectedItemPosition() - 1)).getId());
            this.request.putInt("tipo_competicion", ((Competition) sports.get(sportsSpinner.getSelectedItemPosition() - 1)).getCompetitionType());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                String response = this.request.send(5);
                return ResponseParser.parseTournament(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result){
            showCreatedTournament((Tournament) result);
        }

        protected void showCreatedTournament(Tournament tournament){
            // The dialog closes on both outcomes. When the result is null, the screen stays open
            // with its input intact and shows no message.
            this.progressDialog.cancel();
            if (tournament != null) {
                Intent assistantStart = new Intent(activity, AsistenteGruposActivity.class);

                Bundle bundleTorneo = new Bundle();
                bundleTorneo.putInt("torneo_id", tournament.getId());
                bundleTorneo.putString("torneo_nombre", tournament.getName());
                bundleTorneo.putString("torneo_url", tournament.getUrl());
                bundleTorneo.putInt("torneo_estado", tournament.getState());
                bundleTorneo.putInt("organizador_id", tournament.getOrganizerId());

                assistantStart.putExtras(bundleTorneo);
                startActivity(assistantStart);
                // Reports result code 2 to the caller and finishes, so going back from the
                // assistant skips this form.
                setResult(2);

                finish();
            }
        }
    }
}
