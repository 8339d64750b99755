/*
 * Binds each Manager to a row that shows only its name. The name view is kept in a holder stored
 * as the row's tag, so recycled rows skip the lookup.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import api.model.Manager;

import com.bellarel.manager.R;

import java.util.ArrayList;

/**
 * Adaptador (Adapter) que muestra los organizadores
 */

public class OrganizerAdapter extends ArrayAdapter {

    private final ArrayList items;
    private final Activity activity;
    /**
     * Holder of the row bound last, set again on each getView call.
     */
    private OrganizerHolder holder;

    public OrganizerAdapter(Activity activity, ArrayList items) {
        super(activity, R.layout.row_organizador, items);
        this.activity = activity;
        this.items = items;
    }

    private static class OrganizerHolder {
        TextView nameText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.activity);
            rowView = inflater.inflate(R.layout.row_organizador, parent, false);
            holder = new OrganizerHolder();
            // The name view is looked up only when a new row is inflated.
            holder.nameText = (TextView) rowView.findViewById(R.id.nombre_organizador);
            rowView.setTag(holder);
        } else {
            holder = (OrganizerHolder) rowView.getTag();
        }

        Manager manager = (Manager) items.get(position);
        // A null entry sets no text.
        if (manager != null){
            holder.nameText.setText(manager.getName());
        }

        return rowView;
    }
}
