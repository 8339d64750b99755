/*
 * Binds each Match2 in the list to a row_juegos row showing both captains, their shield images,
 * and either a score or the date, time and place. getView reuses the GameRowHolder of a recycled
 * row that carries one. Otherwise it inflates the layout and caches its child views in a new
 * holder. The stage passed at construction only picks the text shown for a status-5 match.
 */
package adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellarel.manager.R;
import com.squareup.picasso.Picasso;

import api.model.Match2;
import util.StringUtils;

import java.util.List;

/**
 * Items are read by position from the same list object handed to ArrayAdapter, so changes made to
 * that list appear here once the adapter is notified.
 */
public class GameListAdapter extends ArrayAdapter implements View.OnClickListener {
	private final Activity activity;
	private List items;
	/**
	 * Read only for a match with status 5: a value of 1 shows the descansa string, and any other
	 * value shows the clasificado string.
	 */
	private int stage;

	public GameListAdapter(Activity activity, List items, int stage) {
		super(activity, R.layout.row_juegos, items);
		this.activity = activity;
		this.items = items;
		this.stage = stage;
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		View rowView = view;
		
		// reuse views
		GameRowHolder listHolder = new GameRowHolder();

		// The instanceof check sends a recycled view without a holder tag to a fresh inflate
		// rather than failing on the cast.
		if (rowView != null && rowView.getTag() instanceof GameRowHolder) {
			// get holder back...much faster than inflate
			listHolder = (GameRowHolder) rowView.getTag();
		} else {
			LayoutInflater inflater = LayoutInflater.from(this.activity);
			rowView = inflater.inflate(R.layout.row_juegos, null); 
			listHolder.name1     = (TextView) rowView.findViewById(R.id.argumento);
			listHolder.name2 	 = (TextView) rowView.findViewById(R.id.argumento2);
			listHolder.time      = (TextView) rowView.findViewById(R.id.hora);
			listHolder.date		 = (TextView) rowView.findViewById(R.id.fecha);
			listHolder.place	 = (TextView) rowView.findViewById(R.id.lugar);
			
			listHolder.result	 = (TextView) rowView.findViewById(R.id.resultado);
			listHolder.dataBlock = (LinearLayout) rowView.findViewById(R.id.bloque_datos);
			listHolder.resultBlock = (LinearLayout) rowView.findViewById(R.id.bloque_resultado);
			listHolder.shield1	 = (ImageView) rowView.findViewById(R.id.escudo_1);
			listHolder.shield2	 = (ImageView) rowView.findViewById(R.id.escudo_2);
			
			rowView.setTag(listHolder);
		}

		// Elements are cast to Match2, so the list must hold only Match2 objects.
		Match2 match = (Match2) items.get(position);
		
		// Each name and shield is set visible in both branches because a recycled row may have had
		// them hidden by the status-5 branch below. An empty name shows the pendiente string in a
		// second colour.
		if (StringUtils.isNotEmpty(match.getCaptain1Name())) {
			listHolder.name1.setVisibility(View.VISIBLE);
			listHolder.name1.setTextColor(Color.parseColor("#202020"));
			listHolder.name1.setText(match.getCaptain1Name());
		}
		else {
			listHolder.name1.setVisibility(View.VISIBLE);
			listHolder.name1.setTextColor(Color.parseColor("#757575"));
			listHolder.name1.setText(activity.getString(R.string.pendiente));
		}
		
		if (StringUtils.isNotEmpty(match.getCaptain2Name())) {
			listHolder.name2.setVisibility(View.VISIBLE);
			listHolder.name2.setTextColor(Color.parseColor("#202020"));
			listHolder.name2.setText(match.getCaptain2Name());
		}
		else {
			listHolder.name2.setVisibility(View.VISIBLE);
			listHolder.name2.setTextColor(Color.parseColor("#757575"));
			listHolder.name2.setText(activity.getString(R.string.pendiente));
		}

		// Picasso loads the shield URL into the view asynchronously. An empty URL falls back to
		// the ic_equipo_pendiente drawable.
		if (StringUtils.isNotEmpty(match.getImage1())) {
			listHolder.shield1.setVisibility(View.VISIBLE);
			Picasso.get().load(match.getImage1()).into(listHolder.shield1);
		}
		else {
			listHolder.shield1.setVisibility(View.VISIBLE);
			listHolder.shield1.setImageResource(R.drawable.ic_equipo_pendiente);
		}
		
		if (StringUtils.isNotEmpty(match.getImage2())) {
			listHolder.shield2.setVisibility(View.VISIBLE);
			Picasso.get().load(match.getImage2()).into(listHolder.shield2);
		}
		else {
			listHolder.shield2.setVisibility(View.VISIBLE);
			listHolder.shield2.setImageResource(R.drawable.ic_equipo_pendiente);
		}
			
			
		// Status 2 hides the data block and shows the score, e.g. results 3 and 1 give "3 - 1".
		// Status 5 and every other status show the data block instead.
		if (match.getStatus() == 2) {
			listHolder.dataBlock.setVisibility(View.GONE);
			listHolder.resultBlock.setVisibility(View.VISIBLE);
			listHolder.result.setText(match.getResult1() + " - " + match.getResult2());
		}
		else if (match.getStatus() == 5) {
			listHolder.dataBlock.setVisibility(View.VISIBLE);
			listHolder.resultBlock.setVisibility(View.GONE);

			if (stage == 1)
				listHolder.date.setText(activity.getString(R.string.descansa));
			else
				listHolder.date.setText(activity.getString(R.string.clasificado));
			// Time and place are cleared so a recycled row keeps no values from an earlier match.
			listHolder.time.setText("");
			listHolder.place.setText("");	
			// Ocultar participantes sin nombre
			if (!StringUtils.isNotEmpty(match.getCaptain1Name())) {
				listHolder.name1.setVisibility(View.GONE);
				listHolder.shield1.setVisibility(View.GONE); 
			}
			if (!StringUtils.isNotEmpty(match.getCaptain2Name())){
				listHolder.name2.setVisibility(View.GONE);
				listHolder.shield2.setVisibility(View.GONE); 
			}
		}
		else {
			listHolder.resultBlock.setVisibility(View.GONE);
			listHolder.dataBlock.setVisibility(View.VISIBLE);
			
			if (StringUtils.isNotEmpty(match.getTime())) {
				String hrs = match.getTime();
				// Keeps only the first five characters, e.g. "18:30:00" becomes "18:30". Shorter
				// strings are shown unchanged.
				if (hrs.length() > 5)
					hrs = hrs.substring(0, 5);
				listHolder.time.setText(hrs);
			}
			else
				listHolder.time.setText("");
			if (StringUtils.isNotEmpty(match.getMatchDate()))
				listHolder.date.setText(StringUtils.formatDate(activity, match.getMatchDate()));
			else
				listHolder.date.setText("");
				
			if (StringUtils.isNotEmpty(match.getPlace()))
				listHolder.place.setText(match.getPlace());
			else
				listHolder.place.setText("");
		}
		
		return rowView;
	}
	
	@Override
	public void onClick(View v) {
	}
	
	// holder class 
	private class GameRowHolder {
		TextView name1;
		TextView name2;
		TextView time;
		TextView date;
		TextView place;
		
		TextView result;
		LinearLayout dataBlock;
		LinearLayout resultBlock;
		
		ImageView shield1;
		ImageView shield2;
	}

}
