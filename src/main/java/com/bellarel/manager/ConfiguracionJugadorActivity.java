/*
 * Lets the user edit a tournament player's name, surnames, email and avatar, or remove the player.
 * onCreate reads jugador_id, grupo_id and tipo_competicion from the launching intent, and
 * LoadPlayerTask then fetches the player and fills the form. The avatar goes through these steps:
 * storage permission, then the source dialog, then the camera or gallery, then the crop screen,
 * and finally a Base64 JPEG kept in avatarBase64 for SavePlayerTask. fileSave is shared by these
 * steps and must point at the image before startCrop runs. What the delete button does depends on
 * tipoCompeticion.
 */
package com.bellarel.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import analytics.AnalyticsHelper;
import api.client.ResponseParser;
import api.model.ApiResponse;
import api.model.Player;
import api.ApiRequest;
import task.BaseTask;
import util.AppFlags;
import util.DialogUtils;
import util.StringUtils;

public class ConfiguracionJugadorActivity extends AppCompatActivity implements OnClickListener {
	private EditText nombre;
	private EditText apellido1;
	private EditText apellido2;
	private EditText email;
	/**
	 * Set only by showPlayer after a successful load; it stays null when loading fails, which
	 * RemoveTeamFromGroupTask checks before sending.
	 */
	private Player datosJugador;
	private int jugadorId;
	private int grupoId;
	/**
	 * Chooses the delete action: 2 deletes the player and 1 removes the player's team from the
	 * group. With any other value the dialog's accept button does nothing.
	 */
	private int tipoCompeticion;
	private TextView apellido2Label;
	private TextView emailLabel;
	private TextView emailExplicacion;
	private LinearLayout contenedor;
	private LinearLayout cargando;
	private ImageView avatarJugador;
	/**
	 * Image file shared by the gallery copy, the camera capture and the crop.
	 * showImageSourceDialog assigns it and openCamera replaces it with its own timestamped file.
	 */
	private File fileSave;
	private Uri uriSavedImage;
	/**
	 * Stays null until a crop result is decoded. SavePlayerTask sends an avatar only when this is
	 * non-empty.
	 */
	private String avatarBase64;
	private FrameLayout proAvatar;
	private Button bt_eliminar;
	private LinearLayout bt_Avatar;
	/**
	 * Same object as this, assigned in onCreate, so anonymous listeners and inner tasks can pass
	 * the activity as a context.
	 */
	Activity activity;

	/**
	 * Returns true only when the status is SUCCESS. A resolvable error shows the Play Services
	 * dialog (request code 1972). Any other error logs and finishes the activity. Both failures
	 * return false, so requestStoragePermission stops there.
	 */
	private boolean checkPlayServices() {

		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int status = apiAvailability.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(status)) {
				Dialog errorDialog = apiAvailability.getErrorDialog(
						this, status, 1972);
				errorDialog.show();
			} else {
				AppFlags.log("This device is not supported.");
				finish();
			}
			return false;
		}

		return true;
	}

	@SuppressWarnings("resource")
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {

		// Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte image is
		// written as 1024, 1024 and 452 bytes. Neither stream is closed here; the caller owns
		// both.
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * The picked image comes back to onActivityResult with request code 1, which copies it into
	 * fileSave.
	 */
	private void openGalleryPicker() {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("image/*");
		startActivityForResult(i, 1);
	}

	private void showImageSourceDialog() {

		// Hides the keyboard through nombre's window token so it does not cover the dialog.
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nombre.getWindowToken(), 0);

		String[] arrOpcionesAvatar = AppBellarel.getInstance().getResources()
				.getStringArray(R.array.opciones_avatar);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, arrOpcionesAvatar);

		// Detectamos la ubicación de almacenamiento válida
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// The same name is used in both places, so each gallery pick overwrites the previous
			// temporary photo.
			fileSave = new File(Environment.getExternalStorageDirectory(),
					"temp_photo.jpg");
		} else {
			fileSave = new File(getFilesDir(), "temp_photo.jpg");
		}

		android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(
				this);
		dialog.setTitle(getString(R.string.seleccionaimagen));
		dialog.setAdapter(adapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 opens the camera and any other index opens the gallery, so the
						// camera entry must stay first in R.array.opciones_avatar.
						if (which == 0) {
							openCamera();
						} else {
							openGalleryPicker();
						}
					}
				});
		dialog.create().show();
	}

	/**
	 * If Play Services are available and the permission is already granted, the source dialog
	 * opens at once. Otherwise the request uses code 1, and onRequestPermissionsResult continues
	 * the flow.
	 */
	private void requestStoragePermission() {
		// Asegurarse de tener Google Play Services disponible
		if (checkPlayServices()) {
			if (ContextCompat.checkSelfPermission(activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// Exlicar al usuario por qué necesitamos el permiso
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// Rationale popup. Cancelling only dismisses it without requesting anything,
					// so nothing happens until the user taps the avatar again.
					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.popup_pregunta);
					dialog.setCancelable(true);
					TextView tituloPopup = (TextView) dialog.findViewById(R.id.titulo_popup);
					tituloPopup.setText(getString(R.string.atencion));
					TextView textoPopup = (TextView) dialog.findViewById(R.id.texto_pregunta);
					textoPopup.setText(R.string.msg_permiso_almacenamiento);
					FrameLayout bt_cancelar = (FrameLayout) dialog.findViewById(R.id.bt_cancelar);
					TextView tv_bt_cancelar = (TextView) dialog.findViewById(R.id.txt_bt_cancelar);
					bt_cancelar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					tv_bt_cancelar.setTextColor(getResources().getColor(R.color.grisSilverChalice));
					FrameLayout bt_aceptar = (FrameLayout) dialog.findViewById(R.id.bt_aceptar);
					bt_aceptar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// El usuario ya ha denegado anteriormente el permiso
							// Solicitar el permiso
							ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
						}
					});
					dialog.show();
				} else {
					// No se requiere una explicación del permiso, se puede solicitar el permiso.
					// El resultado llega en onRequestPermissionsResult()
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			} else {
				// Permiso concedido previamente, continuar con la acción
				showImageSourceDialog();
			}
		}
	}

	private void showDeleteDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = getLayoutInflater();

		View vLayout = inflater.inflate(R.layout.popup_pregunta, null);
		dialog.setView(vLayout);
		dialog.setCancelable(true);

		TextView tituloPopup = (TextView) vLayout.findViewById(R.id.titulo_popup);
		tituloPopup.setText(getString(R.string.eliminar_jugador));
		TextView textoPopup = (TextView) vLayout.findViewById(R.id.texto_pregunta);
		textoPopup.setText(getString(R.string.pregunta_eliminar));

		FrameLayout bt_aceptar = (FrameLayout) vLayout.findViewById(R.id.bt_aceptar);

		bt_aceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is cancelled only inside the two known branches. For other
				// tipoCompeticion values it stays open until the user cancels it.
				if (tipoCompeticion == 2) {
					dialog.cancel();
					new DeletePlayerTask().start();
				} else if (tipoCompeticion == 1) {
					dialog.cancel();
					new RemoveTeamFromGroupTask().start();
				}
			}
		});
		FrameLayout bt_cancelar = (FrameLayout) vLayout.findViewById(R.id.bt_cancelar);

		bt_cancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Passes fileSave's path to the crop screen. An aspect of 2:2 gives a square crop, and the
	 * result comes back with request code 3.
	 */
	private void startCrop() {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", fileSave.getPath());

		intent.putExtra("scale", true);
		// Relación de aspecto del recorte
		int recorte_aspectoX = 2;
		int recorte_aspectoY = 2;
		intent.putExtra("aspectX", recorte_aspectoX);
		intent.putExtra("aspectY", recorte_aspectoY);
		startActivityForResult(intent, 3);
	}

	/**
	 * The file name includes the current milliseconds, so each capture gets a new file. The
	 * FileProvider authority, package name plus ".fileprovider", must match the provider declared
	 * for the app. If no camera app exists, the ActivityNotFoundException is caught and nothing
	 * happens.
	 */
	private void openCamera() {
		Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File photo = new File(Environment.getExternalStorageDirectory(),
				"tmp_avatar_" + String.valueOf(System.currentTimeMillis())
						+ ".jpg");

		fileSave = photo;// Variable de la clase para almacenar el avatar
		uriSavedImage = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
		cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
		try {
			cameraintent.putExtra("return-data", true);
			startActivityForResult(cameraintent, 2);
		} catch (android.content.ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request codes are 1 for the gallery, 2 for the camera and 3 for the crop. An exception while
	 * copying or decoding leaves avatarBase64 and the shown avatar unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The picked image is copied into fileSave because the crop screen reads from a file path.
		// Both streams are closed before startCrop so the copied file is complete when the crop
		// screen opens it.
		if (requestCode == 1) {
			try (InputStream inputStream = getContentResolver()
						.openInputStream(data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(
						fileSave)) {

				copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				startCrop();
			} catch (Exception exception) {
			}

		}

		// imagen desde la camara
		if (requestCode == 2 && resultCode == RESULT_OK) {
			// The camera wrote its capture to fileSave through EXTRA_OUTPUT, so the crop reads
			// that same file.
			startCrop();

		}
		// recibimos la imagen recortada
		if (requestCode == 3 && data != null) {
			try {
				// The returned path is only checked for presence. The bitmap itself is decoded
				// from fileSave, so the crop must leave its output at that path.
				String path = data.getStringExtra("image-path");
				if (path == null) {
					return;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(fileSave.getPath());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] b = baos.toByteArray();
				// Quality 100 JPEG, encoded with Base64.DEFAULT, which wraps output lines. The
				// string is later sent as the avatar field.
				avatarBase64 = Base64.encodeToString(b, Base64.DEFAULT);

				avatarJugador.setImageBitmap(bitmap);
			} catch (Exception e) {
			}

		}

	}

	@Override
    public void onClick(View v) {
		// Only bt_eliminar is routed through this listener; the avatar button has its own.
		if (v == bt_eliminar) {
			showDeleteDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuracion_jugador);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Missing extras leave the ids and tipoCompeticion at 0. With jugadorId at 0 the load asks
        // for player 0, and with tipoCompeticion at 0 delete does nothing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
			if (extras.containsKey("jugador_id")) {
				jugadorId = extras.getInt("jugador_id");
			}
			if (extras.containsKey("grupo_id")) {
				grupoId = extras.getInt("grupo_id");
			}
			if (extras.containsKey("tipo_competicion")) {
				tipoCompeticion = extras.getInt("tipo_competicion");
			}
        }

		activity = this;

		if (! AppFlags.debug) {
			//Obtenemos una instancia del objeto tracker
			AppBellarel application = (AppBellarel) getApplication();
			application.getTracker(AppBellarel.TrackerType.APP_TRACKER);
		}

		cargando = (LinearLayout) findViewById(R.id.cargando);
		contenedor = (LinearLayout) findViewById(R.id.contenedor);
		nombre = (EditText) findViewById(R.id.nombre);
		apellido1 = (EditText) findViewById(R.id.apellido_1);
		apellido2 = (EditText) findViewById(R.id.apellido_2);
		apellido2Label = (TextView) findViewById(R.id.textview_apellido2);
		email = (EditText) findViewById(R.id.email);
		emailLabel = (TextView) findViewById(R.id.textview_email);
		emailExplicacion = (TextView) findViewById(R.id.explicacion_email);
		avatarJugador = (ImageView) findViewById(R.id.avatar_jugador);

		bt_Avatar = (LinearLayout) findViewById(R.id.bt_avatar);
		bt_Avatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(
					View v) {

				// When isFl() returns true, the pro popup is shown instead of starting the avatar
				// flow. The same check sets proAvatar's visibility below.
				if (AppBellarel.getInstance().isFl()) {
					StringUtils.showProPopup(activity);
				} else {
					requestStoragePermission();
				}
			}
		});

		bt_eliminar = (Button) findViewById(R.id.bt_eliminar_jugador);
		bt_eliminar.setOnClickListener(this);
		proAvatar = (FrameLayout)  findViewById(R.id.pro_avatar);
		if (AppBellarel.getInstance().isFl()) {
			proAvatar.setVisibility(View.VISIBLE);
		} else {
			proAvatar.setVisibility(View.GONE);
		}

		// Started after every view is bound, because showPlayer writes into those views.
		new LoadPlayerTask().start();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.configuracion_jugador, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_guardar:
			// An empty name makes save do nothing while still consuming the menu event. Email is
			// checked only when non-empty, so a blank email is sent as an empty string.
			if (StringUtils.isNotEmpty(nombre.getText().toString())) {
				if (StringUtils.isNotEmpty(email.getText().toString()) && ! android.util.Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
					email.setError(getString(R.string.email_no_valido));
					return true;
				}
				// The argument order must match the indexes 0 to 5 read in updatePlayer. avatarBase64
				// stays null until a crop completes.
				new SavePlayerTask().start("" + jugadorId, nombre.getText().toString(),
						apellido1.getText().toString(), apellido2.getText().toString(),
						email.getText().toString(),
						avatarBase64);
			}
			return true;
		case android.R.id.home:
            onBackPressed();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			// Code 1 matches both requestPermissions calls. A denial, or a cancelled request with
			// an empty grantResults, does nothing.
			case 1 : {
				// Si la petición es cancelada, el array resultante estará vacío
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permiso concedido
					showImageSourceDialog();
				}
				return;
			}
			default:
				break;
		}
    }


	@Override
	public void onStart() {
		super.onStart();
		// Start and stop reports are paired with onStop and skipped in debug builds, like the
		// tracker setup in onCreate.
		if (! AppFlags.debug) {
			AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance(this);
			analyticsHelper.reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (! AppFlags.debug) {
			AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance(this);
			analyticsHelper.reportActivityStop(this);
		}
	}
	
	/**
	 * onPreExecute hides the form behind the loading view, fetchPlayer posts jugadorId to
	 * torneos/jugador_equipo, and showPlayer restores the form. The params are not used.
	 */
	private class LoadPlayerTask extends BaseTask {
		private final ApiRequest request = new ApiRequest("torneos/jugador_equipo");
		
		@Override
		protected Object doInBackground(Object[] params) {
			return fetchPlayer((String[]) params);
		}
		
		@Override
		protected void onPreExecute() {
			contenedor.setVisibility(View.GONE);
			cargando.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Object response) {
			showPlayer((Player) response);
		}
	
		protected Player fetchPlayer(String... params) {
			try {
				request.putInt("jugador_id", jugadorId);
				String responseJSON = request.send(5);

				return ResponseParser.parsePlayer(responseJSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception yields null, and showPlayer then shows the form without filling it.
			return null;
		}

		protected void showPlayer(Player player) {
			contenedor.setVisibility(View.VISIBLE);
			cargando.setVisibility(View.GONE);
			if (player != null) {
				datosJugador = player;
				if (StringUtils.isNotEmpty(datosJugador.getName())) {
					nombre.setText(datosJugador.getName());
				}
				if (StringUtils.isNotEmpty(datosJugador.getLastName1())) {
					apellido1.setText(datosJugador.getLastName1());
				}
				// The second surname and the email views are only ever made VISIBLE here, and only
				// when the loaded value is non-empty. Nothing in this class hides them again.
				if (StringUtils.isNotEmpty(datosJugador.getLastName2())) {
					apellido2Label.setVisibility(View.VISIBLE);
					apellido2.setVisibility(View.VISIBLE);
					apellido2.setText(datosJugador.getLastName2());
				}
				if (StringUtils.isNotEmpty(datosJugador.getEmail())) {
					emailLabel.setVisibility(View.VISIBLE);
					emailExplicacion.setVisibility(View.VISIBLE);
					email.setVisibility(View.VISIBLE);
					email.setText(datosJugador.getEmail());
				}
				if (StringUtils.isNotEmpty(datosJugador.getAvatar())) {
					// Picasso loads the avatar URL into avatarJugador. A later crop result
					// replaces that image through setImageBitmap.
					com.squareup.picasso.Picasso.get()
							.load(datosJugador.getAvatar()).into(avatarJugador);
				}
			}
		}
	}

	
	/**
	 * Posts the edited fields to torneos/editar_jugador. On success it returns result code 205 to
	 * the caller and finishes.
	 */
	private class SavePlayerTask extends BaseTask {
		private final ApiRequest request = new ApiRequest("torneos/editar_jugador");
		
		@Override
		protected Object doInBackground(Object[] params) {
			return updatePlayer((String[]) params);
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onPostExecute(Object response) {
			handleSaveResult((ApiResponse) response);
		}
	
		protected ApiResponse updatePlayer(String... params) {
			request.putString("jugador_id", params[0]);
			request.putString("nombre", params[1]);
			request.putString("apellido_1", params[2]);
			request.putString("apellido_2", params[3]);
			request.putString("email", params[4]);
			// With no new crop, the avatar key is left out of the request entirely.
			if (StringUtils.isNotEmpty(params[5]))
				request.putString("avatar", params[5]);
			try {
				String responseJSON = request.send(5);

				return ResponseParser.parseValidResponse(responseJSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleSaveResult(ApiResponse response) {
			// A null response, or one that is not a success, leaves the screen open with no
			// message.
			if (response != null && response.isSuccess()) {
				Intent intent = new Intent();
				setResult(205, intent);
				finish();
			}
		}
	}

	/**
	 * Shows a progress dialog, posts the loaded player's team id and grupoId, and on success
	 * returns to MainActivity.
	 */
	private class RemoveTeamFromGroupTask extends BaseTask {
		private final ApiRequest request = new ApiRequest("torneos/eliminar_equipo_grupo");
		Dialog progressDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			return removeTeamFromGroup((String[]) params);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.showProgressDialog(activity);
		}

		@Override
		protected void onPostExecute(Object response) {
			handleRemoveResult((ApiResponse) response);
		}

		protected ApiResponse removeTeamFromGroup(String... params) {
			// The team id comes from the player that LoadPlayerTask loaded; without it (a failed
			// load) nothing is sent.
			if (datosJugador == null) {
				return null;
			}
			request.putInt("equipo_id", datosJugador.getTeamId());
			request.putInt("grupo_id", grupoId);

			try {
				String responseJSON = request.send(5);

				return ResponseParser.parseValidResponse(responseJSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleRemoveResult(ApiResponse response) {
			// The progress dialog is cancelled whatever the outcome, before the success check.
			progressDialog.cancel();
			if (response != null && response.isSuccess()) {
				Intent intent = new Intent(activity, MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP closes the activities above an existing MainActivity
				// and reuses that instance instead of creating a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		}
	}


	/**
	 * Posts jugadorId, taken from the field rather than from params, to torneos/eliminar_jugador.
	 * On success it returns 205 like a save.
	 */
	private class DeletePlayerTask extends BaseTask {
		private final ApiRequest request = new ApiRequest("torneos/eliminar_jugador");
		Dialog progressDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			return deletePlayer((String[]) params);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.showProgressDialog(activity);
		}

		@Override
		protected void onPostExecute(Object response) {
			handleDeleteResult((ApiResponse) response);
		}

		protected ApiResponse deletePlayer(String... params) {
			request.putInt("jugador_id", jugadorId);

			try {
				String responseJSON = request.send(5);

				return ResponseParser.parseValidResponse(responseJSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleDeleteResult(ApiResponse response) {
			progressDialog.cancel();
			if (response != null && response.isSuccess()) {
				Intent intent = new Intent();
				setResult(205, intent);
				finish();
			}
		}
	}
}
