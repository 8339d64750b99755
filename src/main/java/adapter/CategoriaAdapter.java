/*
 * Shows Category objects as rows with their names and opens CategoriaActivity for the tapped
 * category, passing only its id. getView inflates a new row on each call and fills it from the
 * list, and the last row hides its separator.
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

import api.model.Category;

import com.bellarel.manager.CategoriaActivity;
import com.bellarel.manager.R;

import java.util.List;

public class CategoriaAdapter extends ArrayAdapter {

    private Activity activity;
    /**
     * Shared with the ArrayAdapter superclass; it must hold Category objects, since getItem and
     * getView cast its elements to that type.
     */
    private List categorias;

    public CategoriaAdapter(Activity activity, List categorias) {
        super(activity, R.layout.row_categoria, categorias);
        this.activity = activity;
        this.categorias = categorias;
    }

    @Override
    public Category getItem(int position) {
        return (Category) categorias.get(position);
    }

    @Override
    public int getCount() {
        return categorias.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Declared final so the click listener below can capture it and send its id.
        final Category categoria = (Category) categorias.get(position);
        View item = null;

        if (categoria != null) {
            item = inflater.inflate(R.layout.row_categoria, null, true);
            TextView nombre = (TextView) item.findViewById(R.id.nombre_categoria);
            nombre.setText(categoria.getName());
            final LinearLayout row_categoria = (LinearLayout) item.findViewById(R.id.row_categoria);
            final ImageView separador = (ImageView) item.findViewById(R.id.separador);

            // size() - 1 is the last index, e.g. 2 for three categories; since each row is freshly
            // inflated, every other row keeps the separator from the layout.
            if (position == (categorias.size() - 1)) {
                //Ponemos esto para que no salga el último separador
                separador.setVisibility(View.GONE);
            }

            row_categoria.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, CategoriaActivity.class);
                    Bundle extras = new Bundle();
                    // The key categoria_id has to match the key the receiving screen reads.
                    extras.putInt("categoria_id", categoria.getId());
                    intent.putExtras(extras);
                    activity.startActivity(intent);
                }
            });

        }
        return (item);
    }

}
