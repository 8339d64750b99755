/*
 * Shows a growing list of players for one statistic, building item rows for the LoadingMoreAdapter
 * superclass and appending further batches through addItems. Each row shows the player's picture,
 * name, optional team name and the value of the incidence whose type matches statType.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import api.model.Incidence;
import api.model.Player;

import com.bellarel.manager.R;
import com.bellarel.manager.componentes.CircleImageView;
import com.squareup.picasso.Picasso;

import util.StringUtils;

import java.util.ArrayList;

public class EstadisticasTorneoAdapter extends LoadingMoreAdapter {

    private final Activity activity;
    private ArrayList players;
    private TorneoHolder holder;
    /**
     * Incidence type whose value fills the valor column; getItemView compares it with getTypeId on
     * each incidence.
     */
    int statType;

    public EstadisticasTorneoAdapter(Activity activity, ArrayList players, int statType){
        super(activity, players);
        this.activity = activity;
        this.players = players;
        this.statType = statType;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // A recycled view whose tag is null or is not a TorneoHolder gets a fresh row instead of
        // failing the cast below.
        if (convertView == null || !(convertView.getTag() instanceof TorneoHolder)) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.row_estadisticas_torneo, null);
            holder = new TorneoHolder();
            holder.imagen = (CircleImageView) convertView.findViewById(R.id.imagen);
            holder.nombre = (TextView) convertView.findViewById(R.id.nombre);
            holder.equipoNombre = (TextView) convertView.findViewById(R.id.equipo_nombre);
            holder.valor = (TextView) convertView.findViewById(R.id.valor);

            convertView.setTag(holder);
        } else {
            holder = (TorneoHolder) convertView.getTag();
        }

        // Entries must be Player objects.
        Player jugador = (Player) players.get(position);

        // A recycled row's picture, name and value are cleared when this player has none.
        if(StringUtils.isNotEmpty(jugador.getAvatar()))
            Picasso.get().load(jugador.getAvatar()).into(holder.imagen);
        else {
            // Cancelling first keeps an earlier load for a recycled row from arriving after the
            // image has been cleared.
            Picasso.get().cancelRequest(holder.imagen);
            holder.imagen.setImageDrawable(null);
        }

        if(StringUtils.isNotEmpty(jugador.getName()))
            holder.nombre.setText(jugador.getName());
        else
            holder.nombre.setText("");

        // An empty team name hides the view rather than blanking it, so it takes no space.
        if(StringUtils.isNotEmpty(jugador.getTeamName())){
            holder.equipoNombre.setVisibility(View.VISIBLE);
            holder.equipoNombre.setText(jugador.getTeamName());
        }else{
            holder.equipoNombre.setVisibility(View.GONE);
        }

        // Cleared first so a player without a matching incidence shows nothing; when several
        // incidences match, the last one wins, e.g. values 2 then 5 show 5.
        holder.valor.setText("");
        if(jugador.getIncidences() != null){
            for(Incidence incidencia : (ArrayList<Incidence>)jugador.getIncidences()){
                if(incidencia.getTypeId() == statType)
                    holder.valor.setText(incidencia.getValue() + "");
            }
        }

        return convertView;
    }

    /**
     * Appends the next batch to players, the list getItemView reads, and then refreshes the list.
     */
    public void addItems(ArrayList mas_items) {
        players.addAll(mas_items);
        notifyDataSetChanged();
    }

    private class TorneoHolder {
        CircleImageView imagen;
        TextView nombre;
        TextView equipoNombre;
        TextView valor;
    }


}
