/*
 * Shows one match fetched from the server by id and lets the user edit its date, time, venue,
 * points per outcome, result with partial sets, and both teams. onCreate reads the match id, group
 * id and group type from the arguments, and onCreateView binds the views and starts
 * MatchLoaderTask, whose showMatch stores the fetched Match2 in match, keeps a copy in matchCopy,
 * fills the screen and wires the date, time and place buttons. The dialogs only change match in
 * memory and the on-screen text. Team picks come back through onActivityResult with request codes
 * 2 and 3 and map picks with code 1, and team changes ask the hosting PartidoActivity to reload
 * its stats.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import adapter.PointsListAdapter;
import api.ApiRequest;
import api.model.Match2;
import api.model.PartialScore;
import api.model.Venue;
import api.client.ResponseParser;
import task.BaseTask;
import util.AppFlags;
import util.StringUtils;

/**
 * The hosting activity must be a PartidoActivity, because onActivityResult casts activity to that
 * class to call reloadStats after a team change.
 */
public class MatchFragment extends Fragment implements View.OnClickListener {
    /**
     * Together with placeProgressFrame, these frames are made visible in onCreateView only when
     * isFl is true and hidden otherwise; nothing else in this class changes them.
     */
    private FrameLayout         timeProgressFrame;
    private FrameLayout         dateProgressFrame;

    /**
     * Set only by showMatch after a load that returned a match, so it is null while loading or
     * after a failed request. onClick and onActivityResult check it before use.
     */
    private Match2              match;
    /**
     * Read from the "partido_id" argument and sent as "juego_id" to both server requests and to
     * the map activity; stays 0 when the argument is absent.
     */
    private int                 matchId;
    /**
     * Passed on as "grupo_id" to the team picker; 0 when the argument is absent.
     */
    private int                 groupId;
    /**
     * Returns null until MatchLoaderTask has delivered a match.
     */
    protected Match2 getMatch() {
        return match;
    }

    /**
     * Built in showMatch with new Match2(match); the dialogs in this fragment write to match, not
     * to this object.
     */
    protected Match2 getMatchCopy() {
        return matchCopy;
    }

    private Match2              matchCopy;
    private TextView            timeText;
    private TextView            dateText;

    private TextView            captain1NameText;
    private TextView            captain2NameText;
    private ImageView           myTeamImage;
    private ImageView           visitorTeamImage;
    private Button              resultButton;
    private TextView            provisionalResultText;

    private LinearLayout        loadingLayout;
    private LinearLayout        editScoreButton;
    private ScrollView          scrollView;

    private Activity            activity;
    /**
     * Holds Venue objects for the open place dialog, or null while they load or when none came
     * back. Position i here matches position i in placeNames, which the yes button relies on.
     */
    private ArrayList           placeList;
    /**
     * Venue names in placeList order, used as the spinner's items; when no venues came back it
     * holds just the no_hay_lugares message.
     */
    private ArrayList           placeNames;
    private TextView            placeText;
    private FrameLayout         placeProgressFrame;
    private TextView            winScoreText;
    private CardView            scoreCard;
    private TextView            drawScoreText;
    private CardView            partialsCard;
    private TextView            partialsText;
    private TextView            loseScoreText;

    private CardView            refereeCard;
    private TextView            refereeNameText;
    private ImageView           refereeImage;

    private LinearLayout        resultButtonsLayout;

    private LinearLayout        timeButton;

    private LinearLayout        dateButton;

    private LinearLayout        placeLayout;
    private RelativeLayout placeButtonsLayout;
    private LinearLayout placeLoadingLayout;
    private Spinner             placeSpinner;
    private Button             mapButton;

    /**
     * Set by the date dialog as year, formatMonth of the 0-based month and the unpadded day,
     * joined by dashes, then copied into match.
     */
    private String dateValue;
    /**
     * Set by the time dialog as a leading space, the unpadded hour, ":", the minute through
     * formatTwoDigits and ":00"; for hour 9 it starts " 9:".
     */
    private String timeValue;

    /**
     * In refreshTeams, 1 selects the descansa label and 2 the clasificado label for status-5
     * matches; with 2, onCreateView also leaves the team images without click listeners.
     */
    private int groupType;
    /**
     * Starts at 0 and changes only when a map result carries "id_lugar"; it is also the fallback
     * value passed to getIntExtra.
     */
    private int  placeId;
    /**
     * Keeps the last address from the map screen; a result without "direccion" shows and stores
     * this earlier value, which starts empty.
     */
    private String address = "";

    private View rootView;
    private RelativeLayout editTeam1ImageLayout;
    private RelativeLayout editTeam2ImageLayout;

    /**
     * The picker opens on its default date, the current day, not on the match date.
     */
    private void showDateDialog()  {
        final DatePicker datePicker = new DatePicker(activity);
        new AlertDialog.Builder(activity)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DatePicker.getMonth is 0-based, and that raw value is what formatMonth
                        // receives.
                        dateValue = datePicker.getYear() + "-" + StringUtils.formatMonth(datePicker.getMonth()) + "-" + datePicker.getDayOfMonth();
                        // Only OK writes to match; cancel or dismissing the dialog leaves the
                        // stored date unchanged.
                        match.setMatchDate(dateValue);
                        // getMonthName takes the same 0-based month as the loader passes from
                        // Calendar.MONTH, so both displays agree.
                        dateText.setText(datePicker.getDayOfMonth() + " " + StringUtils.getMonthName(activity, datePicker.getMonth()) + " " + datePicker.getYear());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel just logs; dateValue and match are untouched.
                        AppFlags.logError("Picker", "Cancelled!");
                    }
                })
                .setView(datePicker)
                .show();
    }

    /**
     * Opens a dialog with one field per outcome, prefilled from match only when the stored string
     * is non-empty, each with plus and minus buttons. Nothing reaches match until save is pressed.
     */
    private void showScoreDialog() {

        final android.app.AlertDialog      dialog     = new AlertDialog.Builder(activity).create();
        View puntuacionLayout				=		activity.getLayoutInflater().inflate(R.layout.popup_puntuacion_partido, null);
        dialog.setView(puntuacionLayout);
        dialog.setCancelable(true);
        final EditText                      win_text   = (EditText) puntuacionLayout.findViewById(R.id.valor_ganar);
        final FrameLayout					winPlusButton		 = (FrameLayout) puntuacionLayout.findViewById(R.id.bt_sumar_ganar);
        final FrameLayout					winMinusButton		 = (FrameLayout) puntuacionLayout.findViewById(R.id.bt_restar_ganar);

        final EditText                      draw_text  = (EditText) puntuacionLayout.findViewById(R.id.valor_empatar);
        final FrameLayout					drawPlusButton		 = (FrameLayout) puntuacionLayout.findViewById(R.id.bt_sumar_empatar);
        final FrameLayout					drawMinusButton		 = (FrameLayout) puntuacionLayout.findViewById(R.id.bt_restar_empatar);

        final EditText                      lose_text  = (EditText) puntuacionLayout.findViewById(R.id.valor_perder);
        final FrameLayout					losePlusButton		 = (FrameLayout) puntuacionLayout.findViewById(R.id.bt_sumar_perder);
        final FrameLayout					loseMinusButton		 = (FrameLayout) puntuacionLayout.findViewById(R.id.bt_restar_perder);

        final FrameLayout                   save       = (FrameLayout) puntuacionLayout.findViewById(R.id.guardar);
        FrameLayout cancel     = (FrameLayout) puntuacionLayout.findViewById(R.id.cancelar);
        if (StringUtils.isNotEmpty(match.getPointsWin()))
            win_text.setText(match.getPointsWin());
        if (StringUtils.isNotEmpty(match.getPointsDraw()))
            draw_text.setText(match.getPointsDraw());
        if (StringUtils.isNotEmpty(match.getPointsLose()))
            lose_text.setText(match.getPointsLose());

        // Plus on an empty field writes "0" rather than 1; otherwise it adds one, so "3" becomes
        // "4". The field must hold a whole number, since Integer.parseInt throws on anything else.
        winPlusButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                Integer num = 0;
                if (StringUtils.isNotEmpty(win_text.getText().toString())) {
                    num = Integer.parseInt(win_text.getText().toString());
                    win_text.setText(""+ (num + 1 ));
                }else{
                    win_text.setText("0");
                }

            }
        });
        // Minus stops at zero: "0" stays "0", "1" becomes "0", and an empty field becomes "0".
        winMinusButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                Integer num = 0;
                if (StringUtils.isNotEmpty(win_text.getText().toString())) {
                    num = Integer.parseInt(win_text.getText().toString());
                    if (num > 0) win_text.setText("" + (num - 1));
                }else{
                    win_text.setText("0");
                }

            }
        });
        // The draw buttons follow the same rules as the win buttons.
        drawPlusButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                Integer num = 0;
                if (StringUtils.isNotEmpty(draw_text.getText().toString())) {
                    num = Integer.parseInt(draw_text.getText().toString());
                    draw_text.setText("" + (num + 1));
                }else{
                    draw_text.setText("0");
                }

            }
        });
        drawMinusButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                Integer num = 0;
                if (StringUtils.isNotEmpty(draw_text.getText().toString())) {
                    num = Integer.parseInt(draw_text.getText().toString());
                    if (num > 0) draw_text.setText("" + (num - 1));
                }else{
                    draw_text.setText("0");
                }

            }
        });
        // The lose buttons follow the same rules as the win buttons.
        losePlusButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                Integer num = 0;
                if (StringUtils.isNotEmpty(lose_text.getText().toString())) {
                    num = Integer.parseInt(lose_text.getText().toString());
                    lose_text.setText("" + (num + 1));
                }else{
                    lose_text.setText("0");
                }

            }
        });
        loseMinusButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                Integer num = 0;
                if (StringUtils.isNotEmpty(lose_text.getText().toString())) {
                    num = Integer.parseInt(lose_text.getText().toString());
                    if (num > 0) lose_text.setText("" + (num - 1));
                }else{
                    lose_text.setText("0");
                }

            }
        });

        // Empty fields are stored as "0"; other text is stored as typed, so "03" stays "03". The
        // three score labels are then refreshed from match so screen and model agree.
        save.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if (StringUtils.isNotEmpty(win_text.getText().toString())) {
                    match.setPointsWin(win_text.getText().toString());
                }else{
                    match.setPointsWin("0");
                }
                if (StringUtils.isNotEmpty(draw_text.getText().toString())) {
                    match.setPointsDraw(draw_text.getText().toString());
                }else{
                    match.setPointsDraw("0");
                }
                if (StringUtils.isNotEmpty(lose_text.getText().toString())) {
                    match.setPointsLose(lose_text.getText().toString());
                }else{
                    match.setPointsLose("0");
                }
                winScoreText.setText(match.getPointsWin());
                drawScoreText.setText(match.getPointsDraw());
                loseScoreText.setText(match.getPointsLose());

                dialog.cancel();
            }
        });

        // Closing here drops any counter changes, since only save copies the fields into match.
        cancel.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Each time it opens, the venue list is fetched again and the spinner preselects the venue
     * whose id equals match's place id.
     */
    private void showPlaceDialog() {
        final android.app.AlertDialog      dialog     = new AlertDialog.Builder(activity).create();
        View lugarLayout				=		activity.getLayoutInflater().inflate(R.layout.popup_lugar, null);
        dialog.setView(lugarLayout);
        dialog.setCancelable(true);
        // These fields are reassigned every time the dialog opens, because PlaceLoaderTask reads
        // placeButtonsLayout, placeLoadingLayout, placeSpinner and mapButton. They must be bound
        // before the task starts, since its onPreExecute already touches them.
        placeButtonsLayout           = (RelativeLayout) lugarLayout.findViewById(R.id.botones);
        placeLoadingLayout           = (LinearLayout) lugarLayout.findViewById(R.id.cargando);
        placeSpinner       = (Spinner) lugarLayout.findViewById(R.id.lugar);
        mapButton      = (Button) lugarLayout.findViewById(R.id.ir_mapa);
        // Opens BuscarLocalizacion with request code 1 and the match id and closes this dialog;
        // the chosen address comes back in onActivityResult.
        mapButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentNuevoMapa = new Intent(activity, BuscarLocalizacion.class);
                Bundle params = new Bundle();
                params.putInt("juego_id", matchId);
                intentNuevoMapa.putExtras(params);
                startActivityForResult(intentNuevoMapa, 1);
                dialog.dismiss();
            }
        });
        // The task fills the spinner of this dialog instance only. The yes button reads placeList,
        // which stays null until this dialog's venues arrive.
        placeList = null;
        PlaceLoaderTask placeLoaderTask = new PlaceLoaderTask();
        placeLoaderTask.start(new String[0]);
        FrameLayout no     = (FrameLayout) lugarLayout.findViewById(R.id.no);
        no.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                dialog.cancel();
            }
        });
        FrameLayout yes     = (FrameLayout) lugarLayout.findViewById(R.id.si);
        // If yes is pressed while the venues are still loading or after none came back, placeList
        // is null and the dialog just closes without changing match.
        yes.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if (placeList != null && placeList.size() > 0) {
                    // Name and id come from the same spinner position in the two parallel lists,
                    // so match gets a matching pair.
                    match.setPlace(placeNames.get(placeSpinner.getSelectedItemPosition()).toString());
                    match.setPlaceId(((Venue) placeList.get(placeSpinner.getSelectedItemPosition())).getId());
                    placeText.setText(placeSpinner.getSelectedItem().toString());
                }
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Works on a list copy of the partials, so sets added in the dialog reach match only when send
     * is pressed. The PartialScore objects themselves are shared with match.
     */
    private void showResultDialog() {

        final android.app.AlertDialog			dialog     				=		new AlertDialog.Builder(activity).create();
        View resultadoLayout			=		activity.getLayoutInflater().inflate(R.layout.resultado_juego_activity, null);
        dialog.setView(resultadoLayout);
        dialog.setCancelable(true);

        final ArrayList      partials;
        if(match.getPartials() != null && match.getPartials().size() > 0) {
            partials   = new ArrayList<>(match.getPartials());
        } else {
            partials   = new ArrayList<>();
        }
        // The adapter works on the copied list, and at send time adapter.getItems() gives the list
        // stored in match.
        final PointsListAdapter                 adapter    = new PointsListAdapter(activity, partials);
        final ListView                  resultados = (ListView) resultadoLayout.findViewById(R.id.listado_resultados);
        final Button button     =		(Button) resultadoLayout.findViewById(R.id.enviar);
        // The listener set below replaces this one, so send runs the anonymous handler, not the
        // fragment's onClick.
        button.setOnClickListener(this);
        // Both score-type labels show the same scoring name from match.
        final TextView                      puntuacion_tipo_1   = (TextView) resultadoLayout.findViewById(R.id.tipo_puntuacion1);
        final TextView                      puntuacion_tipo_2   = (TextView) resultadoLayout.findViewById(R.id.tipo_puntuacion2);
        final ImageView                      capitan1_img   = (ImageView) resultadoLayout.findViewById(R.id.img_capitan1);
        final ImageView                      capitan2_img   = (ImageView) resultadoLayout.findViewById(R.id.img_capitan2);
        final EditText                      resultado1  = (EditText) resultadoLayout.findViewById(R.id.puntuacion1);
        final EditText                      resultado2  = (EditText) resultadoLayout.findViewById(R.id.puntuacion2);
        final TextView                      capitan1  = (TextView) resultadoLayout.findViewById(R.id.capitan1);
        final TextView                      capitan2  = (TextView) resultadoLayout.findViewById(R.id.capitan2);
        capitan1.setText(match.getCaptain1Name());
        capitan2.setText(match.getCaptain2Name());

        puntuacion_tipo_1.setText(match.getScoringName());
        puntuacion_tipo_2.setText(match.getScoringName());
        if (StringUtils.isNotEmpty(match.getImage1())) {
            Picasso.get().load(match.getImage1()).into(capitan1_img);
        }

        if (StringUtils.isNotEmpty(match.getImage2())) {
            Picasso.get().load(match.getImage2()).into(capitan2_img);
        }

        // Each new set starts as "0" to "0" and the list height is recomputed with
        // fixListViewHeight after the add.
        CardView nuevoSetCard = (CardView) resultadoLayout.findViewById(R.id.nuevo_set);
        nuevoSetCard.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                PartialScore partial = new PartialScore();
                partial.setScore1("0");
                partial.setScore2("0");
                adapter.add(partial);
                StringUtils.fixListViewHeight(resultados);
            }
        });

        // The fields are prefilled only when both results are non-empty; if one side alone is set,
        // both fields start blank.
        if(StringUtils.isNotEmpty(match.getResult1()) && StringUtils.isNotEmpty(match.getResult2()) ){
            resultado1.setText( "" + match.getResult1());
            resultado2.setText("" + match.getResult2());
        }
        resultados.setAdapter(adapter);
        // Recomputes the list height on every change the adapter reports.
        resultados.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                StringUtils.fixListViewHeight(resultados);
            }
        });
        // Sizes the list once for the sets already present when the dialog opens.
        StringUtils.fixListViewHeight(resultados);

        button.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {

                // The partials are stored first, so the summary loop below reads the list edited
                // in this dialog.
                match.setPartials(adapter.getItems());
                // The label needs both fields filled, but match stores both fields as they are;
                // left "2" and right empty show "- : -" while match holds "2" and "".
                if(StringUtils.isNotEmpty(resultado1.getText().toString()) && StringUtils.isNotEmpty(resultado2.getText().toString()) ){
                    provisionalResultText.setText(resultado1.getText().toString() + " : " +  resultado2.getText().toString());
                }else{
                    provisionalResultText.setText( "- : -");
                }

                try {
                    match.setResult1(resultado1.getText().toString());
                    match.setResult2(resultado2.getText().toString());
                } catch (Exception e) {
                }
                if(match.getPartials() != null && match.getPartials().size() > 0) {
                    partialsCard.setVisibility(View.VISIBLE);
                    partialsText.setText("");
                    // Each set adds "score1-score2 ", so sets 6-4 and 3-6 give "6-4 3-6 " with a
                    // trailing space; the same format is used in showMatch.
                    for(PartialScore score : (ArrayList<PartialScore>) match.getPartials()) {
                        partialsText.setText(partialsText.getText() + score.getScore1() + "-" + score.getScore2() + " ");
                    }
                }else{
                    partialsCard.setVisibility(View.GONE);
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Opens in 24-hour mode on the current clock time, not on the stored match time.
     */
    private void showTimePicker() {
        final TimePicker timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(Boolean.TRUE);
        Calendar cal = Calendar.getInstance();

        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        new AlertDialog.Builder(activity)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppFlags.logError("Picker",timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());
                        // match gets the form with the leading space and ":00" seconds, while
                        // timeText shows only hour and minute; hour 18 gives " 18:" plus the
                        // formatted minute plus ":00" in match.
                        timeValue =  " " + timePicker.getCurrentHour() + ":" + StringUtils.formatTwoDigits(timePicker.getCurrentMinute()) + ":00";
                        match.setTime(timeValue);
                        timeText.setText(timePicker.getCurrentHour() + ":" + StringUtils.formatTwoDigits(timePicker.getCurrentMinute().intValue()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppFlags.logError("Picker", "Cancelled!");
                    }
                })
                .setView(timePicker)
                .show();
    }

    /**
     * Each side is resolved in order: the pendiente label first, then the descansa or clasificado
     * label when status is 5 and groupType is 1 or 2, then a non-empty captain name, which always
     * wins. Status 5 with groupType 2 and no name shows clasificado; with any other groupType it
     * stays pendiente. An empty image URL shows the ic_time_48dp drawable.
     */
    public void refreshTeams() {

        captain1NameText.setText(R.string.pendiente);
        if(match.getStatus() == 5){
            if(groupType == 1) {
                captain1NameText.setText(activity.getResources().getString(R.string.descansa));
            } else if(groupType == 2) {
                captain1NameText.setText(activity.getResources().getString(R.string.clasificado));
            }
        }
        if (StringUtils.isNotEmpty(match.getCaptain1Name())){
            captain1NameText.setText(match.getCaptain1Name());
        }
        if (StringUtils.isNotEmpty(match.getImage1())) {
            Picasso.get().load(match.getImage1()).into(myTeamImage);
        } else {
            myTeamImage.setImageResource(R.drawable.ic_time_48dp);
        }

        // The second side repeats the same order of labels and image for captain 2.
        captain2NameText.setText(R.string.pendiente);
        if(match.getStatus() == 5){
            if(groupType == 1) {
                captain2NameText.setText(activity.getResources().getString(R.string.descansa));
            } else if(groupType == 2) {
                captain2NameText.setText(activity.getResources().getString(R.string.clasificado));
            }
        }
        if (StringUtils.isNotEmpty(match.getCaptain2Name())) {
            captain2NameText.setText(match.getCaptain2Name());
        }
        if (StringUtils.isNotEmpty(match.getImage2())) {
            Picasso.get().load(match.getImage2()).into(visitorTeamImage);
        } else {
            visitorTeamImage.setImageResource(R.drawable.ic_time_48dp);
        }
    }

    /**
     * Request code 1 comes from the map screen, 2 from picking team 1 and 3 from picking team 2.
     * From the team picker, result code 1 carries a chosen team, 3 shows the rest or qualified
     * label and 2 resets the side to pendiente.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // Only RESULT_OK with data counts, and only once a match is loaded.
            if(resultCode == android.app.Activity.RESULT_OK && data != null && match != null){
                if(data.getStringExtra("direccion") != null) {
                    address = data.getStringExtra("direccion");
                }
                placeText.setText(address);
                match.setPlace(address);
                if(data.hasExtra("id_lugar")) {
                    // placeId is passed as the default, so the old id is kept if the extra cannot
                    // be read as an int.
                    placeId = data.getIntExtra("id_lugar", placeId);
                    match.setPlaceId(placeId);
                }
            }
        }

        // Team images can be tapped before the match has loaded, so team results that arrive while
        // match is null are dropped here.
        if((requestCode == 2 || requestCode == 3) && match == null) {
            return;
        }

        // Name and image are copied only when present, but the id is always set, falling back to 0
        // when "equipo_id" is missing.
        if(requestCode == 2) {
            if(resultCode == 1) {
                if (data != null && match != null) {
                    if (data.getStringExtra("nombre_equipo") != null) {
                        match.setCaptain1Name(data.getStringExtra("nombre_equipo"));
                    }
                    if (data.getStringExtra("imagen_equipo") != null) {
                        match.setImage1(data.getStringExtra("imagen_equipo"));
                    }
                    match.setCaptain1Id(data.getIntExtra("equipo_id", 0));
                }
                // Re-renders both sides, so team 2 is also redrawn from match.
                refreshTeams();
            }
            // groupType 1 shows descansa and any other value shows clasificado, which differs from
            // refreshTeams, where only 2 gives clasificado. Clearing the name and image keeps a
            // later refreshTeams from showing the previous team.
            if(resultCode == 3) {
                if(groupType == 1) {
                    match.setCaptain1Id(data.getIntExtra("equipo_id", 0));
                    captain1NameText.setText(R.string.descansa);
                    myTeamImage.setImageResource(R.drawable.ic_time_48dp);
                } else {
                    match.setCaptain1Id(data.getIntExtra("equipo_id", 0));
                    captain1NameText.setText(R.string.clasificado);
                    myTeamImage.setImageResource(R.drawable.ic_time_48dp);
                }
                match.setCaptain1Name("");
                match.setImage1("");
            }
            // Stores the returned id, clears the name and image in match and shows pendiente with
            // the placeholder drawable.
            if(resultCode == 2) {
                match.setCaptain1Id(data.getIntExtra("equipo_id", 0));
                match.setCaptain1Name("");
                match.setImage1("");
                captain1NameText.setText(R.string.pendiente);
                myTeamImage.setImageResource(R.drawable.ic_time_48dp);
            }
            // match is non-null after the guard above, so stats reload for every result code of
            // request 2, including cancelled pickers.
            if(match != null) {
                ((PartidoActivity) activity).reloadStats(match.getCaptain1Id(), match.getCaptain2Id());
            }
        }

        // Mirrors request 2 for the second team; the reloadStats call after the code branches runs
        // for every result code.
        if(requestCode == 3) {
            if(resultCode == 1) {
                if (data != null && match != null) {
                    if (data.getStringExtra("nombre_equipo") != null) {
                        match.setCaptain2Name(data.getStringExtra("nombre_equipo"));
                    }
                    if (data.getStringExtra("imagen_equipo") != null) {
                        match.setImage2(data.getStringExtra("imagen_equipo"));
                    }
                    match.setCaptain2Id(data.getIntExtra("equipo_id", 0));
                }
                refreshTeams();
                ((PartidoActivity) activity).reloadStats(match.getCaptain1Id(), match.getCaptain2Id());
            }
            // Code 3 shows the rest or qualified label and clears the team name and image stored
            // in match, so refreshTeams does not show them again.
            if(resultCode == 3) {
                if(groupType == 1) {
                    captain2NameText.setText(R.string.descansa);
                    visitorTeamImage.setImageResource(R.drawable.ic_time_48dp);
                    match.setCaptain2Id(data.getIntExtra("equipo_id", 0));
                } else {
                    captain2NameText.setText(R.string.clasificado);
                    visitorTeamImage.setImageResource(R.drawable.ic_time_48dp);
                    match.setCaptain2Id(data.getIntExtra("equipo_id", 0));
                }
                match.setCaptain2Name("");
                match.setImage2("");
            }
            if(resultCode == 2) {
                match.setCaptain2Id(data.getIntExtra("equipo_id", 0));
                match.setCaptain2Name("");
                match.setImage2("");
                captain2NameText.setText(R.string.pendiente);
                visitorTeamImage.setImageResource(R.drawable.ic_time_48dp);
            }
            ((PartidoActivity) activity).reloadStats(match.getCaptain1Id(), match.getCaptain2Id());
        }
    }

    /**
     * Matches the clicked view by identity. The result and score dialogs need a loaded match; the
     * team images receive clicks only when groupType is not 2, and they open the picker with
     * request code 3 for the visitor side and 2 for the own side.
     */
    @Override
    public void onClick(View v) {
        if(v == resultButton && match != null) {
            showResultDialog();
        }

        if(v == editScoreButton && match != null) {
            showScoreDialog();
        }

        if(v == visitorTeamImage) {
            Intent intentElegirEquipo = new Intent(activity, ElegirEquipoActivity.class);
            Bundle params = new Bundle();
            params.putInt("grupo_id", groupId);
            params.putInt("tipo_grupo",groupType);
            intentElegirEquipo.putExtras(params);startActivityForResult(intentElegirEquipo, 3);
        }

        if(v == myTeamImage) {
            Intent intentElegirEquipo = new Intent(activity, ElegirEquipoActivity.class);
            Bundle params = new Bundle();
            params.putInt("grupo_id", groupId);
            params.putInt("tipo_grupo",groupType);
            intentElegirEquipo.putExtras(params);
            startActivityForResult(intentElegirEquipo, 2);
        }
    }

    /**
     * getArguments must return a bundle, since containsKey is called on it directly; keys that are
     * missing leave matchId, groupId and groupType at 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity	=		getActivity();

        Bundle bundle   = getArguments();
        if (bundle.containsKey("partido_id")) {
            matchId = bundle.getInt("partido_id");
        }
        if (bundle.containsKey("grupo_id")) {
            groupId = bundle.getInt("grupo_id");
        }
        if (bundle.containsKey("tipo_grupo")) {
            groupType = bundle.getInt("tipo_grupo");
        }
    }

    /**
     * Binds every view before the loader starts, because its onPreExecute already uses scrollView
     * and loadingLayout. The date, time and place listeners are added later in showMatch, once a
     * match exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView			  = inflater.inflate(R.layout.fragment_partido, container, false);

        scrollView          = (ScrollView) rootView.findViewById(R.id.scrollview);

        loadingLayout           = (LinearLayout) rootView.findViewById(R.id.cargando);
        placeLayout           = (LinearLayout) rootView.findViewById(R.id.contenedor_donde);
        refereeCard             = (CardView) rootView.findViewById(R.id.bloque_arbitro);
        refereeNameText             = (TextView) rootView.findViewById(R.id.arbitro_nombre);
        refereeImage                = (ImageView) rootView.findViewById(R.id.img_arbitro);
        partialsCard             = (CardView) rootView.findViewById(R.id.bloque_parciales);
        partialsText                = (TextView) rootView.findViewById(R.id.parciales);
        resultButtonsLayout = (LinearLayout) rootView.findViewById(R.id.bloque_bt_resultado);
        resultButton = (Button) rootView.findViewById(R.id.boton_resultado);
        resultButton.setOnClickListener(this);
        provisionalResultText    = (TextView) rootView.findViewById(R.id.resultado_provisional);
        placeText = (TextView) rootView.findViewById(R.id.lugar);
        dateButton = (LinearLayout) rootView.findViewById(R.id.bt_fecha);

        dateText = (TextView) rootView.findViewById(R.id.fecha);

        timeButton = (LinearLayout) rootView.findViewById(R.id.bt_hora);
        timeText = (TextView) rootView.findViewById(R.id.hora);

        visitorTeamImage = (ImageView) rootView.findViewById(R.id.visitante_imagen);
        myTeamImage = (ImageView) rootView.findViewById(R.id.yo_imagen);
        editTeam1ImageLayout = (RelativeLayout) rootView.findViewById(R.id.imagen_editar_equipo1);
        editTeam2ImageLayout = (RelativeLayout) rootView.findViewById(R.id.imagen_editar_equipo2);
        // groupType is already set by onCreate at this point; for groupType 2 the images get no
        // listener and the edit overlays keep their layout visibility.
        if(groupType != 2) {
            visitorTeamImage.setOnClickListener(this);
            myTeamImage.setOnClickListener(this);
            editTeam1ImageLayout.setVisibility(View.VISIBLE);
            editTeam2ImageLayout.setVisibility(View.VISIBLE);
        }
        captain1NameText     = (TextView) rootView.findViewById(R.id.nombre_capitan1);
        captain2NameText     = (TextView) rootView.findViewById(R.id.nombre_capitan2);

        scoreCard  = (CardView) rootView.findViewById(R.id.bloque_puntuacion);
        editScoreButton = (LinearLayout) rootView.findViewById(R.id.bt_editar_puntuacion);
        editScoreButton.setOnClickListener(this);
        winScoreText       = (TextView) rootView.findViewById(R.id.puntuacion_ganar);
        drawScoreText      = (TextView) rootView.findViewById(R.id.puntuacion_empatar);
        loseScoreText      = (TextView) rootView.findViewById(R.id.puntuacion_perder);

        dateProgressFrame   = (FrameLayout) rootView.findViewById(R.id.pro_fecha);
        timeProgressFrame   = (FrameLayout) rootView.findViewById(R.id.pro_hora);
        placeProgressFrame   = (FrameLayout) rootView.findViewById(R.id.pro_lugar);
        // The same isFl flag also makes the date, time and place buttons show the restricted
        // message instead of a picker.
        if (AppBellarel.getInstance().isFl()) {
            dateProgressFrame.setVisibility(View.VISIBLE);
            timeProgressFrame.setVisibility(View.VISIBLE);
            placeProgressFrame.setVisibility(View.VISIBLE);
        } else {
            dateProgressFrame.setVisibility(View.GONE);
            timeProgressFrame.setVisibility(View.GONE);
            placeProgressFrame.setVisibility(View.GONE);
        }

        // A new loader runs each time the view is created; the empty array is only cast and not
        // read by fetchMatch.
        MatchLoaderTask matchTask = new MatchLoaderTask();
        matchTask.execute(new String[0]);
        return rootView;
    }

    /**
     * The settings item is consumed without any action; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_settings){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * fetchMatch runs on the worker thread and showMatch on the UI thread, with onPreExecute
     * swapping the content for the loading view first.
     */
    private class MatchLoaderTask extends AsyncTask {
        private final ApiRequest    request    = new ApiRequest("juegos");

        /**
         * Any exception, including a failed parse, is printed and turns into a null result, which
         * showMatch treats as no match.
         */
        protected Match2 fetchMatch(String... params) {
            Match2 match = null;
            try {
                request.putInt("juego_id", matchId);
                match = ResponseParser.parseGame(request.send(5));
            } catch(Exception e) {
                e.printStackTrace();
            }
            return match;
        }

        /**
         * The loading view is hidden and the content shown even when match is null; in that case
         * only a log line is written and no edit listeners are attached.
         */
        protected void showMatch(Match2 match) {
            loadingLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            if(match != null) {
                MatchFragment.this.match = match;
                MatchFragment.this.matchCopy = new Match2(match);
                // Parsed with the "yyyy-MM-dd" pattern; Calendar.MONTH is 0-based, the same base
                // the date dialog passes to getMonthName. A parse failure leaves the date text as
                // laid out.
                if(StringUtils.isNotEmpty(match.getMatchDate())) {
                    Calendar cal = Calendar.getInstance();

                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {

                        cal.setTime(sdf.parse(match.getMatchDate()));
                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        dateText.setText(day + " " + StringUtils.getMonthName(activity, month) + " " + year);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // The stored time is shown exactly as the server sent it.
                if(StringUtils.isNotEmpty(match.getTime())) {
                    timeText.setText(match.getTime());
                }
                if(StringUtils.isNotEmpty(match.getPlace())) {
                    placeText.setText(match.getPlace());
                }

                // The referee card is shown only with a referee name; the avatar loads only when
                // its URL is non-empty.
                if(StringUtils.isNotEmpty(match.getRefereeName())) {
                    refereeCard.setVisibility(View.VISIBLE);
                    refereeNameText.setText(match.getRefereeName());
                    if (StringUtils.isNotEmpty(match.getRefereeAvatar()))
                        Picasso.get().load(match.getRefereeAvatar()).into(refereeImage);
                } else {
                    refereeCard.setVisibility(View.GONE);
                }
                if(match.getPartials() != null && match.getPartials().size() > 0) {
                    partialsCard.setVisibility(View.VISIBLE);
                    partialsText.setText("");
                    for(PartialScore score : (ArrayList<PartialScore>) match.getPartials()) {
                        partialsText.setText(partialsText.getText() + score.getScore1() + "-" + score.getScore2() + " ");
                    }
                }else{
                    partialsCard.setVisibility(View.GONE);
                }

                // The score card appears only when editPoints is non-empty and parses to 1;
                // getEditPoints must then hold a whole number, or parseInt throws.
                if(StringUtils.isNotEmpty(MatchFragment.this.match.getEditPoints()) && Integer.parseInt(MatchFragment.this.match.getEditPoints()) == 1) {
                    scoreCard.setVisibility(View.VISIBLE);
                    if (StringUtils.isNotEmpty(MatchFragment.this.match.getPointsWin()))
                        winScoreText.setText(MatchFragment.this.match.getPointsWin());
                    if(StringUtils.isNotEmpty(MatchFragment.this.match.getPointsDraw()))
                        drawScoreText.setText(MatchFragment.this.match.getPointsDraw());
                    if(StringUtils.isNotEmpty(MatchFragment.this.match.getPointsLose()))
                        loseScoreText.setText(MatchFragment.this.match.getPointsLose());
                }else{
                    scoreCard.setVisibility(View.GONE);
                }

                // Runs after this.match is assigned, since refreshTeams reads the field and not
                // the parameter.
                refreshTeams();

                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd, HH:mm");
                sdf.setLenient(false);
                Calendar cal = Calendar.getInstance();

                String fecha_partido		=	match.getMatchDate();
                String hora_partido		=	MatchFragment.this.match.getTime();
                if(!fecha_partido.equals("")) {
                    if(hora_partido == null || hora_partido.equals("")) {
                        hora_partido = "00:00";
                    }
                    try {
                        sdf.parse(fecha_partido + ", " + hora_partido).getTime();
                    } catch( Exception e) {
                        AppFlags.log("Err:" + e.toString());
                    }
                }
                cal.set(Calendar.DAY_OF_MONTH, 0);
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.YEAR, 0);

                // The result buttons are shown for any loaded match; the label needs both results
                // non-empty, otherwise "- : -".
                resultButtonsLayout.setVisibility(View.VISIBLE);
                if(StringUtils.isNotEmpty(MatchFragment.this.match.getResult1()) && StringUtils.isNotEmpty(MatchFragment.this.match.getResult2()) ){
                    provisionalResultText.setText(MatchFragment.this.match.getResult1() + " : " + MatchFragment.this.match.getResult2());
                }else{
                    provisionalResultText.setText( "- : -");
                }
                // The edit-score button is made visible only together with the score card.
                if(scoreCard.getVisibility() == View.VISIBLE) {
                    editScoreButton.setVisibility(View.VISIBLE);
                }
                // Each of the three handlers checks isFl at click time and shows showProPopup
                // instead of the editor while it is true.
                timeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!AppBellarel.getInstance().isFl()) {
                            showTimePicker();
                        } else {
                            StringUtils.showProPopup(activity);
                        }
                    }
                });
                dateButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!AppBellarel.getInstance().isFl()) {
                            showDateDialog();
                        } else {
                            StringUtils.showProPopup(activity);
                        }

                    }
                });
                placeLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!AppBellarel.getInstance().isFl()) {
                            showPlaceDialog();
                        } else {
                            StringUtils.showProPopup(activity);
                        }

                    }
                });

            } else {
                AppFlags.log("No hay Partido");
            }
        }

        // Queremos llamar al 'metodo' en nuestro worker thread.
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchMatch((String[])params);
        }

        // Queremos mostrar los resultados en el UI thread
        @Override
        protected void onPostExecute(Object result) {
            showMatch((Match2)result);
        }

        @Override
        protected void onPreExecute() {
            scrollView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the place dialog's spinner through the fragment fields that showPlaceDialog has just
     * bound. One instance is created per dialog opening.
     */
    private class PlaceLoaderTask extends BaseTask {
        private final ApiRequest request    = new ApiRequest("juegos/lugares_organizador");

        /**
         * Sends the match id as "juego_id"; any exception is printed and gives a null list,
         * handled like an empty one.
         */
        protected ArrayList fetchPlaces(String... params) {
            ArrayList placeList = null;
            try {
                request.putInt("juego_id", matchId);
                placeList = ResponseParser.parseVenues(request.send(5));
            } catch(Exception e) {
                e.printStackTrace();
            }
            return placeList;
        }

        /**
         * The controls come back even after a failure, so the map button stays usable when no
         * venues load.
         */
        protected void showPlaces(ArrayList places) {
            placeButtonsLayout.setVisibility(View.VISIBLE);
            mapButton.setVisibility(View.VISIBLE);
            placeSpinner.setVisibility(View.VISIBLE);
            placeLoadingLayout.setVisibility(View.GONE);

            if(places != null && places.size() > 0) {
                // Assigning placeList here is what enables the yes button for this dialog.
                placeList   = new ArrayList<Venue>(places);
                placeNames  = new ArrayList<String>();
                // Defaults to the first venue when none has match's place id. For ids 4, 7 and 9
                // with place id 7, position becomes 1; if two venues share the id, the later one
                // wins.
                int position = 0;
                for(Venue venue : (ArrayList<Venue>) placeList) {
                    if (venue.getId() == match.getPlaceId()) {
                        position = placeList.indexOf(venue);
                    }
                    placeNames.add(venue.getName());
                }
                final ArrayAdapter placeSpinnerAdapter =
                        new ArrayAdapter(activity,R.layout.spinner_gris, placeNames);


                placeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                placeSpinner.setAdapter(placeSpinnerAdapter);
                placeSpinner.setSelection(position);
            } else {
                // With no venues the spinner shows the single no_hay_lugares entry and is
                // disabled, and placeList stays null so yes changes nothing.
                String noResults = activity.getResources().getString(R.string.no_hay_lugares);
                placeNames  = new ArrayList<String>();
                placeNames.add(noResults);
                final ArrayAdapter placeSpinnerAdapter =
                        new ArrayAdapter(activity,R.layout.spinner_gris, placeNames);
                placeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                placeSpinner.setAdapter(placeSpinnerAdapter);
                placeSpinner.setEnabled(false);
                placeSpinner.setClickable(false);
            }
        }

        // Queremos llamar al 'metodo' en nuestro worker thread.
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPlaces((String[])params);
        }

        // Queremos mostrar los resultados en el UI thread
        @Override
        protected void onPostExecute(Object result) {
            showPlaces((ArrayList)result);
        }

        @Override
        protected void onPreExecute() {
            // Hides the controls and shows the loading view while the request runs.
            placeButtonsLayout.setVisibility(View.GONE);
            mapButton.setVisibility(View.GONE);
            placeSpinner.setVisibility(View.GONE);
            placeLoadingLayout.setVisibility(View.VISIBLE);
        }
    }
}
