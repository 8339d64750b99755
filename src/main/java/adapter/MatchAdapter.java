/*
 * Binds Match2 entries to rows showing each side's captain name, flag image and result. Each new
 * row keeps its six views in a MatchHolder stored as its tag. Every bind sets all six views, so a
 * recycled row keeps nothing from the match it showed before. Flags are fetched from their image
 * URLs through Picasso, and any load still pending for a row is cancelled when the new match has
 * no flag.
 */
package adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import api.model.Match2;

import util.StringUtils;

import com.bellarel.manager.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adaptador (Adapter) para los partidos de cada enfrentamiento
 *
 */

public class MatchAdapter extends ArrayAdapter {

    private final Activity activity;
    private final ArrayList items;
    /**
     * Holder of the row bound last, set again on each getView call from a new holder or the row's
     * tag.
     */
    private MatchHolder holder;
    /**
     * Round number given by the caller when the adapter is built.
     */
    private int round;

    public MatchAdapter(Activity activity, ArrayList items, int round) {
        super(activity, R.layout.row_partido_enfrentamiento, items);
        this.activity = activity;
        this.items = items;
        this.round = round;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            rowView = inflater.inflate(R.layout.row_partido_enfrentamiento, parent, false);
            // A new row looks up its views once; recycled rows take them from the tag.
            holder = new MatchHolder();

            holder.team1Name = (TextView) rowView.findViewById(R.id.nombre_equipo1);
            holder.team1Flag = (ImageView) rowView.findViewById(R.id.imagen_equipo1);
            holder.team2Name = (TextView) rowView.findViewById(R.id.nombre_equipo2);
            holder.team2Flag = (ImageView) rowView.findViewById(R.id.imagen_equipo2);
            holder.team1Score = (TextView) rowView.findViewById(R.id.puntuacion_equipo1);
            holder.team2Score = (TextView) rowView.findViewById(R.id.puntuacion_equipo2);

            rowView.setTag(holder);
        } else {
            holder = (MatchHolder) rowView.getTag();
        }

        // The cast assumes every item in the list is a Match2.
        final Match2 match = (Match2) items.get(position);

        if (match != null) {
            // An empty captain name shows the pendiente string in gris_claro. Recycled rows get
            // the default colour, flag and score back when this match has none.
            if (StringUtils.isNotEmpty(match.getCaptain1Name())) {
                holder.team1Name.setText(match.getCaptain1Name());
                // A present name is drawn in gris_oscuro, which also undoes the gris_claro a
                // recycled pendiente row may carry.
                holder.team1Name.setTextColor(activity.getResources().getColor(R.color.gris_oscuro));
            } else {
                holder.team1Name.setText(activity.getResources().getString(R.string.pendiente));
                holder.team1Name.setTextColor(activity.getResources().getColor(R.color.gris_claro));
            }


            if (StringUtils.isNotEmpty(match.getCaptain2Name())) {
                holder.team2Name.setText(match.getCaptain2Name());
                holder.team2Name.setTextColor(activity.getResources().getColor(R.color.gris_oscuro));
            } else {
                holder.team2Name.setText(activity.getResources().getString(R.string.pendiente));
                holder.team2Name.setTextColor(activity.getResources().getColor(R.color.gris_claro));
            }

            // Flags are loaded by Picasso only when an image URL is present. Otherwise the flag is
            // cleared.
            if (StringUtils.isNotEmpty(match.getImage1())) {
                // Picasso replaces any earlier request aimed at the same ImageView, so a recycled
                // row shows this match's flag and not a late-arriving old one.
                Picasso.get().load(match.getImage1()).into(holder.team1Flag);
            } else {
                // Cancelling first stops a pending load for the row's earlier match from setting
                // an image after the flag is cleared.
                Picasso.get().cancelRequest(holder.team1Flag);
                holder.team1Flag.setImageDrawable(null);
            }

            if (StringUtils.isNotEmpty(match.getImage2())) {
                Picasso.get().load(match.getImage2()).into(holder.team2Flag);
            } else {
                Picasso.get().cancelRequest(holder.team2Flag);
                holder.team2Flag.setImageDrawable(null);
            }

            // An empty result shows "-", as the row layout does.
            if (StringUtils.isNotEmpty(match.getResult1())) {
                // The result text is shown as given, without parsing.
                holder.team1Score.setText(match.getResult1());
            } else {
                holder.team1Score.setText("-");
            }

            if (StringUtils.isNotEmpty(match.getResult2())) {
                holder.team2Score.setText(match.getResult2());
            } else {
                holder.team2Score.setText("-");
            }
        }

        return rowView;
    }

    /**
     * Holds the six views of one row so getView avoids repeated lookups.
     */
    private static class MatchHolder {
        TextView team1Name;
        ImageView team1Flag;
        TextView team2Name;
        ImageView team2Flag;
        TextView team1Score;
        TextView team2Score;
    }
}
