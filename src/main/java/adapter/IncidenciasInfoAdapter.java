/*
 * Shows each Incidence as a row with its short name and its full name, inflating a new row for
 * every position.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import api.model.Incidence;

import com.bellarel.manager.R;

import java.util.ArrayList;

/**
 * Adaptador (Adapter) que muestra la información de las incidencias
 *
 */

public class IncidenciasInfoAdapter extends ArrayAdapter {

    private final Activity activity;
    private final ArrayList items;
    /**
     * Views of the row built last; each getView call overwrites them.
     */
    private View row;
    private TextView abbreviationText;
    private TextView nameText;

    public IncidenciasInfoAdapter(Activity activity, ArrayList items) {
        super(activity, R.layout.row_incidencias_info, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // convertView is ignored, so rows here are never recycled.
        row = inflater.inflate(R.layout.row_incidencias_info, null, true);

        Incidence incidence = (Incidence) items.get(position);

        // A null item returns the freshly inflated row with the layout's own text.
        if (incidence != null) {
            abbreviationText = (TextView) row.findViewById(R.id.abreviacion_incidencia);
            nameText = (TextView) row.findViewById(R.id.nombre_incidencia);

            // The abbreviation view gets the short name (the table's column header) and the name
            // view the full name.
            abbreviationText.setText(incidence.getName());
            nameText.setText(incidence.getFullName());
        }

        return row;
    }
}
