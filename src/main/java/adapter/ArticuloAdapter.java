/*
 * Shows a list of Announcement objects as rows carrying each title, and opens ArticuloActivity for
 * the tapped one, passing its id and title as extras. getView inflates a fresh row on each call
 * and fills it from the list, and only the last row swaps its normal separator for the final one.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import api.model.Announcement;

import com.bellarel.manager.ArticuloActivity;
import com.bellarel.manager.R;

import java.util.List;

public class ArticuloAdapter extends ArrayAdapter {

    private Activity activity;
    /**
     * The same list handed to the ArrayAdapter superclass; getItem, getCount and getView read it
     * directly and cast its elements, so it must hold Announcement objects.
     */
    private List articulos;

    public ArticuloAdapter(Activity activity, List articulos) {
        super(activity, R.layout.row_articulo, articulos);
        this.activity = activity;
        this.articulos = articulos;
    }

    @Override
    public Announcement getItem(int position) {
        return (Announcement) articulos.get(position);
    }

    @Override
    public int getCount() {
        return articulos.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Declared final so the click listener below can capture it and read its id and title when
        // the row is tapped.
        final Announcement articulo = (Announcement) articulos.get(position);
        View item = null;

        if (articulo != null) {
            item = inflater.inflate(R.layout.row_articulo, null, true);
            TextView nombre = (TextView) item.findViewById(R.id.nombre_articulo);
            nombre.setText(articulo.getTitle());

            final ImageView separador = (ImageView) item.findViewById(R.id.separador);
            final ImageView separaFinal = (ImageView) item.findViewById(R.id.separador_final);
            final LinearLayout row_articulo = (LinearLayout) item.findViewById(R.id.row_articulo);

            // size() - 1 is the last index, e.g. 4 for five articles; because every row is freshly
            // inflated, all other rows keep the separator visibility set in the layout.
            if (position == (articulos.size() - 1)) {
                separador.setVisibility(View.GONE);
                separaFinal.setVisibility(View.VISIBLE);
            }

            row_articulo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ArticuloActivity.class);
                    Bundle extras = new Bundle();
                    // The extras travel under the keys articulo_id and titulo, and the receiving
                    // screen has to read them under the same keys.
                    extras.putInt("articulo_id", articulo.getId());
                    extras.putString("titulo", articulo.getTitle());
                    intent.putExtras(extras);
                    activity.startActivity(intent);
                }
            });
        }
        return (item);
    }

}
