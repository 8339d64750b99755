/*
 * Lists the rounds of one group, identified by the grupo_id and tipo_grupo arguments. onCreateView
 * sends round taps to the round detail screen and the generate button to the league calendar
 * generator, then starts JornadasLoadTask. That task shows the rounds, the generate option or a
 * connection message. When either screen returns its expected result, onActivityResult casts the
 * host to GrupoDetalleActivity and asks it to refresh, so this fragment must be hosted by that
 * activity.
 */
package app.standings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import adapter.JornadaAdapter;

import api.client.ResponseParser;
import api.model.Round;

import api.ApiRequest;

import com.bellarel.manager.GenerarCalendarioLigaActivity;
import com.bellarel.manager.GrupoDetalleActivity;
import com.bellarel.manager.JornadaDetalleActivity;
import com.bellarel.manager.R;

import java.util.ArrayList;

import task.BaseTask;

public class JornadasFragment extends Fragment implements View.OnClickListener{

	private View rootView;
	private ListView jornadasList;
	private LinearLayout  contenidoLayout,cargandoLayout,sinDatosLayout;
	private CardView generarButton;
	private Activity activity;
	/**
	 * Both stay 0 when the argument is absent; a tipoGrupo other than 1 makes the generate button
	 * do nothing.
	 */
	private int grupoId,tipoGrupo;
	
	public JornadasFragment() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Round detail (request 1) signals a change with 205 and the calendar generator (request
		// 2) with 1; either refreshes the host activity rather than reloading here.
		if(requestCode==1 && resultCode==205){
			((GrupoDetalleActivity)activity).refreshAdapter();
		}
		if(requestCode==2 && resultCode==1){
			((GrupoDetalleActivity)activity).refreshAdapter();
		}
	}

	@Override
	public void onClick(View v) {
		// Compared by identity, since this fragment is the click listener only for generarButton.
		if (v==generarButton){
			if(tipoGrupo==1){ //Liga
				Intent generarCalendario = new Intent(activity, GenerarCalendarioLigaActivity.class);
				Bundle args = new Bundle();
				args.putInt("grupo_id", grupoId);
				generarCalendario.putExtras(args);
				startActivityForResult(generarCalendario, 2);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// getArguments() must be non-null or this throws.
		Bundle args = getArguments();
		if (args.containsKey("grupo_id")) {
			grupoId = args.getInt("grupo_id");
		}
		if (args.containsKey("tipo_grupo")) {
			tipoGrupo = args.getInt("tipo_grupo");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_calendario, container, false);
		contenidoLayout = (LinearLayout) rootView.findViewById(R.id.contenido);
		cargandoLayout = (LinearLayout) rootView.findViewById(R.id.cargando);
		sinDatosLayout = (LinearLayout) rootView.findViewById(R.id.sin_datos);
		generarButton = (CardView) rootView.findViewById(R.id.bt_generar_calendario);
		generarButton.setOnClickListener(this);
		jornadasList = (ListView) rootView.findViewById(R.id.jornadas_grupo);
		jornadasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
										long id) {
					// Items that are not a Round are ignored, as are null rounds.
					if (jornadasList.getAdapter().getItem(position) instanceof Round)
					{
						Round jornada = (Round) jornadasList.getAdapter().getItem(position);
						if (jornada!=null)
						{	
							Intent jornadaIntent = new Intent(activity, JornadaDetalleActivity.class);
							Bundle args = new Bundle();
							args.putInt("jornada_id", jornada.getJornadaId());
							args.putString("jornada_nombre", jornada.getDescription());
							args.putInt("tipo_grupo", tipoGrupo);
							args.putInt("grupo_id", grupoId);
							jornadaIntent.putExtras(args);
							// Request code 1 routes a 205 result to onActivityResult.
							startActivityForResult(jornadaIntent, 1);
						}
					}
				}
		});
		// The load starts on every view creation, with no connectivity check first.
		new JornadasLoadTask().start();
		return rootView;
	}

	private class JornadasLoadTask extends BaseTask<String,Void, ArrayList<Round>>{
		//Declare the URL to call
		private final ApiRequest jornadasRequest = new ApiRequest("torneo/jornadas_grupo");
		@Override
		protected ArrayList<Round> doInBackground(String... params) {
			try {
				jornadasRequest.putInt("grupo_id", grupoId);
				// Any failure, including a network error, returns null. onPostExecute shows the
				// connection message for null and offers the generator only for an empty list.
				return ResponseParser.parseGroupRounds(jornadasRequest.send(5));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Only the content and loading views change here; the no-data view, list and button
			// keep their earlier visibility.
			contenidoLayout.setVisibility(View.GONE);
			cargandoLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<Round> jornadas) {
			cargandoLayout.setVisibility(View.GONE);
			// Content becomes visible for every outcome, a failed load included.
			contenidoLayout.setVisibility(View.VISIBLE);
			// Showing rounds hides the generate button. With no rounds, the button and the no-data
			// view appear so a calendar can be created. A failed load only shows the connection
			// message.
			if (jornadas!=null && jornadas.size()>0){
				jornadasList.setVisibility(View.VISIBLE);
				generarButton.setVisibility(View.GONE);
				JornadaAdapter jornadaAdapter = new JornadaAdapter(activity, jornadas);
				// A new adapter replaces any earlier one.
				jornadasList.setAdapter(jornadaAdapter);
			} else if (jornadas == null) {
				Toast.makeText(activity, activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
			} else {
				generarButton.setVisibility(View.VISIBLE);
				jornadasList.setVisibility(View.GONE);
				sinDatosLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action; other items go to the superclass.
		if (id == R.id.action_settings) {
			return true;
		}
        return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
