/*
 * Lists Team objects as rows with a name and an avatar, reusing row views through EquipoHolder.
 * Avatars are loaded from their address with Picasso. A team with id 0 or with no avatar shows the
 * ic_descansa drawable instead.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import api.model.Team;

import com.bellarel.manager.R;
import com.squareup.picasso.Picasso;

import util.StringUtils;

import java.util.ArrayList;

public class EquipoAdapter extends ArrayAdapter {

    private final Activity activity;
    private final ArrayList equipos;
    /**
     * Holder of the row bound last; reassigned on each getView call.
     */
    private EquipoHolder holder;

    public EquipoAdapter(Activity activity, ArrayList equipos) {
        super(activity, R.layout.row_elegir_equipo, equipos);
        this.activity = activity;
        this.equipos = equipos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.row_elegir_equipo, parent, false);

            holder = new EquipoHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar_equipo);
            holder.nombre = (TextView) convertView.findViewById(R.id.nombre);

            convertView.setTag(holder);
        } else {
            holder = (EquipoHolder) convertView.getTag();
        }

        Team equipo = (Team) equipos.get(position);
        if (equipo != null) {

            holder.nombre.setText(equipo.getName());

            // A remote load needs both conditions, so id 0 shows the local drawable even when an
            // avatar is set.
            if (equipo.getId() != 0 && StringUtils.isNotEmpty(equipo.getAvatar())) {
                Picasso.get().load(equipo.getAvatar()).into(holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.ic_descansa);
            }
        }

        return convertView;
    }

    /**
     * Clase creada para implementar el Patrón ViewHolder
     */
    private static class EquipoHolder {
        ImageView avatar;
        TextView nombre;
    }
}
