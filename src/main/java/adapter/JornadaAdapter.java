/*
 * Lists Round objects as calendar rows showing the description and a date range, reusing row views
 * through JornadaHolder. The date text is built from since and until. It collapses to a single
 * date when until is empty or equal to since.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import api.model.Round;

import com.bellarel.manager.R;

import util.StringUtils;

import java.util.ArrayList;

public class JornadaAdapter extends ArrayAdapter {

    private final Activity activity;
    private final ArrayList jornadas;
    /**
     * Holder of the row bound last; reassigned on each getView call.
     */
    private JornadaHolder holder;

    public JornadaAdapter(Activity activity, ArrayList jornadas) {
        super(activity, R.layout.row_calendario, jornadas);
        this.activity = activity;
        this.jornadas = jornadas;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.row_calendario, parent, false);

            holder = new JornadaHolder();
            holder.nombre = (TextView) convertView.findViewById(R.id.nombre_jornada);
            holder.fecha = (TextView) convertView.findViewById(R.id.fecha_jornada);

            convertView.setTag(holder);
        } else {
            holder = (JornadaHolder) convertView.getTag();
        }

        Round jornada = (Round) jornadas.get(position);
        if (jornada != null) {

            holder.nombre.setText(jornada.getDescription());
            // Starts empty so a round without a start date clears any date a recycled row was
            // showing.
            String fecha = "";
            if (StringUtils.isNotEmpty(jornada.getSince())) {
                fecha = jornada.getSince();

                // The a_jornada word and the end date are added only when the end exists and
                // differs from the start; e.g. since X and until Y give "X <a_jornada> Y", while
                // since X and until X give just X.
                if (StringUtils.isNotEmpty(jornada.getUntil()) && !jornada.getSince().equals(jornada.getUntil())) {
                    fecha += " " + activity.getString(R.string.a_jornada) + " " + jornada.getUntil();
                }
            }
            holder.fecha.setText(fecha);

        }

        return convertView;
    }

    /**
     * Clase creada para implementar el Patrón ViewHolder
     */
    private static class JornadaHolder{
        TextView nombre;
        TextView fecha;
    }

}
