/*
 * Binds each Player to a row with a full name and an avatar that Picasso loads from a URL. The
 * name joins the first name and both last names with single spaces and leaves out empty parts. A
 * holder stored as the row's tag saves the view lookups on recycled rows.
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

import api.model.Player;

import util.StringUtils;

import com.bellarel.manager.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adaptador (Adapter) que muestra los jugadores
 *
 */

public class PlayerAdapter extends ArrayAdapter {

    private final ArrayList items;
    private final Activity activity;
    /**
     * Holder of the row bound last, set again on each getView call.
     */
    private PlayerHolder holder;

    public PlayerAdapter(Activity activity, ArrayList items) {
        super(activity, R.layout.row_jugador, items);
        this.activity = activity;
        this.items = items;
    }

    private static class PlayerHolder {
        TextView nameText;
        ImageView avatar;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            rowView = inflater.inflate(R.layout.row_jugador, parent, false);

            holder = new PlayerHolder();
            holder.nameText = (TextView) rowView.findViewById(R.id.nombre_jugador);
            // The avatar view is looked up only when a new row is inflated.
            holder.avatar = (ImageView) rowView.findViewById(R.id.avatar_jugador);

            rowView.setTag(holder);

        } else {
            holder = (PlayerHolder) rowView.getTag();
        }

        Player player = (Player) items.get(position);

        if (player != null) {
            // A first name N, an empty first last name and a second last name L2 give "N L2". An
            // empty first name leaves a leading space, as in " L2".
            String name = "";
            if (StringUtils.isNotEmpty(player.getName())) {
                name += player.getName();
            }
            if (StringUtils.isNotEmpty(player.getLastName1())) {
                name += " "+player.getLastName1();
            }
            if (StringUtils.isNotEmpty(player.getLastName2())) {
                name += " "+player.getLastName2();
            }
            // The name is always set, even when empty, so a recycled row does not keep the
            // previous player's name.
            holder.nameText.setText(name);

            // Picasso loads the avatar only when a URL is present. Otherwise the recycled row's
            // picture (and any load still pending for it) is cleared.
            if (StringUtils.isNotEmpty(player.getAvatar())) {
                // Picasso replaces any earlier request aimed at the same view, so a fast-scrolled
                // row ends with this player's picture.
                Picasso.get().load(player.getAvatar()).into(holder.avatar);
            } else {
                Picasso.get().cancelRequest(holder.avatar);
                holder.avatar.setImageDrawable(null);
            }
        }

        return rowView;
    }
}
