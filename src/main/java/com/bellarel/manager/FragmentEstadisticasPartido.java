/*
 * Shows a per-player statistics table for one match, split into two team tabs, where the user can
 * mark attendance, edit each player's incidences and add players. StatsLoader fetches both lineups
 * for id_partido and fills the shared team lists, names, ids and email lists. populateTable then
 * rebuilds the table from whichever list the selected team button points to, and a row click opens
 * showStatsDialog, which writes edited incidences back into that same list. Players are added
 * either through showAddPlayerDialog and AddPlayerTask or through the contacts activity (request
 * 6), and both paths end with a fresh StatsLoader run. An optional avatar passes through the
 * permission check, camera or gallery, and the crop activity, and is held as Base64 in
 * avatarBase64 until the next add.
 */
package com.bellarel.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.bellarel.manager.componentes.FloatingActionButton;
import com.squareup.picasso.Picasso;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import adapter.IncidenciaPopupAdapter;
import adapter.IncidenciasInfoAdapter;

import api.model.ApiResponse;
import api.model.Incidence;
import api.model.Player;

import api.client.ResponseParser;

import api.ApiRequest;

import task.BaseTask;

import util.AppFlags;
import util.StringUtils;

/**
 * Acts as the click listener only for the two team buttons; onCreateView registers it on both.
 */
public class FragmentEstadisticasPartido extends Fragment implements View.OnClickListener{
	
	/**
	 * Set in onCreateView from getActivity(). Every dialog, view and resource lookup here goes
	 * through it, so no other method may run before onCreateView.
	 */
	private Activity activity;
	private View rootView;
	/**
	 * The selected state of these buttons is the only record of which team is on screen. The stats
	 * dialog, the add task and the contacts flow all read it to choose a list or id.
	 */
	private Button bt_equipo1, bt_equipo2;

	/**
	 * Live player lists for each team. They start empty in onCreateView, are replaced on each
	 * load, and are changed in place by the attendance checkboxes and the stats dialog.
	 */
	private ArrayList<Player> jugadoresEquipo1, jugadoresEquipo2;
	/**
	 * Rebuilt from new Player(player) on every successful load, so they keep the values as loaded
	 * while the live lists get edited. They stay null until the first load finishes.
	 */
	private ArrayList<Player> jugadoresEquipo1Alineacion, jugadoresEquipo2Alineacion;

	private IncidenciasInfoAdapter incidenciasAdapter;
	/**
	 * Temporary image file for the avatar. showAvatarOptions picks it, capturePhoto replaces it,
	 * the gallery result writes into it, and the crop step reads its path.
	 */
	private File avatar ;
	
	private LinearLayout loading, content, empty, pro_estadisticas;
    private ScrollView scroll_estadisticas;
	private TableLayout tabla;

	//datos de alineación del partido
	private int id_partido;
	private String equipo1, equipo2;
	private int equipo_torneo_id1, equipo_torneo_id2;
    /**
     * Emails of each team's loaded players, passed to the contacts activity with the matching team
     * id.
     */
    private ArrayList<String> correos_equipo1, correos_equipo2;

    /**
     * Read from the fragment arguments; a value of 2 makes the add-player button visible.
     */
    private int tipo_competicion;
    private ListView jugadoresListView;
    private ImageView im_avatar;
    /**
     * FileProvider uri handed to the camera as EXTRA_OUTPUT so the photo is written into avatar.
     */
    private Uri uri;
    /**
     * Base64 JPEG of the last cropped avatar. The next AddPlayerTask sends it, and onPlayerAdded
     * clears it.
     */
    private String avatarBase64;
    
    /**
     * Returns true only when Play services report SUCCESS. A resolvable error shows the library's
     * error dialog, and any other error logs and finishes the host activity. Both failures return
     * false, so the caller stops without asking for any permission.
     */
    private boolean isPlayServicesAvailable() {
		//comprobamos si se tiene las servicios de google play instalados
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    int code = apiAvailability.isGooglePlayServicesAvailable(this.activity);
	    if(code != ConnectionResult.SUCCESS){
	    	if(apiAvailability.isUserResolvableError(code)){
	    		apiAvailability.getErrorDialog(activity, code, 1972).show();
	    	} else {
	    		AppFlags.log("This device is not supported.");
	    		activity.finish();
	    	}
	    	return false;
	    }
	    return true;
	}
    
    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytesRead of each chunk
     * so the last partial buffer is not padded. Neither stream is closed here; the caller does
     * that.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0 ,bytesRead);
        }
    }

    /**
     * The chosen image comes back in onActivityResult with request code 3, where it is copied into
     * avatar.
     */
    private void openGalleryPicker() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, 3);
	}

    /**
     * Picks where the temporary file lives before offering camera or gallery. External storage is
     * used when it is mounted, otherwise the app's private files directory. The gallery path
     * writes into this file, while the camera path replaces it with its own file.
     */
    private void showAvatarOptions() {
		// opciones para mostrar la visualización del cuadro de dialogo
        String options[] = AppBellarel.getInstance().getResources().getStringArray(R.array.opciones_avatar);
        ArrayAdapter<String> options_adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, options);
        String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
            avatar = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
        }
        else {
            avatar = new File(activity.getFilesDir(), "temp_photo.jpg");
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(getString(R.string.seleccionaimagen));
        dialog.setAdapter(options_adapter, new DialogInterface.OnClickListener() {
        	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 of the option array starts the camera; any other index opens the
				// gallery.
				if(which == 0) {
					capturePhoto();
				} else {
					openGalleryPicker();
				}
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Entry point for choosing an avatar. If Play services are present and storage write
	 * permission is already granted, the options dialog opens at once. Otherwise it asks for the
	 * permission, and the options only appear later from onRequestPermissionsResult.
	 */
	private void requestStoragePermission() {
		if(isPlayServicesAvailable()) {
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// por si el usuario rechazó el permiso
				if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					final Dialog dialog = new Dialog(activity);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.popup_pregunta);
					dialog.setCancelable(true);
					
					TextView txt_titulo = (TextView)dialog.findViewById(R.id.titulo_popup);
					txt_titulo.setText(getString(R.string.atencion));
					TextView txt_pregunta = (TextView)dialog.findViewById(R.id.texto_pregunta);
					txt_pregunta.setText(R.string.msg_permiso_almacenamiento);

					FrameLayout bt_cancelar = (FrameLayout) dialog.findViewById(R.id.bt_cancelar);
					final TextView txt_bt_cancelar = (TextView) dialog.findViewById(R.id.txt_bt_cancelar);
					bt_cancelar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					txt_bt_cancelar.setTextColor(getResources().getColor(R.color.grisSilverChalice));

					FrameLayout bt_aceptar = (FrameLayout) dialog.findViewById(R.id.bt_aceptar);
					bt_aceptar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							//aquí se pide solo el permiso de escritura avisando previamente al usuario
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
						}
					});

					dialog.show();
				} else { // caso de la primera vez
					//se pide solo el permiso de escritura
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			} else {
				// opciones de mostrar el avatar
				showAvatarOptions();
			}
		}
	}

    /**
     * Opens the incidence editor for the player at position in the selected team's list. Save
     * replaces that player's incidences with the adapter's edited items and redraws the table from
     * the same team list. Cancel only closes the dialog.
     */
    private void showStatsDialog(final int position, int jugadorId, String nombre, String avatar) {
        // Cuadro de dialogo de incidencias del jugador
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View vista = inflater.inflate(R.layout.popup_estadisticas, null);
        dialog.setView(vista);
        dialog.setCancelable(true);

        ListView lista_jugadores = (ListView) vista.findViewById(R.id.listado_estadisticas);

        TextView nombreJugador = (TextView) vista.findViewById(R.id.nombre_jugador);
        ImageView avatarJugador = (ImageView) vista.findViewById(R.id.avatar);

        final IncidenciaPopupAdapter popupadapter;

        // The position is looked up in whichever team button is selected. It matches the row only
        // while the table shows that same team. The popup edits copies, so cancel discards them.
        ArrayList<Incidence> copias = new ArrayList<>();
        for (Incidence inc : (bt_equipo1.isSelected() ? jugadoresEquipo1 : jugadoresEquipo2).get(position).getIncidences())
            copias.add(new Incidence(inc));
        popupadapter = new IncidenciaPopupAdapter(activity, copias);
        lista_jugadores.setAdapter(popupadapter);

        FrameLayout guardar = (FrameLayout) vista.findViewById(R.id.guardar);
        FrameLayout cancelar = (FrameLayout) vista.findViewById(R.id.cancelar);

        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Uses the same selection test as the copy step above, so the edits go back to the
				// list they were copied from.
				if(bt_equipo1.isSelected()){
					jugadoresEquipo1.get(position).setIncidences(popupadapter.getItems());
					populateTable(jugadoresEquipo1);
				} else {
					jugadoresEquipo2.get(position).setIncidences(popupadapter.getItems());
					populateTable(jugadoresEquipo2);
				}
                // The table is already redrawn at this point, so closing the dialog only removes
                // the popup.
                dialog.cancel();
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // An empty name or avatar leaves the layout's default text or image unchanged.
        if (StringUtils.isNotEmpty(nombre)) {
            nombreJugador.setText(nombre);
        }

        if (StringUtils.isNotEmpty(avatar)) {
            Picasso.get().load(avatar).into(avatarJugador);
        }

		dialog.show();
	}
    
    /**
     * Lists descriptions for the incidence columns. The first player's incidences are the source,
     * which matches the header, since populateTable builds the header from that same player and
     * only calls this for a non-empty list.
     */
    private void showIncidenciasDialog(final ArrayList<Player> players){
    	// cuadro de diálogo para mostrar la información de las incidencias
    	final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		LayoutInflater inflater = activity.getLayoutInflater();
		View vista = inflater.inflate(R.layout.popup_informacion_incidencias, null);
		dialog.setView(vista);
		dialog.setCancelable(true);			
		
		jugadoresListView = (ListView) vista.findViewById(R.id.listado_incidencias);
		// Stored in fields, so each new info popup replaces the previous adapter and list.
		incidenciasAdapter = new IncidenciasInfoAdapter(activity, players.get(0).getIncidences());
		jugadoresListView.setAdapter(incidenciasAdapter);
				
		FrameLayout cerrar = (FrameLayout) vista.findViewById(R.id.cerrar_info_incidencias);
		cerrar.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard on the host window before the dialog goes away.
				activity.getWindow().setSoftInputMode(
					    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
				dialog.dismiss();		
			}
		});		
		dialog.show();
    }

    /**
     * Manual add form. A non-empty first name is the only requirement. First name and first
     * surname are passed to AddPlayerTask in that order, and any cropped avatar goes along through
     * avatarBase64.
     */
    private void showAddPlayerDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View vista = inflater.inflate(R.layout.popup_nuevo_jugador, null);
        dialog.setView(vista);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setCancelable(true);

        FrameLayout proAvatarLayout = (FrameLayout) vista.findViewById(R.id.pro_avatar);
        // When isFl() is true, a notice overlay on the avatar area is shown, and tapping the
        // avatar opens the pro popup instead of the picker.
        if(AppBellarel.getInstance().isFl()){
            proAvatarLayout.setVisibility(View.VISIBLE);
        } else {
            proAvatarLayout.setVisibility(View.GONE);
        }

        final EditText nombre = (EditText) vista.findViewById(R.id.nombre);
        final EditText appellido_1 = (EditText) vista.findViewById(R.id.apellido_1);
        final EditText email = (EditText) vista.findViewById(R.id.email);
        // Kept in a field so the crop result in onActivityResult can show the new image in this
        // dialog.
        im_avatar = (ImageView) vista.findViewById(R.id.avatar_jugador);
        LinearLayout bt_avatar = (LinearLayout) vista.findViewById(R.id.bt_avatar);
        bt_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppBellarel.getInstance().isFl()) {
                    StringUtils.showProPopup(activity);
                } else {
                    requestStoragePermission();
                }
            }
        });

        FrameLayout cancelar = (FrameLayout) vista.findViewById(R.id.bt_cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        FrameLayout entrar = (FrameLayout) vista.findViewById(R.id.bt_entrar);
        entrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name keeps the dialog open and sends nothing. An empty surname is still
                // sent as an empty string.
                if (StringUtils.isNotEmpty(nombre.getText().toString())) {
                    new AddPlayerTask().start(new String[]{nombre.getText().toString(), appellido_1.getText().toString()});
                    dialog.cancel();
                }
            }
        });
        dialog.show();
    }

    /**
     * Sends the avatar file's path to the crop activity with equal aspect values, giving a square
     * crop. The result comes back as request code 5.
     */
    private void startCropImage() {
    	// creamos el intent para modificar el tamaño y formato del avatar del jugador
    	Intent intent = new Intent(activity, CropImage.class);
    	intent.putExtra("image-path", avatar.getPath());
    	intent.putExtra("scale", true);
    	intent.putExtra("aspectX", 2);
    	intent.putExtra("aspectY", 2);
    	startActivityForResult(intent, 5);
    }

	/**
	 * Writes the photo to a new file in external storage whose name includes the current time in
	 * milliseconds, so each capture gets its own name. avatar is pointed at that file so the crop
	 * step later reads it.
	 */
	private void capturePhoto() {
    	// capturamos la foto del avatar del jugador
        final String dir = Environment.getExternalStorageDirectory() + "/";
        String newfile = "tmp_avatar_"+ String.valueOf(System.currentTimeMillis()) +".jpg";
        avatar = new File(dir, newfile);
        // The authority is the package name plus ".fileprovider"; it must match the provider
        // declared for the app, or this call throws.
        uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", avatar);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // With no camera app, ActivityNotFoundException is printed and nothing else happens.
        try {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 4);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Loads both lineups and their statistics, then shows them. A new instance is created for each
	 * run, so each run builds its request from scratch.
	 */
	private class StatsLoader extends BaseTask {

        /**
         * Built once per task, and the parameters below are added to it before the single send.
         */
        private final ApiRequest request = new ApiRequest("torneo/estadisticas/partido");

        protected ArrayList<?> loadStatsInBackground(String... params) {

            ArrayList<?> jugadores_alineacion = null;
            try {
                request.putInt("juego_id", id_partido);
                request.putBoolean("arbitro", true);

                // Team ids are added only when both are present. The first load from onCreateView
                // passes "0" and "0", because the int fields start at zero.
                if(params!=null && params.length>=2) {
                    String string_equipo_torneo_id1 = params[0];
                    String string_equipo_torneo_id2 = params[1];
                    if(string_equipo_torneo_id1!=null && string_equipo_torneo_id2!=null) {
                        request.putString("equipo1_id", string_equipo_torneo_id1);
                        request.putString("equipo2_id", string_equipo_torneo_id2);
                    }
                }
                // Any failure while sending or parsing is printed and leaves the result null,
                // which onStatsLoaded shows as the empty state.
                jugadores_alineacion = ResponseParser.parseMatchStatistics(request.send(5));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return jugadores_alineacion;
        }

        /**
         * Unpacks the parsed list by position: 0 and 1 are the team names, 2 and 3 the player
         * lists, 4 and 5 the team tournament ids. It then refreshes the shared state and draws the
         * selected team.
         */
        protected void onStatsLoaded(final ArrayList<?> jugadores_alineacion) {
            if(jugadores_alineacion !=null) {
                equipo1=(String) jugadores_alineacion.get(0);
                bt_equipo1.setText(equipo1);
                equipo2=(String) jugadores_alineacion.get(1);
                bt_equipo2.setText(equipo2);
                jugadoresEquipo1 = (ArrayList<Player>) jugadores_alineacion.get(2);
                jugadoresEquipo2 = (ArrayList<Player>) jugadores_alineacion.get(3);
                jugadoresEquipo1Alineacion = new ArrayList<Player>();
                jugadoresEquipo2Alineacion = new ArrayList<Player>();
                // Goes through toString so either a number or a string works, for example "12" or
                // 12 both become 12. Anything that is not an integer throws NumberFormatException
                // here.
                equipo_torneo_id1 = Integer.parseInt(jugadores_alineacion.get(4).toString());
                equipo_torneo_id2 = Integer.parseInt(jugadores_alineacion.get(5).toString());
                correos_equipo1 = new ArrayList<String>();
                correos_equipo2 = new ArrayList<String>();
                // Each pass copies a player into the lineup list and records its email, so both
                // lists follow the order of the live list.
                for(Player player : jugadoresEquipo1) {
                    jugadoresEquipo1Alineacion.add(new Player(player));
                    correos_equipo1.add(player.getEmail());
                }
                for(Player player : jugadoresEquipo2) {
                    jugadoresEquipo2Alineacion.add(new Player(player));
                    correos_equipo2.add(player.getEmail());
                }
                // The table is drawn for whichever team is selected when the result arrives, not
                // when the load started.
                if(bt_equipo1.isSelected()) {
                    populateTable(jugadoresEquipo1);
                } else {
                    populateTable(jugadoresEquipo2);
                }
                loading.setVisibility(View.GONE);
                tabla.setVisibility(View.VISIBLE);
            } else {
                empty.setVisibility(View.VISIBLE);
                scroll_estadisticas.setVisibility(View.GONE);
            }
        }

        /**
         * Hides the table and shows the loading view before the background work starts.
         */
        @Override
        protected void onPreExecute() {
            tabla.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        }

        /**
         * Passes the String array given to start on to loadStatsInBackground.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadStatsInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            onStatsLoaded((ArrayList<?>) object);
        }
    }

    /**
     * Creates one player on the selected team and then reloads the statistics through StatsLoader.
     */
    private class AddPlayerTask extends BaseTask {

        private final ApiRequest request = new ApiRequest("torneos/add_jugador_equipo");

        /**
         * params[0] is the first name and params[1] the first surname, as passed by
         * showAddPlayerDialog.
         */
        protected ApiResponse addPlayerInBackground(String... params) {
            request.putString("nombre", params[0]);
            request.putString("apellido_1", params[1]);

            // The avatar is attached only if a crop has produced one since the last add.
            if (StringUtils.isNotEmpty(avatarBase64)) {
                request.putString("avatar", avatarBase64);
            }

            try {
                // Network or parse failures are printed and give null, which onPlayerAdded treats
                // like any other response.
                return ResponseParser.parseValidResponse(request.send(5));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPlayerAdded(ApiResponse response) {
            // The stats are reloaded after every add, including when the response is null. The
            // table and loading views hidden in onPreExecute are then restored by the loader.
            // The avatar was sent with this player; the next one starts without it.
            avatarBase64 = null;
            new StatsLoader().start(new String[]{equipo_torneo_id1 +"", equipo_torneo_id2+""});
        }

        /**
         * Runs before the background work and sets the team id from the button selection at that
         * moment. If neither button is selected, no team id is sent.
         */
        @Override
        protected void onPreExecute() {
            tabla.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);

            if(bt_equipo1.isSelected()) {
                request.putInt("equipo_torneo_id", equipo_torneo_id1);
            } else if(bt_equipo2.isSelected()) {
                request.putInt("equipo_torneo_id", equipo_torneo_id2);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return addPlayerInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            onPlayerAdded((ApiResponse) object);
        }

    }
    
    /**
     * Returns a new list holding the same Player objects, so changing the list does not touch the
     * table's list, but changing a player does.
     */
    protected ArrayList<Player> getEquipo1Players(){
    	
    	return new ArrayList<>(jugadoresEquipo1);
    }
    
    protected ArrayList<Player> getEquipo2Players(){
    	
    	return new ArrayList<>(jugadoresEquipo2);
    }
    
    /**
     * Returns the lineup field itself rather than a copy, and it is null before the first load
     * finishes.
     */
    protected ArrayList<Player> getEquipo1PlayersCopy(){    	
    	return jugadoresEquipo1Alineacion;
    }
    
    protected ArrayList<Player> getEquipo2PlayersCopy(){
    	return jugadoresEquipo2Alineacion;
    }
    
	/**
	 * Rebuilds the whole table for one team. A header row holds the attendance column, the player
	 * column and one column per incidence of the first player. Each following row holds a
	 * checkbox, the player label and that player's incidence values. Clicking the header opens the
	 * incidence info; clicking a player row opens the stats editor at that row's index.
	 */
	public void populateTable(final ArrayList<Player> players) {		

		// Clears the old rows first, so switching teams or saving edits never leaves rows from the
		// previous draw.
		tabla.removeAllViews();
		tabla.setColumnStretchable(1, true);
		tabla.setStretchAllColumns(true);
		
		Resources r = activity.getResources();
		float scale = r.getDisplayMetrics().density; //obtenemos la densidad de la pantalla

		// A null or empty list shows the empty message and builds nothing, so players.get(0) below
		// is only reached when a player exists.
		if(players == null || players.size() == 0) {
			scroll_estadisticas.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			scroll_estadisticas.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);		
			
			TableRow tableRow = new TableRow(activity);
			tableRow.setBackgroundResource(R.drawable.celda_tabla);
			// Padding is in pixels scaled by density; at a density of 2.0 this is 12 px on three
			// sides and 24 px at the bottom.
			int espaciado = (int) (6 * scale);
			tableRow.setPadding(espaciado, espaciado, espaciado, espaciado * 2);
			tableRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showIncidenciasDialog(players);
				}
			});

			TextView titulo = new TextView(activity);
			titulo.setText(activity.getString(R.string.asiste));
			titulo.setTypeface(null, Typeface.BOLD);
			titulo.setTextColor(activity.getResources().getColor(R.color.gris_claro));
			titulo.setGravity(Gravity.LEFT);
			titulo.setSingleLine(true);
			tableRow.addView(titulo);
						
			titulo = new TextView(activity);
			titulo.setText(activity.getString(R.string.jugadores));
			titulo.setTypeface(null, Typeface.BOLD);
			titulo.setTextColor(activity.getResources().getColor(R.color.gris_claro));			
			titulo.setGravity(Gravity.CENTER);
			titulo.setSingleLine(true);
			tableRow.addView(titulo);
			
			// Header cells come from the first player only. Rows add one cell per incidence of
			// their own player, so the columns line up only while every player has the same
			// incidences in the same order.
			for(Incidence inc : players.get(0).getIncidences()){
				titulo = new TextView(activity);
				titulo.setText(inc.getName());
				titulo.setTypeface(null, Typeface.BOLD);
				titulo.setTextColor(activity.getResources().getColor(R.color.gris_claro));			
				titulo.setGravity(Gravity.CENTER);
				titulo.setSingleLine(true);
				tableRow.addView(titulo);
			}

			tabla.addView(tableRow);
			
			// The loop index i is stored as a tag on each checkbox and row. Listeners read it back
			// to reach the same player in players, which is the same list the caller passed in.
			for(int i = 0; i < players.size(); i++){
				final Player player = players.get(i);
				tableRow = new TableRow(activity);
				tableRow.setBackgroundResource(R.drawable.celda_tabla);
				tableRow.setGravity(Gravity.CENTER_VERTICAL);

				//checkbox de la columna ASISTE
				CheckBox check = new CheckBox(activity);
				check.setGravity(Gravity.CENTER);
				check.setTag(i);
				// A sanctioned player gets a locked checkbox with its own icon and a 4 dp margin,
				// for example 8 px at a density of 2.0. Their state cannot be changed here.
				if (player.getSanctioned() == 1) {
					check.setButtonDrawable(R.drawable.ic_sancionado);
					check.setEnabled(false);
					TableRow.LayoutParams checkBoxLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					int margen = (int) (4 * scale);
					checkBoxLayoutParams.leftMargin = margen;
					checkBoxLayoutParams.rightMargin = margen;
					checkBoxLayoutParams.topMargin = margen;
					checkBoxLayoutParams.bottomMargin = margen;
					check.setLayoutParams(checkBoxLayoutParams);
				} else {
					// The box is ticked when the player's state is 1. Toggling it writes 1 or 0
					// straight into the player object, which lives in the live team list.
					check.setChecked(players.get(i).getState() == 1);
					// When isFl() is true, the box shows the state but cannot be toggled.
					if (!AppBellarel.getInstance().isFl()) {
						check.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (((CheckBox) v).isChecked()) {
									players.get((Integer) v.getTag()).setState(1);
								} else {
									players.get((Integer) v.getTag()).setState(0);
								}
							}
						});
					} else {
						check.setClickable(false);
					}
				}
				tableRow.addView(check);

				//celdas de la columna JUGADOR
				TextView cell = new TextView(activity);
				// With a dorsal of "7" and a name of "X", the label reads "7. X"; without a
				// dorsal, only the name is shown.
				if(StringUtils.isNotEmpty(player.getDorsal())){
					cell.setText(player.getDorsal()+". "+player.getName());
				} else {
					cell.setText(player.getName());
				}
				// The label is cut at about 8 ems and ends with an ellipsis, so long names keep
				// the incidence columns visible.
				cell.setMaxEms(8);
				cell.setSingleLine(true);
				cell.setEllipsize(TextUtils.TruncateAt.END);
				cell.setHorizontallyScrolling(true);
				cell.setTextColor(Color.parseColor("#535353"));
				cell.setGravity(Gravity.LEFT);
				tableRow.addView(cell);

				//celdas de información sobre las distintas observaciones para cada jugador.
				for(Incidence inc: player.getIncidences()){
					cell = new TextView(activity);
					cell.setText(inc.getValue());
					cell.setSingleLine(true);
					// An empty value is shown as "-" in a lighter gray so empty cells stand apart
					// from values.
					if(StringUtils.isNotEmpty(inc.getValue())){
						cell.setTextColor(Color.parseColor("#535353"));
					} else {
						cell.setText("-");
						cell.setTextColor(Color.parseColor("#d2d2d2"));
					}
					cell.setGravity(Gravity.CENTER);
					tableRow.addView(cell);
				}

				tabla.addView(tableRow);
				// The tag is set after the row is added, but before any click can happen, so the
				// listener always finds it.
				tableRow.setTag(i); // etiqueta del jugador que se situa en un lugar de la lista.
				tableRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sanctioned players get a toast. When isFl() is false, only a player
						// whose state is 1 opens the editor. When isFl() is true, the pro popup is
						// shown instead.
						if (player.getSanctioned() == 1) { // jugador sancionado
							Toast.makeText(activity, activity.getResources().getString(R.string.jugador_sancionado), Toast.LENGTH_LONG).show();
						} else if (!AppBellarel.getInstance().isFl()) { // jugador que puede ser modificado.
							if(players.get((Integer)v.getTag()).getState() == 1) {
                                // The dialog title uses the same dorsal-plus-name format as the
                                // row label.
                                Player jugador = players.get((Integer) v.getTag());
                                String nombre;
                                if(StringUtils.isNotEmpty(jugador.getDorsal())){
                                    nombre = jugador.getDorsal()+". "+jugador.getName();
                                } else {
                                    nombre = jugador.getName();
                                }
								showStatsDialog((Integer) v.getTag(), jugador.getId(), nombre, jugador.getAvatar());
							}
						} else { // pro
							StringUtils.showProPopup(activity);
						}
					}
				});
			}
		}
	}
    
    /**
     * Stores the given team ids, so later reloads and adds use them, and then starts a fresh load
     * with them.
     */
    public void reloadStats(int equipotorneo1, int equipotorneo2) {
        equipo_torneo_id1 = equipotorneo1;
        equipo_torneo_id2 = equipotorneo2;
        new StatsLoader().start(new String[]{equipotorneo1+"", equipotorneo2+""});
    }

	/**
	 * Handles the avatar chain and the return from the contacts screen. Request 3 copies the
	 * gallery image into avatar and starts the crop. Request 4 starts the crop on the captured
	 * file. Request 5 turns the cropped file into avatarBase64 and shows it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// resultCode is not checked here. A cancelled pick gives no data, the copy throws, the
		// error is ignored, and no crop starts.
		if (requestCode == 3) {
			try {
                //copia al archivo avatar temporal
                InputStream in = activity.getContentResolver().openInputStream(imageReturnedIntent.getData());
                FileOutputStream out = new FileOutputStream(avatar);
                copyStream(in, out);
                out.close();
                in.close();
                startCropImage();
			} catch (Exception e) {
				// se ignora el error
			}
		}

		// The camera has already written into avatar through EXTRA_OUTPUT, so only the crop is
		// started.
		if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
			startCropImage();
		}

		// The "image-path" extra only decides whether to continue; the bitmap itself is read from
		// the avatar file's own path.
		if (requestCode == 5) {
			if (imageReturnedIntent != null) {
				final String path = imageReturnedIntent.getStringExtra("image-path");
				if (path == null) {
					return;
				}
				try {
					final Bitmap imageBitmap = BitmapFactory.decodeFile(avatar.getPath());
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// Stored as a JPEG at quality 100. Base64.DEFAULT output includes line breaks,
					// and that text is sent as is by AddPlayerTask.
					imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
					byte[] byteArray = byteArrayOutputStream .toByteArray();
					avatarBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
					im_avatar.setImageBitmap(imageBitmap);
				} catch (Exception e) {
					// se ignora el error
				}
			}
		}

        // Request 6 with RESULT_FIRST_USER comes back from the contacts activity. The reload keeps the
        // team ids shown, so a side changed in the match tab stays.
        if (requestCode == 6 && resultCode == Activity.RESULT_FIRST_USER) { // vuelta de la selección de jugadores desde contactos
        	new StatsLoader().start(new String[]{equipo_torneo_id1 + "", equipo_torneo_id2 + ""});
        }
	}

	/**
	 * Marks exactly one team button as selected and redraws the table from that team's live list,
	 * so edits made on either team stay in memory across switches.
	 */
	@Override
	public void onClick(View v) {
		if(v==bt_equipo1){
    		bt_equipo1.setSelected(true);
    		bt_equipo2.setSelected(false);
			populateTable(jugadoresEquipo1);
		}
		if(v==bt_equipo2){
			bt_equipo1.setSelected(false);
    		bt_equipo2.setSelected(true);
            populateTable(jugadoresEquipo2);
		}
	}

    /**
     * Reads the match id and competition type from the arguments; a missing key leaves the field
     * at zero. getArguments() is expected to be non-null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args.containsKey("partido_id")) {
            id_partido = args.getInt("partido_id");
        }
        if (args.containsKey("tipo_competicion")) {
            tipo_competicion = args.getInt("tipo_competicion");
        }
    }

    /**
     * Finds the views, sets up the team buttons and the add-player button, and starts the first
     * load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_estadisticas_partido, container, false);
        activity = getActivity();

        loading = (LinearLayout) rootView.findViewById(R.id.cargando);
        content =  (LinearLayout) rootView.findViewById(R.id.contenido);
        empty = (LinearLayout) rootView.findViewById(R.id.sin_estadisticas);
        scroll_estadisticas = (ScrollView) rootView.findViewById(R.id.scrollview);
        tabla = (TableLayout) rootView.findViewById(R.id.tabla);
        pro_estadisticas = (LinearLayout) rootView.findViewById(R.id.pro_estadisticas);

        // When isFl() is true, the pro notice block is shown over the statistics.
        if(AppBellarel.getInstance().isFl()) {
            pro_estadisticas.setVisibility(View.VISIBLE);
        } else {
            pro_estadisticas.setVisibility(View.GONE);
        }

        bt_equipo1 = (Button) rootView.findViewById(R.id.bt_estadisticas_equipo1);
        bt_equipo1.setOnClickListener(this);
        bt_equipo2 = (Button) rootView.findViewById(R.id.bt_estadisticas_equipo2);
        bt_equipo2.setOnClickListener(this);

        // Empty lists let a team button tap before the load finishes show the empty state instead
        // of failing on null.
        jugadoresEquipo1 = new ArrayList<>();
        jugadoresEquipo2 = new ArrayList<>();

        // A floating button in the bottom-right corner that opens a choice between the manual form
        // and the contacts screen.
        View add_jugador = new FloatingActionButton.Builder(activity,
                (FrameLayout) rootView.findViewById(R.id.fragment_estadisticas))
                .withDrawable(getResources().getDrawable(R.drawable.ic_add_jugador))
                .withButtonColor(this.getResources().getColor(R.color.amarilloSupernova))
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 8, 17)
                .create();
        add_jugador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // opciones para dar de alta nuevos jugadores
                final AlertDialog dialog = new AlertDialog.Builder(FragmentEstadisticasPartido.this.activity).create();
                LayoutInflater inflater = FragmentEstadisticasPartido.this.activity.getLayoutInflater();
                View vista = inflater.inflate(R.layout.popup_crear_jugador, null);
                dialog.setView(vista);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);

                LinearLayout tipo_manual = (LinearLayout) vista.findViewById(R.id.tipo_manual);
                LinearLayout tipo_automatico = (LinearLayout) vista.findViewById(R.id.tipo_automatico);

                tipo_manual.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddPlayerDialog();
                        dialog.cancel();
                    }
                });

                tipo_automatico.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FragmentEstadisticasPartido.this.activity, JugadoresContactosActivity.class);
                        Bundle bundle = new Bundle();
                        // The team id and email list go to the contacts screen for the team
                        // currently selected. If the load has not finished, the email list is
                        // still null.
                        if(bt_equipo1.isSelected()){
                            bundle.putInt("equipo_torneo_id", equipo_torneo_id1);
                            bundle.putStringArrayList("correos", correos_equipo1);
                        } else {
                            bundle.putInt("equipo_torneo_id", equipo_torneo_id2);
                            bundle.putStringArrayList("correos", correos_equipo2);
                        }
                        bundle.putInt("tipo_competicion", tipo_competicion);
                        intent.putExtras(bundle);
                        // The contacts screen reports back with request code 6, which reloads the
                        // statistics.
                        startActivityForResult(intent,6);
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

        // The add button is only available when tipo_competicion is 2.
        if(tipo_competicion == 2){
            add_jugador.setVisibility(View.VISIBLE);
        } else {
            add_jugador.setVisibility(View.GONE);
        }

        // The team ids are still zero on this first call, so the server is asked for the match
        // with both ids sent as "0".
        new StatsLoader().start(new String[]{"" + equipo_torneo_id1, "" + equipo_torneo_id2});
        // Selects team 1 before returning. The loader checks the selection only when it delivers
        // results, so those results draw team 1 unless the user has switched.
        bt_equipo1.setSelected(true);
        return rootView;
    }

	/**
	 * Only request code 1, the storage permission, is handled. A grant opens the avatar options,
	 * and a refusal does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {		
				showAvatarOptions();
			}
		}
	}

}
