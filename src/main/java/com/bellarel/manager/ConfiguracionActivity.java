/*
 * Shows and edits the signed-in user's profile: creation starts LoadProfileTask, which fills the
 * form and then chains LoadOrganizersTask, and that task swaps the loading view for the content.
 * Changing the avatar runs a chain: button, Play Services check, storage permission, an option
 * dialog, then camera or gallery. Both sources land in tempFile, then go through CropImage, and
 * the cropped file becomes a Base64 JPEG in avatarBase64. The save menu item sends that and the
 * form fields; success returns result 205 and finishes. Logout clears the stored session and
 * restarts at PreLoginActivity on a fresh task.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.picasso.Picasso;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import analytics.AnalyticsHelper;
import api.model.ApiResponse;
import api.model.Manager;
import api.model.User;
import api.ApiRequest;
import adapter.OrganizerAdapter;

import api.client.ResponseParser;
import task.BaseTask;
import util.AppFlags;
import util.DialogUtils;
import util.StringUtils;

public class ConfiguracionActivity extends AppCompatActivity implements OnClickListener {

	/**
	 * Request codes that onActivityResult switches on; they must stay distinct, since a collision
	 * would send a crop result down the gallery branch or similar.
	 */
	private static final int CAMERA_REQUEST = 2;
	private static final int IMAGE_PICKER_REQUEST = 1;
	private static final int CROP_FROM_CAMERA_REQUEST = 3;
	private static final int EDIT_ORGANIZER_REQUEST = 4;

	/**
	 * Set to this in onCreate so the anonymous listeners and inner tasks can reach the activity;
	 * it is null before onCreate runs.
	 */
	private Activity activity;

	private LinearLayout loadingView;
	private LinearLayout contentView;

	private ImageView avatarView;
	private LinearLayout avatarButton;
	private EditText nameInput;
	private EditText emailInput;
	private ListView organizersList;
	private Button logoutButton;

	/**
	 * Content URI from FileProvider for tempFile, handed to the camera as EXTRA_OUTPUT so the
	 * photo is written into that file.
	 */
	private Uri imageUri;
	/**
	 * Shared across the avatar flow. showAvatarDialog sets a default path, captureImageFromCamera
	 * replaces it with a timestamped file, and the gallery branch copies into it. cropImage passes
	 * its path to the cropper, and the crop branch decodes the bitmap from this same path.
	 */
	private File tempFile;
	/**
	 * Stays null until a crop is decoded; SaveProfileTask adds "avatar" only when this is
	 * non-empty, so an unchanged avatar is not resent.
	 */
	private String avatarBase64;

	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText newPasswordRepeatInput;

	/**
	 * Returns true only on ConnectionResult.SUCCESS. A user-resolvable error shows the platform's
	 * error dialog (request code 1972); any other error logs and finishes the activity. Both
	 * failure paths return false, which stops requestStoragePermission.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if(apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(activity, resultCode, 1972).show();
			} else {
				AppFlags.log("This device is not supported.");
				activity.finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte stream is written
	 * as 1024, 1024 and 452 bytes. Neither stream is closed here, so the caller owns both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * The picked item's URI comes back in onActivityResult under IMAGE_PICKER_REQUEST as
	 * data.getData().
	 */
	private void pickImageFromGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, IMAGE_PICKER_REQUEST);
	}

	private void showAvatarDialog() {
		// Closes the keyboard opened for the profile fields before the chooser appears.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
		String[] options = AppBellarel.getInstance().getResources().getStringArray(R.array.opciones_avatar);
		ArrayAdapter<String> optionsAdapter = new ArrayAdapter<>(ConfiguracionActivity.this, android.R.layout.select_dialog_item, options);

		// Uses external storage when it is mounted, else the app's private files dir. The fixed
		// name means each new selection overwrites the previous temp photo.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			tempFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
		} else {
			tempFile = new File(getFilesDir(), "temp_photo.jpg");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.seleccionaimagen));
		builder.setAdapter(optionsAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Position 0 of the opciones_avatar array is taken as the camera and every other
				// position as the gallery, so reordering that array changes this mapping.
				if (which == 0) {
					captureImageFromCamera();
				} else {
					pickImageFromGallery();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Entry point from the avatar button. The option dialog opens only after Play Services pass
	 * and the write permission is held, either now or after the grant callback.
	 */
	private void requestStoragePermission() {
		if (!checkPlayServices()) {
			return;
		}
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale is due, a custom popup explains first and only its
			// accept button fires the request. Otherwise the request goes out directly. Both use
			// request code 1, which onRequestPermissionsResult matches.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.popup_pregunta);
				dialog.setCancelable(true);
				TextView titulo = (TextView) dialog.findViewById(R.id.titulo_popup);
				titulo.setText(getString(R.string.atencion));
				TextView texto = (TextView) dialog.findViewById(R.id.texto_pregunta);
				texto.setText(R.string.msg_permiso_almacenamiento);
				FrameLayout cancelar = (FrameLayout) dialog.findViewById(R.id.bt_cancelar);
				TextView txt_cancelar = (TextView) dialog.findViewById(R.id.txt_bt_cancelar);
				cancelar.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}

				});
				txt_cancelar.setTextColor(getResources().getColor(R.color.grisSilverChalice));
				FrameLayout aceptar = (FrameLayout) dialog.findViewById(R.id.bt_aceptar);
				aceptar.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);

					}

				});
				dialog.show();
			} else {
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
			}
		} else {
			showAvatarDialog();
		}
	}

	/**
	 * Sends tempFile's path to CropImage with a 2:2 (square) aspect and scaling on. Camera and
	 * gallery both end here, so their result arrives under CROP_FROM_CAMERA_REQUEST.
	 */
	private void cropImage() {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", tempFile.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		startActivityForResult(intent, CROP_FROM_CAMERA_REQUEST);
	}

	private void captureImageFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Replaces the tempFile chosen in showAvatarDialog with a timestamped file in the external
		// storage dir, whether or not the mount check there succeeded.
		tempFile = new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
		// The authority is the package name plus ".fileprovider". FileProvider.getUriForFile
		// throws IllegalArgumentException if no provider with that authority covers the file's
		// path.
		imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", tempFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

		// With no camera app installed, startActivityForResult throws ActivityNotFoundException;
		// it is printed and the flow ends silently.
		try {
			intent.putExtra("return-data", true);
			startActivityForResult(intent, CAMERA_REQUEST);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses the popup_pregunta layout. Cancel only dismisses; accept starts a new LogoutTask and
	 * then dismisses.
	 */
	public void showLogoutDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_pregunta);
		dialog.setCancelable(true);

		TextView titulo = (TextView) dialog.findViewById(R.id.titulo_popup);
		titulo.setText(getString(R.string.cerrarsesion));
		TextView texto = (TextView) dialog.findViewById(R.id.texto_pregunta);
		texto.setText(getString(R.string.quierescerrar));

		FrameLayout cancelar = (FrameLayout) dialog.findViewById(R.id.bt_cancelar);
		cancelar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}

		});
		FrameLayout aceptar = (FrameLayout) dialog.findViewById(R.id.bt_aceptar);
		aceptar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new LogoutTask().start(new String[0]);
				dialog.dismiss();
			}

		});
		dialog.show();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bm;
		switch (requestCode) {
			case IMAGE_PICKER_REQUEST:
				// Copies the picked content into tempFile so the cropper can work from a file
				// path. resultCode is not checked: if the picker is cancelled, data is null, the
				// exception lands in the catch and nothing is cropped.
				try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
						FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
					copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					cropImage();
				} catch (Exception e) {
					// The picked image could not be copied; nothing is cropped
				}
				break;
			case CAMERA_REQUEST:
				// A cancelled camera leaves no photo to crop.
				if (resultCode == RESULT_OK) {
					cropImage();
				}
				break;
			case CROP_FROM_CAMERA_REQUEST:
				if (data == null) {
					break;
				}
				try {
					// The returned path only decides whether to continue; the bitmap itself is
					// read from tempFile, so the cropper must write back to the path it was given.
					String path = data.getStringExtra("image-path");
					if (path == null) {
						break;
					}
					bm = BitmapFactory.decodeFile(tempFile.getPath());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// JPEG at quality 100, then Base64.DEFAULT, which inserts line breaks into the
					// encoded text. The same bitmap is shown at once, though nothing is uploaded
					// until save.
					bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] b = baos.toByteArray();
					avatarBase64 = Base64.encodeToString(b, Base64.DEFAULT);
					avatarView.setImageBitmap(bm);
				} catch (Exception e) {
					// The cropped image could not be read; the avatar stays unchanged
				}
				break;

			case EDIT_ORGANIZER_REQUEST:
				// A 205 from the organizer editor is passed on as this activity's own result, and
				// the organizer list is reloaded to show the edit.
				if (resultCode == 205) {
					this.setResult(205);
					new LoadOrganizersTask().start(new String[0]);
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity; the two checks are independent ifs, so a view matching
		// neither does nothing.
		if (v == avatarButton) {
			requestStoragePermission();
		}
		if (v == logoutButton) {
			showLogoutDialog();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before any listener or task below can use it.
		activity = this;
		setContentView(R.layout.activity_configuracion);

		if (!AppFlags.debug) {
			((AppBellarel) getApplication()).getTracker(AppBellarel.TrackerType.APP_TRACKER);
		}

		loadingView = (LinearLayout) findViewById(R.id.cargando);
		contentView = (LinearLayout) findViewById(R.id.contenido);

        avatarView = (ImageView) findViewById(R.id.avatar);
		avatarButton = (LinearLayout) findViewById(R.id.bt_avatar);
		avatarButton.setOnClickListener(this);

		nameInput = (EditText) findViewById(R.id.nombre_usuario);

		emailInput = (EditText) findViewById(R.id.email);

		oldPasswordInput = (EditText) findViewById(R.id.password_antigua);
		oldPasswordInput.setTypeface(Typeface.DEFAULT);

		newPasswordInput = (EditText) findViewById(R.id.password_nueva);
		newPasswordInput.setTypeface(Typeface.DEFAULT);

		newPasswordRepeatInput = (EditText) findViewById(R.id.password_nueva_re);
		newPasswordRepeatInput.setTypeface(Typeface.DEFAULT);

		logoutButton = (Button) findViewById(R.id.bt_cerrar_sesion);
		logoutButton.setOnClickListener(this);

		organizersList = (ListView) findViewById(R.id.lista_organizadores);
		// Only Manager rows open the editor; other adapter items are ignored. The organizer's id,
		// name, phone and type travel as bundle extras, and the reply comes back under
		// EDIT_ORGANIZER_REQUEST.
		organizersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (organizersList.getAdapter().getItem(position) instanceof Manager) {
					Manager organizer = (Manager) organizersList.getAdapter().getItem(position);
					if (organizer != null) {
						Intent i = new Intent(activity, ConfiguracionOrganizadorActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("organizador_id", organizer.getId());
						bundle.putString("organizador_nombre", organizer.getName());
						bundle.putString("organizador_telefono", organizer.getPhone());
						bundle.putInt("organizador_tipo", organizer.getType());
						i.putExtras(bundle);
						startActivityForResult(i, EDIT_ORGANIZER_REQUEST);
					}
				}
			}
		});

		// Starts the load chain; LoadProfileTask then starts LoadOrganizersTask, which is the step
		// that reveals the content.
		new LoadProfileTask().start(new String[0]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.configuracion, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_guardar) {
			// A new task per tap, so each save builds a fresh ApiRequest with only the current
			// field values.
			new SaveProfileTask().start(new String[0]);
			return true;
		}
        if (id==android.R.id.home) {
            onBackPressed();
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Matches code 1 from requestStoragePermission. A grant opens the option dialog; a
				// denial or an empty result (an interrupted request) does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showAvatarDialog();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop so analytics sees matching start and stop events, skipped together in
		// debug builds.
		if (!AppFlags.debug) {
			AnalyticsHelper.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!AppFlags.debug) {
			AnalyticsHelper.getInstance(this).reportActivityStop(this);
		}
	}

	/**
	 * Posts the edited profile to "perfil/editar_perfil", with a progress dialog shown from
	 * onPreExecute until the result is handled.
	 */
	private class SaveProfileTask extends BaseTask {

		private final ApiRequest saveRequest = new ApiRequest("perfil/editar_perfil");
		Dialog progressDialog;

		/**
		 * Name and email are always sent. The three password fields go together only when all
		 * three are non-empty; if any is blank, none is sent. Any exception from sending or
		 * parsing is printed and yields null.
		 */
		protected ApiResponse saveProfile(String... params) {
			saveRequest.putString("nombre", nameInput.getText().toString());
			saveRequest.putString("email", emailInput.getText().toString());
			if (StringUtils.isNotEmpty(avatarBase64)) {
				saveRequest.putString("avatar", avatarBase64);
			}
			if (StringUtils.isNotEmpty(oldPasswordInput.getText().toString()) && StringUtils.isNotEmpty(newPasswordInput.getText().toString()) && StringUtils.isNotEmpty(newPasswordRepeatInput.getText().toString())) {
				saveRequest.putString("password", newPasswordInput.getText().toString());
				saveRequest.putString("password_confirmation", newPasswordRepeatInput.getText().toString());
				saveRequest.putString("old_password", oldPasswordInput.getText().toString());
			}
			try {
				return ResponseParser.parseValidResponse(saveRequest.send(5));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Null or unsuccessful responses just drop the progress dialog and leave the form open
		 * with its edits. Success returns 205 to the caller and closes the screen.
		 */
		protected void handleSaveResult(ApiResponse saveResponse) {
			progressDialog.cancel();
			if (saveResponse != null) {
				if (saveResponse.isSuccess()) {
					ConfiguracionActivity.this.setResult(205);
					ConfiguracionActivity.this.finish();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Kept in the field so handleSaveResult can cancel the same dialog.
			progressDialog = DialogUtils.showProgressDialog(activity);
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return saveProfile((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleSaveResult((ApiResponse) o);
		}
	}

	/**
	 * Fetches the profile from "perfil" and fills the form, while the loading view covers the
	 * content.
	 */
	private class LoadProfileTask extends BaseTask {

		private final ApiRequest profileRequest = new ApiRequest("perfil");

		protected User loadProfile(String... params) {
			try {
				return ResponseParser.parseUser(profileRequest.send(5));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Each field is set only when its value is non-empty, so blanks from the server never
		 * overwrite the layout's defaults. The avatar URL is loaded with Picasso. The organizer
		 * load starts even when profile is null, because showOrganizers is what hides the loading
		 * view.
		 */
		protected void showProfile(User profile) {
			if (profile != null) {
				if (StringUtils.isNotEmpty(profile.getAvatarUrl())) {
					Picasso.get().load(profile.getAvatarUrl()).into(avatarView);
				}
				if (StringUtils.isNotEmpty(profile.getName())) {
					nameInput.setText(profile.getName());
				}
				if (StringUtils.isNotEmpty(profile.getEmail())) {
					emailInput.setText(profile.getEmail());
				}
			}
			new LoadOrganizersTask().start(new String[0]);
		}

		@Override
		protected void onPreExecute() {
			contentView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return loadProfile((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			showProfile((User) o);
		}
	}

	/**
	 * Fetches the user's organizers from "perfil/organizadores" and fills organizersList.
	 */
	private class LoadOrganizersTask extends BaseTask {

		private final ApiRequest organizersRequest = new ApiRequest("perfil/organizadores");

		protected ArrayList loadOrganizers(String... params) {
			try {
				return ResponseParser.parseOrganizers(organizersRequest.send(5));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void showOrganizers(ArrayList organizers) {
			// The content is revealed whether or not the load succeeded; on null the list keeps
			// whatever adapter it had.
			contentView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			if (organizers != null) {
				OrganizerAdapter organizerAdapter = new OrganizerAdapter(activity, organizers);
				organizersList.setAdapter(organizerAdapter);
				StringUtils.fixListViewHeight(organizersList);
			}
		}

		@Override
		protected void onPreExecute() {
			// The user id is read from the current session just before the request is sent.
			organizersRequest.putInt("user_id", AppBellarel.getInstance().getSession().getId());
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return loadOrganizers((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			showOrganizers((ArrayList) o);
		}
	}

	/**
	 * Calls "logout" on the server, then clears the local session and returns to PreLoginActivity.
	 */
	private class LogoutTask extends BaseTask {

		private final ApiRequest logoutRequest = new ApiRequest("logout");

		protected ApiResponse requestLogout(String... params) {
			try {
				return ResponseParser.parseValidResponse(logoutRequest.send(5));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleLogoutResult(ApiResponse response) {
			// The response is never inspected, so the local session, token and cookie are cleared
			// even when the server call failed and returned null. The calendar message flag is
			// reset to true.
			try {
				AppBellarel.getInstance().setSession(null);
				AppBellarel.getInstance().setToken(null);
				AppBellarel.getInstance().setCookie(null);
				AppBellarel.getInstance().setMensajeCalendario(true);
				Intent intent = new Intent(ConfiguracionActivity.this, PreLoginActivity.class);
				// NEW_TASK together with CLEAR_TASK starts PreLoginActivity as the root of a fresh
				// task and removes the existing back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				ConfiguracionActivity.this.startActivity(intent);
				ConfiguracionActivity.this.finish();
				// Also finishes the activity the application object reports as current; any
				// exception here is printed after the earlier steps have taken effect.
				AppBellarel.getInstance().getCurrentActivity().finish();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return requestLogout((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleLogoutResult((ApiResponse) o);
		}
	}
}
