/*
 * Feeds a two-level menu. groups is a list of title strings, and childrenMap maps each title to
 * its list of child strings. Group rows show a bold title, an icon chosen by comparing the title
 * with the inicio, plan and configuracion strings, and an arrow that follows the expanded state
 * and is hidden for groups with no children. The row right after the configuracion group also
 * shows its top and bottom margins and a separator. Ids are the plain positions and are declared
 * unstable.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import util.StringUtils;

import com.bellarel.manager.R;

import java.util.HashMap;
import java.util.List;

/**
 * Adaptador (Adapter) del menú desplegable de la aplicación
 *
 */

public class ExpandableMenuAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List groups;
    /**
     * Keys are group titles; values are lists of child label strings.
     */
    private HashMap childrenMap;

    public ExpandableMenuAdapter(Context context, List groups, HashMap children) {
        this.context = context;
        this.groups = groups;
        this.childrenMap = children;
    }

    @Override
    public Object getChild(int groupPos, int childPos) {
        // Uses the group's title as the key and takes the child at childPos. getChildrenCount
        // reports 0 for titles with no entry, so the list asks for no children of those groups.
        return ((List)childrenMap.get(groups.get(groupPos))).get(childPos);
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        return childPos;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Children are stored as strings, so the cast assumes every entry in a child list is a
        // String.
        final String childText = (String)getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With no parent given, the row's root layout attributes are not applied when it is
            // inflated.
            convertView = inflater.inflate(R.layout.row_torneo_menu, null);
        }
        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
        txtListChild.setText(childText);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPos) {
        // An empty or missing title has no children. A title with no map entry also counts as
        // zero.
        String group = (String) groups.get(groupPos);
        if (StringUtils.isNotEmpty(group)) {
            List childList = (List) childrenMap.get(group);
            if (childList != null) {
                return childList.size();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPos) {
        return groups.get(groupPos);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPos) {
        return groupPos;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_menu, null);
        }

        FrameLayout margenSuperior = (FrameLayout) convertView.findViewById(R.id.margen_superior);
        FrameLayout margenInferior = (FrameLayout) convertView.findViewById(R.id.margen_inferior);

        // Both margins are hidden at the start of each bind, because convertView may be a recycled
        // row that showed them.
        margenSuperior.setVisibility(View.GONE);
        margenInferior.setVisibility(View.GONE);

        ImageView iconoMenu = (ImageView) convertView.findViewById(R.id.icono_menu);

        // The icon depends on the title: home for inicio, star for either plan, settings for
        // configuracion, and no icon otherwise. inicio also shows the top margin.
        if (context.getString(R.string.inicio).equals(groups.get(groupPosition))) {
            margenSuperior.setVisibility(View.VISIBLE);
            iconoMenu.setVisibility(View.VISIBLE);
            iconoMenu.setImageResource(R.drawable.ic_home_grey600_24dp);
        } else if (context.getString(R.string.plan_gratis).equals(groups.get(groupPosition))
                || context.getString(R.string.plan_pro).equals(groups.get(groupPosition))) {
            iconoMenu.setVisibility(View.VISIBLE);
            iconoMenu.setImageResource(R.drawable.ic_stars_grey600_24dp);
        } else if (context.getString(R.string.configuracion).equals(groups.get(groupPosition))) {
            iconoMenu.setVisibility(View.VISIBLE);
            iconoMenu.setImageResource(R.drawable.ic_settings_grey600_24dp);
        } else {
            iconoMenu.setVisibility(View.GONE);
        }

        ImageView indicator = (ImageView) convertView.findViewById(R.id.icono_indicador);
        // Groups with no children keep the arrow's space but hide it (INVISIBLE, not GONE).
        if (getChildrenCount(groupPosition) == 0) {
            indicator.setVisibility(View.INVISIBLE);
        } else {
            indicator.setVisibility(View.VISIBLE);
            if (isExpanded) {
                indicator.setImageResource(R.drawable.ic_arrow_drop_up_grey600_24dp);
            } else {
                indicator.setImageResource(R.drawable.ic_arrow_drop_down_grey600_24dp);
            }
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        ImageView separador = (ImageView) convertView.findViewById(R.id.separador);

        // Marks the group after configuracion. If configuracion sits at index 3, row 4 gets both
        // margins and the separator. If configuracion is absent, indexOf gives -1 and row 0 is
        // marked.
        if (groupPosition == groups.indexOf(context.getString(R.string.configuracion))+1) {
            margenSuperior.setVisibility(View.VISIBLE);
            margenInferior.setVisibility(View.VISIBLE);
            separador.setVisibility(View.VISIBLE);
        } else {
            separador.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are declared unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
        return true;
    }
}
