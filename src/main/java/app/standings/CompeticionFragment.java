/*
 * Shows the groups of one tournament and lets the user open or create them. onCreate reads
 * torneo_id and organizador_id from the arguments. onCreateView sends list taps to the group or
 * knockout screens, adds a floating button whose dialog either creates a league group through
 * CrearGrupoTask or opens knockout creation, and adds a scroll listener that hides and shows that
 * button. GruposLoadTask switches among the loading, content and no-data layouts and fills the
 * list; it runs when the view is created while connected, after a successful CrearGrupoTask, and
 * when an activity started with request code 1 returns result 205.
 */
package app.standings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import adapter.GroupAdapter;

import api.client.ResponseParser;
import api.model.ApiResponse;
import api.model.Group;

import api.ApiRequest;

import com.bellarel.manager.AppBellarel;
import com.bellarel.manager.EliminatoriaDetalleActivity;
import com.bellarel.manager.EliminatoriaNuevaActivity;
import com.bellarel.manager.GrupoDetalleActivity;
import com.bellarel.manager.R;
import com.bellarel.manager.componentes.FloatingActionButton;

import java.util.ArrayList;

import task.BaseTask;

public class CompeticionFragment extends Fragment {
	
	private View rootView;
	private LinearLayout contenidoLayout,cargandoLayout,sinDatosLayout;
	private ListView gruposList;
	private Activity activity;
	/**
	 * Both stay 0 when the matching argument is absent; torneoId goes with both requests and with
	 * the creation and group-detail screens.
	 */
	private int torneoId,organizadorId;
	boolean fabShown;
	// First visible list position seen on the last scroll, used to tell the scroll direction
    private int firstVisiblePosition;

	
	public CompeticionFragment() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity this fragment starts for a result uses request code 1, so result 205 from
		// knockout creation or group detail reloads the list with a fresh task.
		if(requestCode==1 && resultCode==205){
			new GruposLoadTask().start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		Bundle args = getArguments();
		// getArguments() must be non-null or this throws; a missing key leaves its id at 0.
		if (args.containsKey("torneo_id")) {
			torneoId = args.getInt("torneo_id");
		}
		if (args.containsKey("organizador_id")) {
			organizadorId = args.getInt("organizador_id");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_competicion, container, false);
		contenidoLayout = (LinearLayout) rootView.findViewById(R.id.contenido);
		cargandoLayout = (LinearLayout) rootView.findViewById(R.id.cargando);
		sinDatosLayout = (LinearLayout) rootView.findViewById(R.id.sin_datos);
		gruposList = (ListView) rootView.findViewById(R.id.grupos_torneo);
		gruposList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Items that are not a Group are ignored, as is a null Group.
				if (gruposList.getAdapter().getItem(position) instanceof Group)
				{
					Group grupo = (Group) gruposList.getAdapter().getItem(position);
					if (grupo!=null){
						if(grupo.getGroupType()==2){ //Eliminatoria
							// A knockout with a non-zero round count opens its detail screen
							// without expecting a result; with 0 rounds the creation screen opens
							// under request code 1, so its 205 result reloads the list.
							if(grupo.getNumRounds()!=0){
								Intent eliminatoriaIntent = new Intent(activity, EliminatoriaDetalleActivity.class);
								Bundle args = new Bundle();
								args.putInt("grupo_id", grupo.getId());
								args.putInt("tipo_competicion", grupo.getCompetitionType());
								args.putString("url", grupo.getUrlCrosses());
								args.putString("nombre_eliminatoria", grupo.getName());
								args.putBoolean("eliminatoria", true);
								eliminatoriaIntent.putExtras(args);
								startActivity(eliminatoriaIntent);
							} else { //Se debe crear la competiicon
								Intent nuevaEliminatoriaIntent = new Intent(activity, EliminatoriaNuevaActivity.class);
								Bundle args = new Bundle();
								args.putInt("torneo_id", torneoId);
								args.putInt("grupo_id", grupo.getId());
								args.putString("nombre_grupo", grupo.getName());
								nuevaEliminatoriaIntent.putExtras(args);
								startActivityForResult(nuevaEliminatoriaIntent, 1);
							}
						}
						else { //Un grupo normal
							// Any group type other than 2 opens group detail with its ascend and
							// descend counts and the tournament and organizer ids, under request
							// code 1.
							Intent grupoIntent = new Intent(activity, GrupoDetalleActivity.class);
							Bundle args = new Bundle();
							args.putInt("grupo_id", grupo.getId());
							args.putInt("tipo_grupo", grupo.getGroupType());
							args.putInt("tipo_competicion", grupo.getCompetitionType());
							args.putInt("ascienden", grupo.getAscend());
							args.putInt("descienden", grupo.getDescend());
							args.putString("grupo_nombre", grupo.getName());
							args.putInt("torneo_id", torneoId);
							args.putInt("organizador_id", organizadorId);
							grupoIntent.putExtras(args);
							startActivityForResult(grupoIntent, 1);
						}
					}
				}
			}
		});

		// The button is placed bottom-right in the view with id fragment_competicion, and it is
		// final so the click and scroll listeners below can reach it.
		final FloatingActionButton fab = new FloatingActionButton.Builder(activity,(FrameLayout) rootView.findViewById(R.id.fragment_competicion))
				.withDrawable(this.getResources().getDrawable(R.drawable.ic_add_grupo))
				.withButtonColor(this.getResources().getColor(R.color.amarilloSupernova))
				.withGravity(Gravity.BOTTOM | Gravity.RIGHT)
				.withMargins(0, 0, 8, 17)
				.create();
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		// A new dialog is built on each tap; both options cancel it after acting, and a
        		// touch outside also dismisses it.
        		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        		LayoutInflater inflater = activity.getLayoutInflater();
        		View dialogView = inflater.inflate(R.layout.popup_nuevo_grupo, null);
        		dialog.setView(dialogView);
        		dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
        		// dialogo para seleccionar el tipo de grupo
        		LinearLayout Liga = (LinearLayout) dialogView.findViewById(R.id.tipo_liga);
        		LinearLayout Eliminatoria = (LinearLayout) dialogView.findViewById(R.id.tipo_eliminatoria);
        		Liga.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
						// The type string "1" is sent as tipo_grupo, and the dialog closes right
						// after the task is started.
						new CrearGrupoTask().start("1");
        				dialog.cancel();
        			}
        		});
        		Eliminatoria.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
						// Only torneo_id is sent here, with no grupo_id as on the list path;
						// request code 1 lets a 205 result reload the list.
						Intent nuevaEliminatoriaIntent = new Intent(activity, EliminatoriaNuevaActivity.class);
        				Bundle args = new Bundle();
						args.putInt("torneo_id", torneoId);
        				nuevaEliminatoriaIntent.putExtras(args);
						startActivityForResult(nuevaEliminatoriaIntent, 1);
        				dialog.cancel();
        			}
        		});
				dialog.show();
        	}
        });

		gruposList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// The position comes from the list itself rather than from the firstVisibleItem
				// argument, and is compared with the last stored one.
				final int currentFirstVisibleItem = gruposList.getFirstVisiblePosition();
				if (view.getId() == gruposList.getId()) {
					// Example: going from position 3 to 5 hides the button with the slide-out
					// animation, 5 to 2 shows it with slide-in, and an unchanged position leaves
					// it as is. The visibility checks keep the animation from restarting on every
					// scroll callback.
					if (currentFirstVisibleItem > firstVisiblePosition) {
						fabShown = false;
						if (fab.getVisibility() == View.VISIBLE) {
							Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_bottom);
							fab.setAnimation(animation);
							fab.setVisibility(View.GONE);
						}
					} else if (currentFirstVisibleItem < firstVisiblePosition) {
						fabShown = true;
						if (fab.getVisibility() == View.GONE) {
							Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom);
							fab.setAnimation(animation);
							fab.setVisibility(View.VISIBLE);
						}
					}
					// Stored after every callback, unchanged ones included, so the next comparison
					// uses the latest position.
					firstVisiblePosition = currentFirstVisibleItem;

				}
			}
		});
		//Comprobar conectividad para saber si podemos acceder al servicio
		if(AppBellarel.getInstance().isConnected()){
			new GruposLoadTask().start();
		} else {
			// Offline, no load runs, so the layouts keep the visibility the layout file gives
			// them.
			Toast.makeText(activity, activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
		}
		return rootView;
	}
	//Para cargar los grupos del torneo
	private class GruposLoadTask extends BaseTask<String,Void, ArrayList<Group>> {

		//Declare the URL to call
		private final ApiRequest request = new ApiRequest("torneo/grupos");
		
		/**
		 * Any exception is printed and becomes null, which onPostExecute shows as the no-data
		 * layout.
		 */
		@Override
		protected ArrayList<Group> doInBackground(String... params) {
			try {
				request.putInt("torneo_id", torneoId);
				return ResponseParser.parseTournamentGroups(request.send(5));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// All three layouts are reset so that only the loading view shows, whatever the
			// previous state was.
			sinDatosLayout.setVisibility(View.GONE);
			contenidoLayout.setVisibility(View.GONE);
			cargandoLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<Group> grupos) {
			cargandoLayout.setVisibility(View.GONE);
			// A null result and an empty list both end in the no-data layout; only a non-empty
			// list shows content.
			if (grupos!=null && grupos.size()>0){
				contenidoLayout.setVisibility(View.VISIBLE);
				// A new adapter replaces the old one on each load, so the list holds only the
				// latest response.
				GroupAdapter grupoAdapter = new GroupAdapter(activity, grupos);
				gruposList.setAdapter(grupoAdapter);
			} else {
				sinDatosLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	//Para crear un grupo en el torneo
	private class CrearGrupoTask extends BaseTask<String,Void, ApiResponse> {

		//Declare the URL to call
		private final ApiRequest request = new ApiRequest("torneos/crear_grupo");
		
		@Override
		protected ApiResponse doInBackground(String... params) {
			// Expects the group type as the first argument; these parameters are set outside the
			// try, so an exception here is not caught by it.
			request.putString("tipo_grupo", params[0]);
			request.putInt("torneo_id", torneoId);
			try {
				// An exception from sending or parsing is printed and gives null, which
				// onPostExecute treats as a failure.
				return ResponseParser.parseValidResponse(request.send(5));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			sinDatosLayout.setVisibility(View.GONE);
			contenidoLayout.setVisibility(View.GONE);
			cargandoLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			cargandoLayout.setVisibility(View.GONE);
			// Success reloads the whole list, and the reload's own onPreExecute shows the loading
			// view again.
			if (result!=null && result.isSuccess()){
				new GruposLoadTask().start();
			} else if (gruposList.getCount() > 0) {
				// On failure the list shown before comes back.
				contenidoLayout.setVisibility(View.VISIBLE);
			} else {
				// A failure with an empty list shows the no-data layout, since there is no earlier
				// content to bring back.
				sinDatosLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
