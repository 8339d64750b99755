/*
 * Lets the user fill one side of a match. It lists the teams that can be placed in the match, and
 * it can create a new team or participant, pick one from an importable list, or clear the side.
 * Each choice goes to the server, and the screen closes with result 1 after the reply. onCreate
 * reads the match id, the side (equipo_seleccionado) and the competition type from the intent
 * extras, and every request reuses those fields. Network work runs in inner BaseTask subclasses:
 * onPreExecute shows a loading state, and onPostExecute fills the list or closes the screen. The
 * avatar path chains the permission check, the chooser, the camera or gallery, the cropper and
 * onActivityResult, which leaves a Base64 JPEG in avatar_jugador_b64 for the create tasks to send.
 */
package com.bellarel.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import api.client.ResponseParser;
import api.model.ApiResponse;
import api.model.Team;
import adapter.EquipoAdapter;
import util.AppFlags;
import util.DialogUtils;
import util.StringUtils;
import api.ApiRequest;
import task.BaseTask;

public class ElegirEquipoEnfrentamientoActivity extends AppCompatActivity {
	

	private EquipoAdapter adaptador_equipos;
	private ListView lista_equipos;
	/**
	 * Teams behind the import spinner, in the same order as its entries, so a spinner position
	 * indexes this list directly. It is null when the import list came back empty, and again once
	 * a choice has been sent.
	 */
	private ArrayList<Team> lista_equipos_importables;
	private TextView titulo_agregar;
	private TextView text_nuevo;
	private TextView text_importar;
	private TextView text_lista;
	private TextView titulo_borrar;
	private TextView text_eliminar;
	private Activity activity;
	private LinearLayout bt_nuevo_equipo;
	private LinearLayout bt_importar_equipo;
	private LinearLayout bt_sin_equipo;

	/**
	 * Temporary image shared by the whole avatar flow. showAvatarDialog or captureAvatarPhoto sets
	 * it; the gallery copy writes it, the cropper gets its path, and the crop result decodes it.
	 */
	private File file_temp_avatar;
	/**
	 * Set only by captureAvatarPhoto, as the FileProvider URI the camera writes to.
	 */
	private Uri uri_temp_avatar;
	/**
	 * Bound to the image view of the most recently opened create dialog, so the crop result shows
	 * there.
	 */
	private ImageView avatar_jugador;
	/**
	 * Read by CreatePlayerTask and CreateTeamTask and sent only when not empty.
	 */
	private String avatar_jugador_b64;
	/**
	 * Taken from the extras and stays 0 if the key is missing; every request sends it.
	 */
	private int enfrentamiento_id;
	/**
	 * Side of the match being filled. EditTeamsTask maps 1 and 2 to separate fields, and the
	 * create tasks send it only when it is not 0.
	 */
	private int equipo_seleccionado;
	private int torneo_id;
	/**
	 * A value of 1 switches the screen to participant wording and makes the new-entry button open
	 * the participant dialog instead of the team dialog.
	 */
	private int tipo_competicion;
	
	// Popup importar equipo
	private Spinner equipos;
	/**
	 * Rebound each time showImportTeamDialog runs. LoadImportableTeamsTask switches these views
	 * between the loading state and the chooser.
	 */
	private LinearLayout cargando;
	private TextView titulo_spinner;
	private FrameLayout bt_cancelar;
	private FrameLayout bt_aceptar;
	
	
	/**
	 * Fetches the teams that can be placed into this match and fills lista_equipos. onCreate
	 * starts it once.
	 */
	private class LoadAvailableTeamsTask extends BaseTask {
		
		private final ApiRequest request;
		Dialog progress_dialog;
		
		public LoadAvailableTeamsTask() {
			this.request = new ApiRequest("torneos/equipos_disponibles_enfrentamiento");
		}
        
        /**
         * Any exception yields null, which showTeams handles the same way as an empty list.
         */
        protected ArrayList<Team> fetchTeams(String... params) {
            
            try {
            	
            	this.request.putInt("enfrentamiento_id", enfrentamiento_id);
            	return ResponseParser.parseAvailableTeams(this.request.send(5));
            	
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            
         }
        
        /**
         * Cancels the progress dialog first, then builds the list adapter. A null or empty result
         * becomes a one-item list: a placeholder Team whose name is the "no results" text
         * (competition type 1) or the "no teams" text.
         */
        protected void showTeams(ArrayList<Team> teams) {
        	
        	this.progress_dialog.cancel();
			
			if(teams!=null && teams.size()!=0) {
				
				adaptador_equipos = new EquipoAdapter(activity, teams);
                lista_equipos.setAdapter(adaptador_equipos);
                StringUtils.fixListViewHeight(lista_equipos);
                
			}else {
				
				ArrayList<Team> resultado = new ArrayList<Team>();
				Team vacio = new Team();
				if(tipo_competicion==1) {
					 vacio.setName(activity.getResources().getString(R.string.noresultados));
				}else {
					 vacio.setName(activity.getResources().getString(R.string.no_hay_equipos));
				}
				// Id 0 marks the placeholder, and the item click listener in onCreate ignores it.
				vacio.setId(0);
				resultado.add(vacio);
				adaptador_equipos = new EquipoAdapter(activity, resultado);
				lista_equipos.setAdapter(adaptador_equipos);
				StringUtils.fixListViewHeight(lista_equipos);
			}

        }
        
        @Override
        protected Object doInBackground(Object[] params) {
            // The params must be a String[]; any other array type makes this cast fail.
            return fetchTeams((String[]) params);
        }
        
        // onPostExecute displays the results of the task.
        @Override
        protected void onPostExecute(Object result) {
            showTeams((ArrayList<Team>) result);
        }
        
        @Override
		protected void onPreExecute() {
        	// Stored so showTeams can cancel it; showTeams relies on this having run first.
        	this.progress_dialog = DialogUtils.showProgressDialog(activity);
		}
        
    }
	
	/**
	 * Loads teams from the import endpoint into the import dialog's spinner. It touches the views
	 * bound by showImportTeamDialog, so it must start only after they are found.
	 */
	private class LoadImportableTeamsTask extends BaseTask {
		
		private final ApiRequest request;
		
		public LoadImportableTeamsTask() {
			this.request = new ApiRequest("torneos/equipos_importar_enfrentamiento");
		}
        
        protected ArrayList<Team> fetchImportableTeams(String... params) {
            
            try {
            	
            	this.request.putInt("enfrentamiento_id", enfrentamiento_id);
            	return ResponseParser.parseTeams(this.request.send(5));
            	
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            
         }
        
        /**
         * Both branches give the spinner a plain String adapter. For example, three teams give
         * three names, and spinner position 1 maps to lista_equipos_importables.get(1). A null or
         * empty result disables the spinner, shows one message entry and nulls the list, so the
         * accept button then does nothing.
         */
        protected void showImportableTeams(ArrayList<Team> teams) {
        	
        	if(teams!=null && teams.size()>0) {
    			
    			equipos.setEnabled(true);
    			lista_equipos_importables = new ArrayList<Team>(teams);
    	        ArrayList<String> nombres_equipos = new ArrayList<String>();
    	        for(Team team : teams) {
    	        	nombres_equipos.add(team.getName());
    	        }
    	        ArrayAdapter<String> adaptador = new ArrayAdapter<String>(activity,
    			        android.R.layout.simple_spinner_item, nombres_equipos);
    			 
    			adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			equipos.setAdapter(adaptador);
    			
    		}else {
    			lista_equipos_importables = null;
    	        equipos.setEnabled(false);
    	        ArrayList<String> nombres_equipos = new ArrayList<String>();
    	        if(tipo_competicion==1) {
    	        	nombres_equipos.add(activity.getString(R.string.noresultados));
    	        }else {
    	        	nombres_equipos.add(activity.getString(R.string.no_hay_equipos));
    	        }
    	        ArrayAdapter<String> adaptador = new ArrayAdapter<String>(activity,
    			        android.R.layout.simple_spinner_item, nombres_equipos);
    			 
    			adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			equipos.setAdapter(adaptador);
    			
    		}
			
			// The chooser and both buttons are revealed whatever the outcome, so the dialog can
			// always be closed after loading.
			cargando.setVisibility(View.GONE);
			titulo_spinner.setVisibility(View.VISIBLE);
			equipos.setVisibility(View.VISIBLE);
			bt_cancelar.setVisibility(View.VISIBLE);
			bt_aceptar.setVisibility(View.VISIBLE);

        }
        
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchImportableTeams((String[]) params);
        }
        
        // onPostExecute displays the results of the task.
        @Override
        protected void onPostExecute(Object result) {
            showImportableTeams((ArrayList<Team>) result);
        }
        
        @Override
		protected void onPreExecute() {
			// Hides the chooser and the buttons while loading, so nothing can be accepted before
			// the list arrives.
			cargando.setVisibility(View.VISIBLE);
			titulo_spinner.setVisibility(View.GONE);
			equipos.setVisibility(View.GONE);
			bt_cancelar.setVisibility(View.GONE);
			bt_aceptar.setVisibility(View.GONE);
		}
        
    }
	
	/**
	 * Creates a participant for this match. params[0] is the first name and params[1] the surname,
	 * so the array needs at least two entries.
	 */
	private class CreatePlayerTask extends BaseTask {
		
		private final ApiRequest request;
		Dialog progress_dialog;
		
		public CreatePlayerTask() {
			this.request = new ApiRequest("torneos/crear_jugador_enfrentamiento");
		}
        
        protected ApiResponse createPlayer(String... params) {

            request.putInt("enfrentamiento_id", enfrentamiento_id);
            request.putString("nombre", params[0]);
            request.putString("apellido", params[1]);
            // The cropped avatar is attached only if the crop result produced one since the dialog
            // opened.
            if(StringUtils.isNotEmpty(avatar_jugador_b64)) {
            	request.putString("avatar", avatar_jugador_b64);
            }
            if(equipo_seleccionado!=0) {
            	request.putInt("equipo_seleccionado", equipo_seleccionado);
            }
            
            try {
            	
            	return ResponseParser.parseValidResponse(this.request.send(5));
                
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	return null;
		    }
            
         }

        protected void showResult(ApiResponse response) {
        	
        	this.progress_dialog.cancel();
			
			// Only a successful response closes the screen with result 1. Otherwise the screen
			// stays open, and the form dialog has already been closed by its accept handler.
			if(response!=null && response.isSuccess()) {
				
				setResult(1);
				finish();
			}
		
			
        }
        
        @Override
        protected Object doInBackground(Object[] params) {
            return createPlayer((String[]) params);
        }
        
        // onPostExecute displays the results of the task.
        @Override
        protected void onPostExecute(Object result) {
            showResult((ApiResponse) result);
        }

        @Override
		protected void onPreExecute() {
        	this.progress_dialog = DialogUtils.showProgressDialog(activity);
			// Not cancelable, so the progress dialog stays up until showResult cancels it.
			this.progress_dialog.setCancelable(false);
		}
        
    }
	
	/**
	 * Same flow as CreatePlayerTask, but it sends only a name (params[0]).
	 */
	private class CreateTeamTask extends BaseTask {
		
		private final ApiRequest request;
		Dialog progress_dialog;
		
		public CreateTeamTask() {
			this.request = new ApiRequest("torneos/crear_equipo_enfrentamiento");
		}
        
        protected ApiResponse createTeam(String... params) {

            request.putInt("enfrentamiento_id", enfrentamiento_id);
            request.putString("nombre", params[0]);
            if(StringUtils.isNotEmpty(avatar_jugador_b64)) {
            	request.putString("avatar", avatar_jugador_b64);
            }
            if(equipo_seleccionado!=0) {
            	request.putInt("equipo_seleccionado", equipo_seleccionado);
            }
            
            try {
            	
            	return ResponseParser.parseValidResponse(this.request.send(5));
                
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	return null;
		    }
            
         }

        protected void showResult(ApiResponse response) {
        	
        	this.progress_dialog.cancel();
			
			if(response!=null && response.isSuccess()) {
				
				setResult(1);
				finish();
			}
		
			
        }
        
        @Override
        protected Object doInBackground(Object[] params) {
            return createTeam((String[]) params);
        }
        
        // onPostExecute displays the results of the task.
        @Override
        protected void onPostExecute(Object result) {
            showResult((ApiResponse) result);
        }

        @Override
		protected void onPreExecute() {
        	this.progress_dialog = DialogUtils.showProgressDialog(activity);
			this.progress_dialog.setCancelable(false);
		}
        
    }
	
	/**
	 * Assigns a team to the chosen side. params[0] is the team id as a string; the no-team button
	 * passes "0".
	 */
	private class EditTeamsTask extends BaseTask {
		
		private final ApiRequest request;
		Dialog progress_dialog;
		
		public EditTeamsTask() {
			this.request = new ApiRequest("torneos/editar_equipos_enfrentamiento");
		}
        
        protected ApiResponse editTeam(String... params) {
            
            try {

            	request.putInt("enfrentamiento_id", enfrentamiento_id);
                // With equipo_seleccionado 1 the id goes in equipo_1_id, and with 2 in
                // equipo_2_id. Any other value sends only the match id.
                if(equipo_seleccionado==1) {
                	request.putString("equipo_1_id", params[0]);
                }else if(equipo_seleccionado==2){
                	request.putString("equipo_2_id", params[0]);
                }
	            
            	return ResponseParser.parseValidResponse(this.request.send(5));
                
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	return null;
		    }
            
         }

        protected void showResult(ApiResponse response) {
        	
        	this.progress_dialog.cancel();
			
			// Any non-null response closes the screen with result 1, without the isSuccess check
			// that the create tasks make. A null from an exception keeps the screen open.
			if(response!=null) {
				
				setResult(1);
				finish();
			}
		
			
        }
        
        @Override
        protected Object doInBackground(Object[] params) {
            return editTeam((String[]) params);
        }
        
        // onPostExecute displays the results of the task.
        @Override
        protected void onPostExecute(Object result) {
            showResult((ApiResponse) result);
        }

        @Override
		protected void onPreExecute() {
        	this.progress_dialog = DialogUtils.showProgressDialog(activity);
			this.progress_dialog.setCancelable(false);
		}
        
    }	

	/**
	 * Copies until read returns -1 and writes only the bytes actually read. For example, a
	 * 2,500-byte stream read in full 1,024-byte chunks is written as 1,024 + 1,024 + 452. Neither
	 * stream is closed here; the caller closes them.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {

		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}
	
	private void pickImageFromGallery() {
		Intent choosePictureIntent = new Intent(Intent.ACTION_PICK);
		choosePictureIntent.setType("image/*");
		// Request code 1 is handled by the gallery branch of onActivityResult.
		startActivityForResult(choosePictureIntent, 1);
	}
	
	/**
	 * Builds the new-participant form. Its avatar button either shows the isFl() popup or starts
	 * the permission and image flow, and accepting starts CreatePlayerTask.
	 */
	private void showNewPlayerDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

		LayoutInflater li = activity.getLayoutInflater();
        View view = li.inflate(R.layout.popup_nuevo_jugador, null);
        
        dialog.setView(view);
        // Resize mode keeps the fields visible above the keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setCancelable(true);
		
		TextView titulo= (TextView)view.findViewById(R.id.titulo_popup);
		titulo.setText(activity.getString(R.string.add_participante));
		
		FrameLayout pro_avatar = (FrameLayout) view.findViewById(R.id.pro_avatar);
		// When isFl() is true, the pro_avatar frame is shown and the avatar button goes through
		// StringUtils.showProPopup. Otherwise it goes through the storage permission and the
		// camera or gallery chooser.
		if(AppBellarel.getInstance().isFl()) {
			pro_avatar.setVisibility(View.VISIBLE);
		}else {
			pro_avatar.setVisibility(View.GONE);
		}
		
		final EditText nombre = (EditText) view.findViewById(R.id.nombre);
		final EditText apellido_1 = (EditText) view.findViewById(R.id.apellido_1);
		
		// Each dialog rebinds this field, so a crop result is shown in the most recently opened
		// dialog, and starts without an avatar even if an earlier one was cancelled after cropping.
		avatar_jugador_b64 = null;
		avatar_jugador = (ImageView) view.findViewById(R.id.avatar_jugador);
		
		LinearLayout imagen = (LinearLayout) view.findViewById(R.id.bt_avatar);
	    imagen.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	    	    if(AppBellarel.getInstance().isFl()) {
	        		StringUtils.showProPopup(activity);
	        	}else {
	        		checkStoragePermission();
	        	}
	        }
	    });
		
		final FrameLayout cancelar_dialogo = (FrameLayout) view.findViewById(R.id.bt_cancelar);
		cancelar_dialogo.setOnClickListener(new OnClickListener() {


    		@Override
    		public void onClick(View view) {
    			dialog.cancel();
    		}
        });
		
		final FrameLayout aceptar_dialogo = (FrameLayout) view.findViewById(R.id.bt_entrar);
		
		aceptar_dialogo.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View view) {

    			// An empty first name is ignored and the dialog stays open; the surname may be
    			// empty.
    			if(StringUtils.isNotEmpty(nombre.getText().toString())) {
    				
    				// The task is started before the dialog is cancelled, so the entered text is
    				// read while the views still exist.
    				new CreatePlayerTask().start(new String[]{nombre.getText().toString(), apellido_1.getText().toString()});
    				dialog.cancel();
    			}
    		}
        });

        dialog.show();
    }

	/**
	 * Chooses where the temporary image goes, then offers the options from
	 * R.array.opciones_avatar. Option 0 starts the camera, and any other option opens the gallery.
	 */
	private void showAvatarDialog() {
		Resources res = AppBellarel.getInstance().getResources();
		String[] opciones_avatar = res.getStringArray(R.array.opciones_avatar);
	    
	    ArrayAdapter<String> adaptador_imagen = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_item, opciones_avatar);
	    
	    // External storage is used when mounted, otherwise the app's internal files directory. The
	    // camera path later replaces this file with its own timestamped one.
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			file_temp_avatar = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
		}else {
			file_temp_avatar = new File(activity.getFilesDir(), "temp_photo.jpg");
		}
	
	    AlertDialog.Builder alertdialog = new AlertDialog.Builder(activity);
	    alertdialog.setTitle(getString(R.string.seleccionaimagen));
	    alertdialog.setAdapter(adaptador_imagen, new AlertDialog.OnClickListener() { 
	           public void onClick(DialogInterface dialog, int which) {
	                if (which == 0) {
	                	captureAvatarPhoto();
	                } else {
	                	pickImageFromGallery();
	                }
	           }
	    });

	    AlertDialog alert = alertdialog.create();
	    alert.show();
	    
	}
	
	/**
	 * Runs before any image is chosen. Play services must be available, then write-storage
	 * permission must be granted, and only then does the chooser open. When permission is missing,
	 * the chooser opens later from onRequestPermissionsResult.
	 */
	private void checkStoragePermission() {
		if (!isPlayServicesAvailable()) {
			return;
		}
		
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// When Android says a rationale is due, a custom yes/no dialog comes first, and only
			// "yes" triggers the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.popup_pregunta);
				dialog.setCancelable(true);

				TextView titulo = (TextView) dialog.findViewById(R.id.titulo_popup);
				titulo.setText(getString(R.string.atencion));
				TextView texto_pregunta = (TextView) dialog.findViewById(R.id.texto_pregunta);
				texto_pregunta.setText(R.string.msg_permiso_almacenamiento);

				FrameLayout no = (FrameLayout) dialog.findViewById(R.id.bt_cancelar);

				final TextView text_no = (TextView) dialog.findViewById(R.id.txt_bt_cancelar);

				no.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();

							}
						});

				text_no.setTextColor(getResources().getColor(R.color.grisSilverChalice));

				FrameLayout si = (FrameLayout) dialog.findViewById(R.id.bt_aceptar);
				si.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// Request code 1 matches the case handled in
								// onRequestPermissionsResult.
								ActivityCompat.requestPermissions(activity,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										1);
							}
						});

				dialog.show();

			} else {
				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						1
				);
			}
		} else {
			// Permission is already granted, so the chooser opens at once.
			showAvatarDialog();
		}
	}
	
	/**
	 * Returns false when Play services is unavailable. A user-fixable error shows the Play
	 * services dialog; anything else logs and closes this screen. Either way the avatar flow
	 * stops.
	 */
	private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                // onActivityResult has no branch for this request code, so nothing here follows
                // that dialog.
                googleApiAvailability.getErrorDialog(activity, resultCode,
                		1972).show();
            }else {
            	AppFlags.log("This device is not supported.");
            	finish();
            }
            return false;
        }
        return true;
    }
	
	/**
	 * Rebinds the shared spinner and button fields to the new dialog, then loads the importable
	 * teams into it.
	 */
	private void showImportTeamDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

		LayoutInflater li = activity.getLayoutInflater();
        View view = li.inflate(R.layout.popup_importar_equipo, null);
        
        dialog.setView(view);
        dialog.setCancelable(true);
		
        equipos = (Spinner) view.findViewById(R.id.equipos);
        cargando = (LinearLayout)view.findViewById(R.id.cargando);
        titulo_spinner = (TextView)view.findViewById(R.id.titulo_spinner);
        bt_cancelar = (FrameLayout)view.findViewById(R.id.bt_cancelar);
        bt_aceptar = (FrameLayout)view.findViewById(R.id.bt_aceptar);
		
	    // Starting before the listeners are attached is harmless, because the buttons stay hidden
	    // until loading ends.
	    new LoadImportableTeamsTask().start(new String[0]);
	    
	    bt_aceptar.setOnClickListener(new OnClickListener() {
    		@Override
	        public void onClick(View view) {

				// The selection is checked against the list size. For example, with three teams
				// and position 2 selected, 3 > 2 passes and the id of item 2 is sent.
				if(lista_equipos_importables!=null && lista_equipos_importables.size()>0
						&& lista_equipos_importables.size()>equipos.getSelectedItemPosition()) {
					new EditTeamsTask().start(new String[]{String.valueOf(lista_equipos_importables.get(equipos.getSelectedItemPosition()).getId())});
					// Cleared so a second tap on this dialog cannot send another request.
					lista_equipos_importables = null;
					dialog.cancel();
				}
	        }
		});
	    
	    bt_cancelar.setOnClickListener(new OnClickListener() {
    		@Override
	        public void onClick(View view) {
    			dialog.cancel();
	        }
		});
	    
	    dialog.show();
	}

	/**
	 * Team version of the create form. It uses the same isFl() gating and avatar flow as the
	 * participant dialog, and also shows and hides the keyboard itself.
	 */
	private void showNewTeamDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

		LayoutInflater li = activity.getLayoutInflater();
        View view = li.inflate(R.layout.popup_crear_equipo, null);
        
        dialog.setView(view);
        dialog.setCancelable(true);

		FrameLayout pro_avatar = (FrameLayout) view.findViewById(R.id.pro_avatar);
		if(AppBellarel.getInstance().isFl()) {
			pro_avatar.setVisibility(View.VISIBLE);
		}else {
			pro_avatar.setVisibility(View.GONE);
		}
		final EditText nombre = (EditText) view.findViewById(R.id.nombre);
		final FrameLayout cancelar_dialogo = (FrameLayout) view.findViewById(R.id.bt_cancelar);
		cancelar_dialogo.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(nombre.getWindowToken(), 0);
    			dialog.cancel();
    		}
        });

		// Cleared here too, so a new team starts without the previous dialog's avatar.
		avatar_jugador_b64 = null;
		avatar_jugador = (ImageView) view.findViewById(R.id.avatar_jugador);
		
		LinearLayout avatar = (LinearLayout) view.findViewById(R.id.bt_avatar);
		avatar.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        if(AppBellarel.getInstance().isFl()) {
		    		StringUtils.showProPopup(activity);
		    	}else {
		    		checkStoragePermission();
		    	}
		    }
		});
		
		FrameLayout aceptar = (FrameLayout)view.findViewById(R.id.bt_aceptar);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the keyboard up as the dialog opens; the cancel and accept handlers hide it again
		// through the name field's window token.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	
		aceptar.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			
    			if(StringUtils.isNotEmpty(nombre.getText().toString())) {
    				
    				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(nombre.getWindowToken(), 0);
    				new CreateTeamTask().start(new String[]{nombre.getText().toString()});
    				dialog.cancel();
    				
    			}
    		}
        });

        dialog.show();
    }
	/**
	 * Hands the cropper the temporary file's path, with an equal 2:2 aspect ratio for a square
	 * crop. Request code 3 brings the result back.
	 */
	private void cropAvatarImage() {
		Intent intent = new Intent(activity, CropImage.class);
		intent.putExtra("image-path", file_temp_avatar.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		startActivityForResult(intent, 3);
	}

	/**
	 * Replaces the temporary file with a timestamped one on external storage. It is exposed
	 * through the app's FileProvider authority (package name + ".fileprovider") so the camera app
	 * can write to it.
	 */
	private void captureAvatarPhoto() {
		file_temp_avatar = new File(Environment.getExternalStorageDirectory(),
				"tmp_avatar_" + String.valueOf(System.currentTimeMillis())
						+ ".jpg");
		uri_temp_avatar = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file_temp_avatar);
		Intent capture_intent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		capture_intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_temp_avatar);

		try {
			capture_intent.putExtra("return-data", true);
			// Request code 2 sends cropping to this same file once the camera returns RESULT_OK.
			startActivityForResult(capture_intent, 2);
		} catch (ActivityNotFoundException ex) {
			// With no camera app, the exception is only printed and the flow ends quietly.
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Request codes for this screen: 1 is the gallery pick, 2 is the camera capture and 3 is
	    // the crop. The pick is copied into file_temp_avatar so the cropper always works on a
	    // local file. A cancelled pick does nothing; a failed copy skips cropping, leaves the
	    // avatar unchanged and says so.
	    if (requestCode == 1 && resultCode == RESULT_OK) {
			try {
				// Open the selected image
				try (InputStream selected_image = activity.getContentResolver()
						.openInputStream(data.getData());
					FileOutputStream new_image = new FileOutputStream(
						file_temp_avatar)) {
					copyStream(selected_image, new_image);
				}

				cropAvatarImage();
			} catch  (Exception ex) {
				Toast.makeText(activity, getString(R.string.seleccionaimagen), Toast.LENGTH_LONG).show();
			}
		}
	    // Cropping starts only once the camera returns RESULT_OK, and it reads the timestamped
	    // file set in captureAvatarPhoto.
	    if(requestCode == 2 && resultCode == RESULT_OK) {
	    	cropAvatarImage();
	    }
	    if (requestCode == 3) {
	    	try {
				// A crop that returns no data or no path ends without changing the avatar.
				if(data == null) return;
				String path = data.getStringExtra("image-path");
					if (path == null) {
						return;
					}
					// The bitmap is read from file_temp_avatar, the file handed to the cropper;
					// the returned path only decides whether to go on.
					Bitmap photo = BitmapFactory.decodeFile(file_temp_avatar.getPath());
					ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
					// Quality 100 re-encodes the crop as JPEG at the highest setting before
					// Base64.
					photo.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
					byte[] b = byteArrayBitmapStream.toByteArray();

					// Base64.DEFAULT inserts line breaks, and every 3 bytes become 4 characters,
					// so a 30,000-byte JPEG becomes about 40,000 characters plus breaks. The value
					// stays set until the next new team or participant dialog opens.
					avatar_jugador_b64 = Base64.encodeToString(b, Base64.DEFAULT);
					avatar_jugador.setImageBitmap(photo);
				
	    	}catch  (Exception ex) {
	    		Toast.makeText(activity, getString(R.string.seleccionaimagen), Toast.LENGTH_LONG).show();
			}
	    	
		}
	
	}
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elegir_equipo_enfrentamiento_activity);
		getSupportActionBar().setTitle(getResources().getString(R.string.add_equipo));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must be set before any task or dialog is started, since they all use this field as their
		// Context.
		activity = this;

		Bundle extras = getIntent().getExtras();
		// Each missing key leaves its field at 0.
		if(extras != null){
			if(extras.containsKey("enfrentamiento_id")) {
				enfrentamiento_id = extras.getInt("enfrentamiento_id");
			}
			if(extras.containsKey("equipo_seleccionado")) {
				equipo_seleccionado = extras.getInt("equipo_seleccionado");
			}
			if(extras.containsKey("torneo_id")) {
				torneo_id = extras.getInt("torneo_id");
			}
			if(extras.containsKey("tipo_competicion")) {
				tipo_competicion = extras.getInt("tipo_competicion");
			}

		}
		
		bt_nuevo_equipo = (LinearLayout) findViewById(R.id.bt_nuevo_equipo);
		bt_nuevo_equipo.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View view) {
				// Competition type 1 opens the participant form; every other value opens the team
				// form.
				if(tipo_competicion == 1) {
					showNewPlayerDialog();
				}else {
					showNewTeamDialog();
				}
            }
        });
		
		bt_importar_equipo = (LinearLayout) findViewById(R.id.bt_importar_equipo);
		bt_importar_equipo.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View view) {
				
				showImportTeamDialog();
            }
        });
		
		bt_sin_equipo = (LinearLayout) findViewById(R.id.bt_sin_equipo);
		bt_sin_equipo.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View view) {
				
				// "0" is sent as the team id to clear this side of the match.
				new EditTeamsTask().start(new String[]{"0"});
            }
        });
		
		titulo_agregar = (TextView) findViewById(R.id.titulo_agregar);
		text_nuevo = (TextView) findViewById(R.id.text_nuevo);
		text_importar = (TextView) findViewById(R.id.text_importar);
		text_lista = (TextView) findViewById(R.id.text_titulo_bloque_lista);
		titulo_borrar = (TextView) findViewById(R.id.titulo_borrar);
		text_eliminar = (TextView) findViewById(R.id.text_eliminar);
		
		// Only type 1 swaps in participant texts; every other type keeps the layout's own strings.
		if(tipo_competicion == 1) {
			titulo_agregar.setText(activity.getResources().getString(R.string.crear_participante));
			text_nuevo.setText(activity.getResources().getString(R.string.crear_participante));
			text_importar.setText(activity.getResources().getString(R.string.importar_participante));
			text_lista.setText(activity.getResources().getString(R.string.add_participantes_existentes));
			titulo_borrar.setText(activity.getResources().getString(R.string.eliminar_participante));
			text_eliminar.setText(activity.getResources().getString(R.string.eliminar_participante));
		}
		
		lista_equipos = (ListView) findViewById(R.id.lista_equipos);
	    // The only load of the available list; nothing reloads it later.
	    new LoadAvailableTeamsTask().start(new String[0]);
	    
	    
	    // toma la posicion del item para editar
		lista_equipos.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapter, View view, int position, long id) {
				
				Team team = (Team) lista_equipos.getAdapter().getItem(position);
				// Skips the id-0 placeholder that showTeams adds when there is nothing to list.
				if(team != null && team.getId()!=0) {
					new EditTeamsTask().start(new String[]{String.valueOf(team.getId())});
				}
			}
		});
		
	}
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
         case android.R.id.home:
                 // Finishing without setResult gives the caller the platform default,
                 // RESULT_CANCELED.
                 this.finish();
                 return true;
         default:
                 return super.onOptionsItemSelected(item);
         }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only code 1 is handled, and only a grant of the first requested permission opens the
		// chooser; a denial does nothing.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showAvatarDialog();
			}
		}
		}
	}

	@Override
	protected void onResume() {
		// Only defers to the superclass; the team list is not refreshed on resume.
		super.onResume();
	}

	
}
