/*
 * Generates the league schedule for one group: the user picks a round count of one to seven from a
 * spinner and whether matchups are drawn randomly or left for manual entry. The button starts
 * RandomScheduleTask or ManualScheduleTask, which post the same parameters to different endpoints
 * and show a progress dialog while waiting. A successful reply sets result code 1 and closes the
 * screen; any other outcome only closes the dialog.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiRequest;
import api.client.ResponseParser;
import api.model.ApiResponse;
import task.BaseTask;
import util.DialogUtils;

public class GenerarCalendarioLigaActivity extends AppCompatActivity {

    private RadioButton randomRadio;
    private RadioButton manualRadio;
    private Spinner turnsSpinner;
    private Button generateButton;
    private int groupId;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generar_calendario_liga_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.activity = this;

        getSupportActionBar().setTitle(getResources().getString(R.string.generar_calendario));

        Bundle extras = getIntent().getExtras();

        // Without extras groupId stays 0, and that value is still sent with the request.
        if ((extras != null) && (extras.containsKey("grupo_id"))) {

            this.groupId = extras.getInt("grupo_id");

        }


        turnsSpinner = (Spinner) findViewById(R.id.numero_vueltas);

        // Seven labels whose position p stands for p + 1 rounds.
        String[] turnsArray = new String[]{
                getString(R.string.veces_1),
                getString(R.string.veces_2),
                getString(R.string.veces_3),
                getString(R.string.veces_4),
                getString(R.string.veces_5),
                getString(R.string.veces_6),
                getString(R.string.veces_7)
        };

        ArrayAdapter turnsAdapter = new ArrayAdapter<String>(this, R.layout.spinner_gris, turnsArray);
        turnsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        turnsSpinner.setAdapter(turnsAdapter);
        // Selects the first entry, so the default is one round.
        turnsSpinner.setSelection(0);

        randomRadio = (RadioButton) findViewById(R.id.rb_enfrentamiento_aleatorio);
        // Random matchups are preselected, so one of the two branches in the click handler runs
        // unless the user unchecks both.
        randomRadio.setChecked(true);

        manualRadio = (RadioButton) findViewById(R.id.rb_enfrentamiento_manual);

        generateButton = (Button) findViewById(R.id.bt_generar_calendario);
        generateButton.setText(getResources().getString(R.string.generar_calendario));

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (randomRadio.isChecked()) {

                    // Position plus one is the round count; for example the third entry, position
                    // 2, sends "3". The second argument, always "1", goes out as
                    // num_enfrentamientos.
                    new RandomScheduleTask().start(new String[]{""+(turnsSpinner.getSelectedItemPosition() + 1), "1"});

                } else if (manualRadio.isChecked()) {

                    new ManualScheduleTask().start(new String[]{""+(turnsSpinner.getSelectedItemPosition() + 1), "1"});

                }



            }
        });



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






    /**
     * Requests a schedule with random matchups; the dialog opened in onPreExecute is closed in
     * onScheduleReceived.
     */
    private class RandomScheduleTask extends BaseTask {

        private final ApiRequest request;
        Dialog dialog;

        public RandomScheduleTask() {
            this.request = new ApiRequest("torneos/generar_calendario_grupo");
        }

        /**
         * strings[0] is the round count and strings[1] the matchup value from the click handler;
         * any exception becomes null.
         */
        protected ApiResponse requestRandomSchedule(String... strings) {
            try {

                request.putInt("grupo_id", groupId);
                request.putString("vuelta", strings[0]);
                request.putString("num_enfrentamientos", strings[1]);

                return ResponseParser.parseValidResponse(request.send(5));



            } catch (Exception e) {
                e.printStackTrace();
                return null;

            }

        }


        protected void onScheduleReceived(ApiResponse response) {

            // The dialog is closed before checking the outcome, so it goes away on failure too; it
            // relies on onPreExecute having created it.
            dialog.cancel();

            if ((response != null) && (response.isSuccess())) {
                Intent returnIntent = new Intent();
                // Result code 1 with an empty intent reports success to the calling screen.
                setResult(1, returnIntent);
                finish();
            }





        }

        @Override
        protected Object doInBackground(Object[] params) {

            return this.requestRandomSchedule((String[])params);

        }



        @Override
        protected void onPostExecute(Object result) {

            this.onScheduleReceived((ApiResponse)result);

        }


        @Override
        protected void onPreExecute() {

            // Blocks the screen with a progress dialog while the request is running.
            this.dialog = DialogUtils.showProgressDialog(activity);

        }

    }

    /**
     * Same flow as RandomScheduleTask, but posts to the endpoint for a schedule with matchups left
     * for manual entry.
     */
    private class ManualScheduleTask extends BaseTask {

        private final ApiRequest request;
        Dialog dialog;

        public ManualScheduleTask() {
            this.request = new ApiRequest("torneos/generar_calendario_grupo_vacio");
        }

        /**
         * Sends the same three parameters as the random request, returning null on any exception.
         */
        protected ApiResponse requestManualSchedule(String... strings) {
            try {

                request.putInt("grupo_id", groupId);
                request.putString("vuelta", strings[0]);
                request.putString("num_enfrentamientos", strings[1]);

                return ResponseParser.parseValidResponse(request.send(5));



            } catch (Exception e) {
                e.printStackTrace();
                return null;

            }

        }


        protected void onScheduleReceived(ApiResponse response) {

            // Closing the dialog first means a failure leaves the screen open so the user can try
            // again.
            this.dialog.cancel();

            if ((response != null) && (response.isSuccess())) {

                Intent returnIntent = new Intent();
                // Success is reported with the same result code 1 as the random variant, so the
                // caller cannot tell the two apart.
                setResult(1, returnIntent);
                finish();
            }





        }

        @Override
        protected Object doInBackground(Object[] params) {

            return this.requestManualSchedule((String[])params);

        }



        @Override
        protected void onPostExecute(Object result) {

            this.onScheduleReceived((ApiResponse)result);

        }


        @Override
        protected void onPreExecute() {

            // The dialog is stored on the task so onScheduleReceived can cancel it.
            this.dialog = DialogUtils.showProgressDialog(activity);

        }

    }




}
