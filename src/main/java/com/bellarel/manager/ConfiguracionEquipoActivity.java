/*
 * Edits one team's settings: onCreate reads the team and group ids from the launching intent and
 * starts FetchProfileTask, which fills the name field and avatar from the server. The avatar
 * button runs a chain of checks and dialogs: Play Services, storage permission, then camera or
 * gallery. Each path leads through request codes 1 or 2 into cropImage (code 3), and the cropped
 * bitmap ends up in avatarBase64. The save menu item sends the name and any avatarBase64 through
 * SaveTeamTask. The delete button confirms, then RemoveFromGroupTask returns to MainActivity.
 * tempPhotoFile is shared by the picker, camera, crop and result steps, so it must be set before
 * any of them run.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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

import api.model.ApiResponse;
import api.model.Team;
import api.client.ResponseParser;
import api.ApiRequest;
import util.AppFlags;
import util.DialogUtils;
import util.StringUtils;
import task.BaseTask;
import analytics.AnalyticsHelper;

public class ConfiguracionEquipoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read from the "equipo_id" extra in onCreate; stays 0 when the extra is absent and is sent
     * with every request.
     */
    private int equipoId;
    /**
     * Only sent by RemoveFromGroupTask; stays 0 when the "grupo_id" extra is absent.
     */
    private int grupoId;
    private LinearLayout avatarButton;
    private Button deleteButton;
    private EditText nameInput;
    private ImageView avatarImage;
    private Uri imageUri;
    /**
     * Null until a crop result has been decoded, so a save before any crop sends only the name.
     */
    private String avatarBase64;
    /**
     * Working image file shared by the gallery copy, the camera output and the crop step;
     * showAvatarOptions sets it and captureImage replaces it.
     */
    private File tempPhotoFile;
    /**
     * Set to this in onCreate and used by the dialogs and tasks as their context, so it must not
     * be read before onCreate.
     */
    private Activity activity;
    private LinearLayout loadingView;
    private LinearLayout contentView;
    private FrameLayout avatarProgress;

    /**
     * Returns true only when Play Services reports SUCCESS. A fixable problem shows the platform's
     * error dialog under request code 1972, which onActivityResult does not handle. A problem that
     * cannot be fixed logs and closes the screen. Either way the avatar flow stops.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 1972)
                        .show();
            } else {
                AppFlags.log("This device is not supported.");
                finish();
            }

            return false;
        }
        return true;
    }

    /**
     * Copies until read returns -1, writing only the bytesRead filled in each pass; a 2500-byte
     * source copied in full-buffer reads writes 1024, 1024, then 452. Neither stream is closed
     * here, so the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Request code 1 sends the chosen content URI to onActivityResult, which copies it into
     * tempPhotoFile before cropping.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * The keyboard is hidden first so it does not sit over the option dialog.
     */
    private void showAvatarOptions() {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

        String[] opcionesPerfil = AppBellarel.getInstance().getResources()
                .getStringArray(R.array.opciones_avatar);
        ListAdapter adapter = new ArrayAdapter<>(this,
                android.R.layout.select_dialog_item, opcionesPerfil);

        // The fallback to the app's files directory lets a gallery pick still have a file to copy
        // into when external storage is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tempPhotoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
        } else {
            tempPhotoFile = new File(getFilesDir(), "temp_photo.jpg");
        }

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                ConfiguracionEquipoActivity.this);
        builderSingle.setTitle(getString(R.string.seleccionaimagen));

        builderSingle.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 of the opciones_avatar array is the camera; every other index opens the
                // gallery.
                if (which == 0) {
                    captureImage();
                } else {
                    openImagePicker();
                }
            }
        });
        AlertDialog dialogOps = builderSingle.create();
        dialogOps.show();
    }

    /**
     * Nothing happens when checkPlayServices fails. With the permission already granted the
     * options open at once; otherwise request code 1 routes the answer to
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (checkPlayServices()) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The rationale popup is shown only when the platform says the user has refused
                // before; its accept button is what issues the real permission request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final Dialog dialog = new Dialog(ConfiguracionEquipoActivity.this);
                    // sin barra de title
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_pregunta);
                    dialog.setCancelable(true);

                    TextView textView = (TextView) dialog
                            .findViewById(R.id.titulo_popup);
                    textView.setText(getString(R.string.atencion));

                    final TextView text = (TextView) dialog
                            .findViewById(R.id.texto_pregunta);
                    text.setText(R.string.msg_permiso_almacenamiento);

                    FrameLayout bt_cancelar = (FrameLayout) dialog
                            .findViewById(R.id.bt_cancelar);
                    final TextView txt_bt_cancelar = (TextView) dialog.
                            findViewById(R.id.txt_bt_cancelar);
                    bt_cancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // Greys out the cancel label so the accept action stands out; the cancel
                    // button only closes the popup.
                    txt_bt_cancelar.setTextColor(getResources().getColor(R.color.grisSilverChalice));

                    FrameLayout bt_aceptar = (FrameLayout) dialog
                            .findViewById(R.id.bt_aceptar);

                    bt_aceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    });
                    dialog.show();
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            } else {
                showAvatarOptions();
            }
        }
    }

    /**
     * Reuses the popup_pregunta layout as a custom AlertDialog view; only the accept button starts
     * the removal, and cancelling leaves the team untouched.
     */
    private void confirmDeleteTeam() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.popup_pregunta, null);
        dialog.setView(view);
        dialog.setCancelable(true);

        TextView textView = (TextView) view.findViewById(R.id.titulo_popup);
        textView.setText(getString(R.string.eliminar_equipo));

        final TextView text = (TextView) view.findViewById(R.id.texto_pregunta);
        text.setText(getString(R.string.pregunta_eliminar));

        FrameLayout bt_aceptar = (FrameLayout) view.findViewById(R.id.bt_aceptar);
        bt_aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                new RemoveFromGroupTask().start();
            }
        });

        FrameLayout bt_cancelar = (FrameLayout) view.findViewById(R.id.bt_cancelar);
        bt_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Hides the content and shows the loading view until the profile arrives. If the request fails
     * or parses to null, the content stays hidden after the loading view goes away.
     */
    private class FetchProfileTask extends BaseTask<String, Void, Team> {
        private final ApiRequest request = new ApiRequest("perfil/equipo");

        protected Team doInBackground(String... params) {
            try {
                request.putInt("equipo_id", equipoId);
                // Any exception from sending or parsing is printed and turned into a null team,
                // which onPostExecute treats as failure.
                return ResponseParser.parseTeam(request.send(5));
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        protected void onPreExecute() {
            contentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(Team equipo) {
            loadingView.setVisibility(View.GONE);
            if (equipo != null) {
                contentView.setVisibility(View.VISIBLE);

                // The name and avatar are applied only when non-empty, so an empty field from the
                // server leaves the layout's defaults in place.
                if (StringUtils.isNotEmpty(equipo.getName())) {
                    nameInput.setText(equipo.getName());
                }

                if (StringUtils.isNotEmpty(equipo.getAvatar())) {
                    Picasso.get().load(equipo.getAvatar())
                            .into(avatarImage);
                }
            }
        }
    }

    /**
     * Reads the name field while building the request and sends the avatar only when a crop has
     * filled avatarBase64.
     */
    private class SaveTeamTask extends BaseTask<String, Void, ApiResponse> {
        private final ApiRequest request = new ApiRequest("torneos/editar_equipo");
        Dialog progressDialog;

        protected ApiResponse doInBackground(String... params) {
            request.putInt("equipo_id", equipoId);
            request.putString("nombre", nameInput.getText().toString());
            if (StringUtils.isNotEmpty(avatarBase64)) {
                request.putString("avatar", avatarBase64);
            }
            try {
                return ResponseParser.parseResponse(request.send(5));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPreExecute() {
            progressDialog = DialogUtils.showProgressDialog(activity);
        }

        protected void onPostExecute(ApiResponse result) {
            // The progress dialog is closed before the null check, so a failed request simply
            // returns the user to the editable form.
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if (result == null) {
                return;
            }
            // On success the new name goes back to the caller under "equipo_nombre" with result
            // code 205. A non-success reply leaves the screen open with no message.
            if (result.isSuccess()) {
                Intent data = new Intent();
                data.putExtra("equipo_nombre", nameInput.getText().toString());
                setResult(205, data);
                finish();
            }
        }
    }

    /**
     * Removes the team from the group given by grupoId; on success it goes back to MainActivity
     * instead of returning a result to the caller.
     */
    private class RemoveFromGroupTask extends BaseTask<String, Void, ApiResponse> {
        private final ApiRequest request = new ApiRequest("torneos/eliminar_equipo_grupo");
        Dialog progressDialog;

        protected ApiResponse doInBackground(String... params) {
            request.putInt("equipo_id", equipoId);
            request.putInt("grupo_id", grupoId);
            try {
                return ResponseParser.parseResponse(request.send(5));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPreExecute() {
            progressDialog = DialogUtils.showProgressDialog(activity);
        }

        protected void onPostExecute(ApiResponse result) {
            progressDialog.cancel();
            if (result == null) {
                return;
            }
            if (result.isSuccess()) {
                Intent mainIntent = new Intent(activity, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops the screens
                // above it instead of stacking a new copy.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mainIntent);
                finish();
            }
        }
    }

    /**
     * Equal aspect values of 2 and 2 ask CropImage for a square crop of tempPhotoFile, and request
     * code 3 brings the result back.
     */
    private void cropImage() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempPhotoFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        startActivityForResult(intent, 3);
    }

    private void captureImage() {
        // A timestamped name gives each capture its own file rather than the name picked in
        // showAvatarOptions.
        tempPhotoFile = new File(Environment.getExternalStorageDirectory(), "tmp_avatar_"
                + String.valueOf(System.currentTimeMillis()) + ".jpg");
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", tempPhotoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        try {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 1, 2 and 3 are the gallery pick, the camera capture and the crop started
        // in this class.
        switch (requestCode) {
            case 1:
                try {
                    // A cancelled pick gives null data, and the exception that follows is
                    // swallowed, so no crop starts.
                    Uri imageUri = data.getData();
                    try (InputStream inputStream = getContentResolver().openInputStream(imageUri);
                         FileOutputStream fileOutputStream = new FileOutputStream(tempPhotoFile)) {
                        copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                    }
                    // Cropping starts only after the copy block has closed both streams, so the
                    // crop reads a complete file.
                    cropImage();
                } catch (Exception e) {
                    // se ignora el error
                }
                break;

            case 2:
                // The camera was told to write to tempPhotoFile through EXTRA_OUTPUT, so the crop
                // starts from that file, unless the capture was cancelled.
                if (resultCode == RESULT_OK) {
                    cropImage();
                }

                break;

            case 3:
                if (data != null) {
                    try {
                        String path = data.getStringExtra("image-path");
                        // The returned path only gates the step; the bitmap itself is read back
                        // from tempPhotoFile.
                        if (path == null) {

                            return;
                        }

                        Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoFile.getPath());

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Quality 100 keeps the re-encoded JPEG at full quality, so the Base64
                        // string grows with the cropped image size.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byte_arr = stream.toByteArray();

                        // Base64.DEFAULT inserts line breaks into the output.
                        // avatarBase64 stays unset until a crop succeeds, so SaveTeamTask only
                        // sends an avatar after one.
                        avatarBase64 = Base64.encodeToString(byte_arr, Base64.DEFAULT);

                        avatarImage.setImageBitmap(bitmap);

                    } catch (Exception e) {
                        // se ignora el error
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == avatarButton) {
            // When isFl is set the avatar flow is replaced by the pro popup, which matches
            // onCreate showing avatarProgress in the same case.
            if (AppBellarel.getInstance().isFl()) {
                StringUtils.showProPopup(activity);
            } else {
                requestStoragePermission();
            }
        }
        // Separate if blocks rather than else-if; each view matches at most one branch anyway.
        if (v == deleteButton) {
            confirmDeleteTeam();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion_equipo);

        // Analytics work is skipped whenever AppFlags.debug is set, here and in onStart and
        // onStop.
        if (!AppFlags.debug) {
            ((AppBellarel) getApplication()).getTracker(AppBellarel.TrackerType.APP_TRACKER);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("equipo_id")) {
                equipoId = extras.getInt("equipo_id");
            }
            if (extras.containsKey("grupo_id")) {
                grupoId = extras.getInt("grupo_id");
            }
        }

        activity = this;
        // getSupportActionBar is used without a null check, so the theme must supply an action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingView = (LinearLayout) findViewById(R.id.cargando);
        contentView = (LinearLayout) findViewById(R.id.contenedor);
        avatarImage = (ImageView) findViewById(R.id.avatar_equipo);

        avatarButton = (LinearLayout) findViewById(R.id.bt_avatar);
        avatarButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.bt_eliminar_equipo);
        deleteButton.setOnClickListener(this);
        nameInput = (EditText) findViewById(R.id.nombre_equipo);

        avatarProgress = (FrameLayout) findViewById(R.id.pro_avatar);

        if (AppBellarel.getInstance().isFl()) {
            avatarProgress.setVisibility(View.VISIBLE);
        } else {
            avatarProgress.setVisibility(View.GONE);
        }

        // Started last so every view the task touches has already been looked up.
        new FetchProfileTask().start();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.configuracion_equipo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_guardar) {
            // An empty name makes Save do nothing at all, with no message, though the item is
            // still reported as handled.
            if (StringUtils.isNotEmpty(nameInput.getText().toString())) {
                new SaveTeamTask().start();
            }
            return true;
        } else if (id == android.R.id.home) {
            // The up arrow acts like the back key instead of following a parent activity
            // declaration.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // Only a grant for the first requested permission opens the avatar options; a
                // denial or an empty result array leaves the screen as it was.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showAvatarOptions();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop so each reported start has a matching stop.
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

}
