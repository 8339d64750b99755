/*
 * Binds each Group to a row with its name and, for group types 2 and 1, a matching icon and a mode
 * label built from string resources. Each new row has its views found once and kept in a holder
 * stored as the row's tag.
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

import api.model.Group;

import com.bellarel.manager.R;

import java.util.ArrayList;

/**
 * Adaptador (Adapter) que muestra los grupos y su modo
 *
 */

public class GroupAdapter extends ArrayAdapter {

    private final Activity activity;
    private final ArrayList groups;
    /**
     * Holder of the row bound last, set again on each getView call.
     */
    private GroupHolder holder;

    private static class GroupHolder {
        TextView nameText;
        TextView typeText;
        ImageView iconView;
    }

    public GroupAdapter(Activity activity, ArrayList groups) {
        super(activity, R.layout.row_grupo, groups);
        this.activity = activity;
        this.groups = groups;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            rowView = inflater.inflate(R.layout.row_grupo, parent, false);
            holder = new GroupHolder();

            holder.nameText = (TextView) rowView.findViewById(R.id.nombre_grupo);
            holder.typeText = (TextView) rowView.findViewById(R.id.tipo_grupo);
            holder.iconView = (ImageView) rowView.findViewById(R.id.icono_grupo);

            rowView.setTag(holder);
        } else {
            holder = (GroupHolder) rowView.getTag();
        }

        Group group = (Group) groups.get(position);

        if (group != null) {
            holder.nameText.setText(group.getName());

            // Type 2 gets the eliminatoria icon and label, and type 1 the liga ones. Other type
            // values set neither.
            if (group.getGroupType() == 2) {
                holder.iconView.setImageResource(R.drawable.ic_eliminatoria);
                // The label is the modo string, a colon and a space, then the mode's own string.
                holder.typeText.setText(activity.getString(R.string.modo) + ": " + activity.getString(R.string.eliminatoria));
            } else if (group.getGroupType() == 1) {
                holder.iconView.setImageResource(R.drawable.ic_liga);
                holder.typeText.setText(activity.getString(R.string.modo) + ": " + activity.getString(R.string.liga));
            }
        }

        return rowView;
    }
}
