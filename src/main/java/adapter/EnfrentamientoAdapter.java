/*
 * Renders each Match of a round as a row with two team names, two scores and a numbered label
 * built from jornadaLabel and the row position. Rows are recycled through EnfrentamientoHolder, so
 * each bind first restores the default colours and then applies the empty-slot, winner and
 * editable states. While either result is missing, the team icons open
 * ElegirEquipoEnfrentamientoActivity through the hosting fragment with request code 1, so the
 * fragment's onActivityResult receives the choice; once both results exist the icons do nothing.
 * tipoCompeticion selects participant or team wording for empty slots.
 */
package adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import api.model.Match;

import com.bellarel.manager.ElegirEquipoEnfrentamientoActivity;
import com.bellarel.manager.R;

import util.StringUtils;

import java.util.ArrayList;

public class EnfrentamientoAdapter extends ArrayAdapter {

    private final Activity activity;
    private final ArrayList enfrentamientos;
    /**
     * Prefix for each row label; the row at position 0 reads jornadaLabel followed by 1.
     */
    private String jornadaLabel;
    /**
     * Holder of the row bound last; reassigned on every getView call.
     */
    private EnfrentamientoHolder holder;
    private Fragment fragment;
    /**
     * Compared with 1 to choose participant wording and passed on to the chooser screen under
     * tipo_competicion.
     */
    private int tipoCompeticion;


    public EnfrentamientoAdapter(Activity activity, ArrayList enfrentamientos, String jornadaLabel, Fragment fragment, int tipo) {
        super(activity, R.layout.row_enfrentamiento, enfrentamientos);
        this.activity = activity;
        this.enfrentamientos = enfrentamientos;
        this.jornadaLabel = jornadaLabel;
        this.fragment = fragment;
        this.tipoCompeticion = tipo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.row_enfrentamiento, parent, false);

            holder = new EnfrentamientoHolder();
            holder.nombreEquipo1 = (TextView) convertView.findViewById(R.id.nombre_equipo1);
            holder.nombreEquipo2 = (TextView) convertView.findViewById(R.id.nombre_equipo2);
            holder.puntuacion1 = (TextView) convertView.findViewById(R.id.puntuacion_equipo1);
            holder.puntuacion2 = (TextView) convertView.findViewById(R.id.puntuacion_equipo2);
            holder.nombreJornada = (TextView) convertView.findViewById(R.id.nombre_jornada);
            holder.imagenEquipo1 = (ImageView) convertView.findViewById(R.id.imagen_equipo1);
            holder.imagenEquipo2 = (ImageView) convertView.findViewById(R.id.imagen_equipo2);

            convertView.setTag(holder);
        } else {
            holder = (EnfrentamientoHolder) convertView.getTag();
        }

        // Declared final because both click listeners capture it to send its id.
        final Match enfrentamiento = (Match) enfrentamientos.get(position);
        if (enfrentamiento != null) {

            // A recycled row may keep another tie's grey (empty) or blue (winner) colours, so the
            // default colour is restored first.
            int colorTexto = activity.getResources().getColor(R.color.gris_oscuro);
            holder.nombreEquipo1.setTextColor(colorTexto);
            holder.nombreEquipo2.setTextColor(colorTexto);
            holder.puntuacion1.setTextColor(colorTexto);
            holder.puntuacion2.setTextColor(colorTexto);

            // A team id of 0 marks a slot with no team yet; such a slot shows an add prompt in
            // light grey instead of a name.
            if(enfrentamiento.getTeam1Id() != 0){
                if(StringUtils.isNotEmpty(enfrentamiento.getTeam1Name())){
                    holder.nombreEquipo1.setText(enfrentamiento.getTeam1Name());
                }

            }else{

                // A tipoCompeticion of 1 shows the participant prompt; any other value shows the
                // team prompt.
                if (tipoCompeticion == 1)
                    holder.nombreEquipo1.setText(activity.getResources().getString(R.string.add_participante));
                else
                    holder.nombreEquipo1.setText(activity.getResources().getString(R.string.add_equipo));

                holder.nombreEquipo1.setTextColor(activity.getResources().getColor(R.color.gris_claro));
            }

            // The second slot follows the same rule as the first: id 0 shows the prompt in light
            // grey.
            if(enfrentamiento.getTeam2Id() != 0) {
                if(StringUtils.isNotEmpty(enfrentamiento.getTeam2Name())){
                    holder.nombreEquipo2.setText(enfrentamiento.getTeam2Name());
                }

            }else{

                if (tipoCompeticion == 1)
                    holder.nombreEquipo2.setText(activity.getResources().getString(R.string.add_participante));
                else
                    holder.nombreEquipo2.setText(activity.getResources().getString(R.string.add_equipo));

                holder.nombreEquipo2.setTextColor(activity.getResources().getColor(R.color.gris_claro));
            }

            // A missing score shows a dash; e.g. result1 "3" with an empty result2 displays as 3
            // and -.
            if(StringUtils.isNotEmpty(enfrentamiento.getResult1())){
                holder.puntuacion1.setText(enfrentamiento.getResult1());
            }else{
                holder.puntuacion1.setText("-");
            }

            if(StringUtils.isNotEmpty(enfrentamiento.getResult2())){
                holder.puntuacion2.setText(enfrentamiento.getResult2());
            }else{
                holder.puntuacion2.setText("-");
            }

            // Rows are numbered from 1; with a label L, position 2 reads "L 3".
            holder.nombreJornada.setText(jornadaLabel + " " +(position + 1));

            // A getWinner of 1 or 2 turns that side's name and score blue, overriding the grey set
            // earlier; any other value leaves both sides in their earlier colours.
            if (enfrentamiento.getWinner() == 1){
                holder.nombreEquipo1.setTextColor(activity.getResources().getColor(R.color.azulSuccess));
                holder.puntuacion1.setTextColor(activity.getResources().getColor(R.color.azulSuccess));
            } else if(enfrentamiento.getWinner() == 2){
                holder.nombreEquipo2.setTextColor(activity.getResources().getColor(R.color.azulSuccess));
                holder.puntuacion2.setTextColor(activity.getResources().getColor(R.color.azulSuccess));
            }

            // The row stays editable while at least one result is empty. Filled slots get the edit
            // icon, empty ones the add icon, and both icons open the chooser.
            if(! (StringUtils.isNotEmpty(enfrentamiento.getResult1()) && StringUtils.isNotEmpty(enfrentamiento.getResult2())) ){

                if (enfrentamiento.getTeam1Id() != 0)
                    holder.imagenEquipo1.setImageResource(R.drawable.ic_editon);
                else
                    holder.imagenEquipo1.setImageResource(R.drawable.ic_add_circle);

                if (enfrentamiento.getTeam2Id() != 0)
                    holder.imagenEquipo2.setImageResource(R.drawable.ic_editon);
                else
                    holder.imagenEquipo2.setImageResource(R.drawable.ic_add_circle);


                // equipo_seleccionado tells the chooser which slot, 1 or 2, is being set; starting
                // through the fragment sends the result back to that fragment with request code 1.
                holder.imagenEquipo1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, ElegirEquipoEnfrentamientoActivity.class);
                        Bundle extras = new Bundle();
                        extras.putInt("enfrentamiento_id", enfrentamiento.getId());
                        extras.putInt("equipo_seleccionado", 1);
                        extras.putInt("tipo_competicion", tipoCompeticion);
                        intent.putExtras(extras);
                        fragment.startActivityForResult(intent,1);
                    }
                });

                // Same as the listener above, except that it sets slot 2.
                holder.imagenEquipo2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, ElegirEquipoEnfrentamientoActivity.class);
                        Bundle extras = new Bundle();
                        extras.putInt("enfrentamiento_id", enfrentamiento.getId());
                        extras.putInt("equipo_seleccionado", 2);
                        extras.putInt("tipo_competicion", tipoCompeticion);
                        intent.putExtras(extras);
                        fragment.startActivityForResult(intent,1);
                    }
                });

            }else{
                // With both results present, both icons show the edit-off state and open nothing
                // (a recycled row's listeners hold another tie).
                holder.imagenEquipo1.setImageResource(R.drawable.ic_editoff);
                holder.imagenEquipo2.setImageResource(R.drawable.ic_editoff);
                holder.imagenEquipo1.setOnClickListener(null);
                holder.imagenEquipo2.setOnClickListener(null);
            }
        }

        return convertView;
    }

    /**
     * Clase creada para implementar el Patrón ViewHolder
     */
    private static class EnfrentamientoHolder{
        TextView nombreEquipo1;
        TextView nombreEquipo2;
        TextView puntuacion1;
        TextView puntuacion2;
        TextView nombreJornada;
        ImageView imagenEquipo1;
        ImageView imagenEquipo2;
    }

}
