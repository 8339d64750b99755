/*
 * Feeds a ListView with a flat list that mixes Manager headers, Tournament rows and footer
 * objects. Items are only appended, and addHeader and addFooter record the index of the appended
 * item. getItemViewType uses those indices to map each position to header (1), footer (2) or
 * tournament (0). getView inflates the layout for that type, caches its text views in a
 * TournamentViewHolder and binds the item.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellarel.manager.R;

import api.model.Manager;
import api.model.Tournament;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Clase para la lista de torneos
 */
public class TournamentListAdapter extends BaseAdapter {

	private ArrayList items = new ArrayList();
  /**
   * Holds Integer indices into items. They stay correct because items are only ever appended at
   * the end. For example, addItem followed by addHeader puts a header at index 1.
   */
  private TreeSet headerPositions = new TreeSet();
  private TreeSet footerPositions = new TreeSet();
	/**
	 * Loaded from parallel resource arrays and indexed by a tournament's state value.
	 */
	private String[] states;
	private int[] stateColors;

	private LayoutInflater inflater;

  public TournamentListAdapter(Context context) {
    Resources res = context.getResources();
    states = res.getStringArray(R.array.estados_torneo);
		stateColors = res.getIntArray(R.array.colores_estados_torneo);
		inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

  public void addItem(final Object item) {
    items.add(item);
    notifyDataSetChanged();
  }

  public void addFooter(final Object item) {
    items.add(item);
    footerPositions.add(items.size() - 1);
    notifyDataSetChanged();
  }

  public void addHeader(final Object item) {
    items.add(item);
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
  public int getViewTypeCount() {
    // Matches the three values getItemViewType returns, so the ListView only hands back a recycled
    // view inflated for the same type. That keeps the holder fields used below present.
    return 3;
  }

  @Override
  public int getItemViewType(int position) {
    if (headerPositions.contains(position))
      return 1;

    if (footerPositions.contains(position))
      return 2;

    return 0;
  }

  @Override
  public boolean isEnabled(int position) {
    int type = getItemViewType(position);
    // Header rows cannot be selected or clicked, while tournament and footer rows can.
    if (type == 1)
      return false;
    else
      return true;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TournamentViewHolder holder = null;
		int type = getItemViewType(position);
    if (convertView == null) {
			holder = new TournamentViewHolder();
			switch (type) {
        case 1:
          convertView = inflater.inflate(R.layout.row_header_torneos, null);
          isEnabled(position);
          holder.nameView = (TextView) convertView.findViewById(R.id.nombre_organizador);
          break;
        case 2:
          convertView = inflater.inflate(R.layout.row_footer_torneos, null);
          holder.nameView = (TextView) convertView.findViewById(R.id.url_footer);
          break;
        default:
          convertView = inflater.inflate(R.layout.row_torneo, null);
          holder.nameView = (TextView) convertView.findViewById(R.id.nombre_torneo);
          holder.stateView = (TextView)convertView.findViewById(R.id.estado_torneo);
          break;
      }
      convertView.setTag(holder);
    } else {
			holder = (TournamentViewHolder) convertView.getTag();
		}

    switch (type) {
      case 1:
        Manager header = (Manager) items.get(position);
        holder.nameView.setText(header.getName());
        break;
      case 2:
        // Footer rows keep the content of their layout, and no item data is bound to them.
        break;
      default:
        Tournament tournament = (Tournament)items.get( position );
        holder.nameView.setText(tournament.getName());
        // Estado del torneo
        if (states.length > tournament.getState()) {
          holder.stateView.setText(states[tournament.getState()]);
					holder.stateView.setTextColor(stateColors[tournament.getState()]);
				}
        break;
    }

    return convertView;
  }

	public static class TournamentViewHolder {
    public TextView nameView;
    public TextView stateView;
  }
}
