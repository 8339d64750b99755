/*
 * Builds a sectioned list from two kinds of entries appended in order: headers, whose positions
 * are recorded in headerPositions, and Group items. The view type is derived from that set, so the
 * list recycles header rows and group rows separately, and headers cannot be selected. Group rows
 * show the name and an icon chosen by id and group type. Header rows only show or hide a progress
 * frame according to the app singleton's isFl() flag.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import api.model.Group;

import com.bellarel.manager.AppBellarel;
import com.bellarel.manager.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class EstadisticasAdapter extends BaseAdapter {
    /**
     * Indexes into items of every entry added through addHeader; entries added through addItem are
     * never in it.
     */
    private TreeSet headerPositions;
    private ArrayList items;
    private LayoutInflater inflater;

    public EstadisticasAdapter(Context context) {
        headerPositions = new TreeSet();
        items = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each append notifies the list at once, so adding n entries triggers n refreshes.
     */
    public void addItem(final Object item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addHeader(final Object item) {
        items.add(item);
        // Records the index the header has just taken; e.g. after two items a header lands at
        // index 2, so position 2 becomes type 0.
        headerPositions.add(items.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header and 1 a group row; both values must stay below getViewTypeCount,
        // which returns 2.
        return headerPositions.contains(position) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers return false, so they cannot be clicked or selected.
        return getItemViewType(position) != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EstadisticasHolder holder = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new EstadisticasHolder();
            // The layout and holder fields depend on the type: header holders have no icono and
            // group holders have no progreso, so the binding code below touches only the fields of
            // the matching type.
            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.row_header_estadisticas_competicion, null);
                    holder.titulo = (TextView) convertView.findViewById(R.id.titulo_header);
                    holder.progreso = (FrameLayout) convertView.findViewById(R.id.pro_estadisticas);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.row_grupo_estadisticas_competicion, null);
                    holder.titulo = (TextView) convertView.findViewById(R.id.nombre_grupo);

                    holder.icono = (ImageView) convertView.findViewById(R.id.icono_grupo);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (EstadisticasHolder) convertView.getTag();
        }
        if(type == 1){
            // Every entry that is not a header must be a Group object.
            Group itemGrupo = (Group) items.get(position);
            // Id 0 gets the ic_tlc icon whatever its type; other groups get ic_eliminatoria for
            // type 2 and ic_liga for type 1, and any other type sets no icon.
            if(itemGrupo.getId() == 0){
                holder.titulo.setText(itemGrupo.getName());
                holder.icono.setImageResource(R.drawable.ic_tlc);
            }else{
                holder.titulo.setText(itemGrupo.getName());
                if(itemGrupo.getGroupType() == 2){
                    holder.icono.setImageResource(R.drawable.ic_eliminatoria);
                }else if(itemGrupo.getGroupType() == 1){
                    holder.icono.setImageResource(R.drawable.ic_liga);
                }
            }

        }else if (type == 0){
            // The flag is read on every bind, so a header that is bound again after the flag
            // changes shows the new state.
            if(AppBellarel.getInstance().isFl()){
                holder.progreso.setVisibility(View.VISIBLE);
            }else{
                holder.progreso.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    public static class EstadisticasHolder {
        public TextView titulo;
        public ImageView icono;
        public FrameLayout progreso;
    }
}
