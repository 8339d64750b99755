/*
 * Loads one match by the "partido_id" argument from the "juegos" endpoint with an AsyncTask,
 * showing a spinner until the request ends. A successful load stores the Match2, reveals the add
 * button and shows its minutes notes in a card. Tapping the button opens
 * AddObservacionPartidoActivity with the current text for request 1. A RESULT_OK answer carrying
 * "observacion" replaces the notes and redraws the card.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import api.ApiRequest;
import api.model.Match2;
import api.client.ResponseParser;
import util.StringUtils;

/**
 * Fragmento para editar las observaciones de un juego devueltas por el servidor.
 */
public class MatchObservationsFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private LinearLayout loadingView;
    private ScrollView scrollView;
    /**
     * Set from "partido_id" in onCreate. It stays 0 if the argument is absent.
     */
    private int matchId;
    /**
     * Null until LoadMatchTask succeeds. getObservation and onActivityResult both check for that.
     */
    private Match2 match;
    private LinearLayout addObservationButton;
    private CardView observationCard;
    private TextView observationText;

    protected String getObservation() {
        return this.match != null ? this.match.getMinutesNotes() : null;
    }

    /**
     * Both callers reach this only with match set. Null notes leave the card and text as they
     * were.
     */
    public void showObservation() {
        if (this.match.getMinutesNotes() != null) {
            this.observationCard.setVisibility(View.VISIBLE);
            this.observationText.setText(this.match.getMinutesNotes());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Updates only for request 1, RESULT_OK, an "observacion" extra and a loaded match. Any
        // other answer changes nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK
                && data != null && data.hasExtra("observacion") && this.match != null) {
            this.match.setMinutesNotes(data.getStringExtra("observacion"));
            this.showObservation();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == this.addObservationButton) {
            Intent intent = new Intent(this.getActivity(), AddObservacionPartidoActivity.class);
            Bundle extras = new Bundle();
            // The shown text is passed only when StringUtils.isNotEmpty accepts it. Otherwise the
            // Bundle goes out empty.
            if (StringUtils.isNotEmpty(this.observationText.getText().toString()))
                extras.putString("observacion", this.observationText.getText().toString());
            intent.putExtras(extras);
            this.startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments must not be null here, or containsKey throws a NullPointerException.
        if (args.containsKey("partido_id")) {
            this.matchId = args.getInt("partido_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_observaciones_partido, container, false);

        this.loadingView = (LinearLayout) this.rootView.findViewById(R.id.cargando);
        this.scrollView = (ScrollView) this.rootView.findViewById(R.id.scrollview);

        this.observationCard = (CardView) this.rootView.findViewById(R.id.observacion);
        this.observationText = (TextView) this.rootView.findViewById(R.id.texto_observacion);

        this.addObservationButton = (LinearLayout) this.rootView.findViewById(R.id.add_observaciones);
        this.addObservationButton.setOnClickListener(this);

        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread,
        // where showMatch touches the views.
        new LoadMatchTask().execute();

        return rootView;
    }

    private class LoadMatchTask extends AsyncTask<String, Void, Match2> {

        private final ApiRequest request = new ApiRequest("juegos");

        @Override
        protected void onPreExecute() {
            scrollView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        protected Match2 fetchMatch(String... params) {
            try {
                request.putInt("juego_id", matchId);
                // Any exception from sending or parsing is printed and turned into a null result.
                String response = request.send(5);
                return ResponseParser.parseGame(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Match2 doInBackground(String... params) {
            return fetchMatch(params);
        }

        @Override
        protected void onPostExecute(Match2 result) {
            showMatch(result);
        }

        protected void showMatch(Match2 result) {
            // The scroll view is shown even after a failed load. The add button then keeps its
            // inflated visibility and match stays null.
            scrollView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            if (result != null) {
                match = result;
                addObservationButton.setVisibility(View.VISIBLE);
                showObservation();
            }
        }

    }

}
