/*
 * Shows one group's standings table, lets the user add participants to that group, and redraws the
 * table after each change. Fragment arguments set the group, tournament and mode fields.
 * onCreateView then starts LoadStandingsTask, whose result is kept in standings and drawn by
 * showStandings. A floating button opens the add-team or add-player dialogs, depending on
 * tipoCompeticion. Each of those dialogs starts a task that posts to the server, and on success
 * runs LoadStandingsTask again. Picking an avatar is a chain: permission check, choose camera or
 * gallery, crop screen, then onActivityResult. That chain leaves a Base64 JPEG in avatarBase64,
 * which the next create or add task sends.
 */
package app.standings;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.bellarel.manager.AppBellarel;
import com.bellarel.manager.ConfiguracionJugadorActivity;
import com.bellarel.manager.EquipoActivity;
import com.bellarel.manager.JugadoresContactosActivity;
import com.bellarel.manager.R;
import com.bellarel.manager.componentes.CircleImageView;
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

import adapter.IncidenciasInfoAdapter;

import api.ApiRequest;
import api.client.ResponseParser;
import api.model.ApiResponse;
import api.model.Incidence;
import api.model.Team;

import util.AppFlags;
import util.StringUtils;

import task.BaseTask;

public class ClassificationFragment extends Fragment {
    /**
     * Read from the fragment arguments in onCreate. A key that is absent leaves the field at 0.
     * The ids are sent as request parameters by the tasks below.
     */
    private int grupoId;
    private int torneoId;
    private int organizadorId;
    /**
     * The value 2 routes the floating button to the team dialogs and rows to EquipoActivity. The
     * value 1 routes to the player dialogs and ConfiguracionJugadorActivity. Any other value,
     * including the default 0, makes the button and row clicks do nothing.
     */
    private int tipoCompeticion;
    /**
     * Chooses the table layout in showStandings: 1 draws columns per incidence, and any other
     * value draws a name and position list. It is also sent with every add, create and import
     * request.
     */
    private int tipoGrupo;
    /**
     * How many rows from the top get a green stripe and from the bottom a red one. Set from the
     * arguments or from setZones.
     */
    private int ascienden;
    private int descienden;
    private View rootView;
    private Activity activity;
    private int fabIcon;
    /**
     * The last non-empty list from LoadStandingsTask. Failed add, create and import tasks redraw
     * from it, so a failed request shows the previous table rather than an empty one.
     */
    private ArrayList standings;
    /**
     * Captain emails gathered from the last loaded standings. They are handed to the contacts
     * screen so it can tell which people are already in the group. It stays null until the first
     * successful load.
     */
    private ArrayList emails;
    /**
     * Holds the teams offered in the import dialog, in the same order as the spinner items. It is
     * non-null only after a non-empty load and before an import starts, so the accept button has
     * nothing to act on otherwise.
     */
    private ArrayList importTeams;

    /**
     * The file the avatar chain works on. The gallery result is copied into it, the crop screen is
     * given its path, and the code 3 result is decoded from it. It must be set before any of those
     * steps runs.
     */
    private File tempPhotoFile;
    private Uri photoUri;
    /**
     * A pending avatar encoded as Base64 JPEG text. It is sent only when non-empty, and
     * AddPlayerTask and CreateTeamTask clear it when they finish, whether or not the request
     * succeeded.
     */
    private String avatarBase64;

    /**
     * Exactly one of these three is meant to be visible at a time. The tasks switch between them
     * before and after each request.
     */
    private LinearLayout contentLayout;
    private LinearLayout loadingLayout;
    private LinearLayout emptyLayout;

    private ListView incidenceList;

    /**
     * Views of the currently open import dialog. showImportTeamDialog stores them here so
     * LoadImportTeamsTask can switch them from the loading state to the spinner when its result
     * arrives.
     */
    private LinearLayout importLoadingLayout;
    private Spinner teamSpinner;
    private TextView spinnerTitle;
    private FrameLayout cancelButton;
    private FrameLayout acceptButton;

    /**
     * The avatar preview of whichever add dialog was built last. The crop result in
     * onActivityResult is drawn into it.
     */
    private ImageView avatarImage;
    private IncidenciasInfoAdapter incidenceAdapter;
    /**
     * Returns true only when Google Play services reports SUCCESS. Otherwise, a resolvable error
     * shows the library's error dialog. An unresolvable one logs and finishes the host activity.
     * Both failure paths return false, so the avatar flow stops there.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS ) {
            if (apiAvailability.isUserResolvableError(result)) {
                apiAvailability.getErrorDialog(activity, result, 1972).show();
            } else {
                AppFlags.log("This device is not supported.");
                activity.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Copies until read returns -1, in chunks of up to 1024 bytes. For example, a 2500 byte stream
     * is written as 1024, 1024 and 452. Neither stream is closed here, so the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Request code 1 is handled in onActivityResult, which copies the chosen image into
     * tempPhotoFile. showAvatarPicker sets that file before it can call this method.
     */
    private void pickImageFromGallery() {
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * Chooser shown by the floating button when tipoCompeticion is 2. Each option opens its own
     * dialog and then cancels the chooser, so only the new dialog stays on screen.
     */
    private void showAddTeamOptions() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_add_equipo, null);
        dialog.setView(dialogView);
        dialog.setCancelable(true);

        LinearLayout createButton = (LinearLayout) dialogView.findViewById(R.id.bt_crear_equipo);
        LinearLayout importButton = (LinearLayout) dialogView.findViewById(R.id.bt_importar_equipo);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateTeamDialog();
                dialog.cancel();
            }
        });
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImportTeamDialog();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Builds the manual add-player form. A non-empty first name starts AddPlayerTask with the
     * first and last name, plus any avatar already waiting in avatarBase64.
     */
    private void showNewPlayerDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_nuevo_jugador, null);
        dialog.setView(dialogView);
        // Resizes the dialog when the keyboard opens, so the buttons under the text fields stay
        // reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setCancelable(true);
        TextView popupTitle = dialogView.findViewById(R.id.titulo_popup);
        popupTitle.setText(activity.getString(R.string.add_participante));
        FrameLayout proLayout = dialogView.findViewById(R.id.pro_avatar);
        // When isFl() is true, the pro marker is shown and the avatar button below opens the pro
        // popup instead of the picker.
        if (AppBellarel.getInstance().isFl()) {
            proLayout.setVisibility(View.VISIBLE);
        } else {
            proLayout.setVisibility(View.GONE);
        }
        final EditText playerName = (EditText) dialogView.findViewById(R.id.nombre);
        final EditText playerLastName = (EditText) dialogView.findViewById(R.id.apellido_1);
        // Overwrites the shared preview field, so a later crop result lands in this dialog and not
        // in an earlier one.
        avatarImage = dialogView.findViewById(R.id.avatar_jugador);
        LinearLayout avatarButton = (LinearLayout) dialogView.findViewById(R.id.bt_avatar);
        avatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the permission or pro dialog appears over this
                // one.
                InputMethodManager imm =(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(playerName.getWindowToken(),0);
                if (AppBellarel.getInstance().isFl()) {
                    StringUtils.showProPopup(activity);
                } else {
                    requestStoragePermission();
                }
            }
        });

        FrameLayout cancelButton = (FrameLayout) dialogView.findViewById(R.id.bt_cancelar);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        FrameLayout acceptButton = (FrameLayout) dialogView.findViewById(R.id.bt_entrar);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first name is required. An empty last name is still sent, as an empty
                // string, and an empty first name leaves the dialog open with nothing sent.
                if (StringUtils.isNotEmpty(playerName.getText().toString())) {
                    AddPlayerTask addPlayerTask = new AddPlayerTask();
                    // The array order matters: AddPlayerTask reads index 0 as nombre and index 1
                    // as apellido_1.
                    addPlayerTask.start(new String[]{playerName.getText().toString(), playerLastName.getText().toString()});
                    dialog.cancel();
                }
            }
        });
        dialog.show();
    }

    /**
     * Sets tempPhotoFile before offering the choice. It uses temp_photo.jpg in external storage
     * when the state is "mounted", the value of Environment.MEDIA_MOUNTED, and otherwise in the
     * app's internal files directory.
     */
    private void showAvatarPicker() {
        String[] options;
        options = AppBellarel.getInstance().getResources().getStringArray(R.array.opciones_avatar);
        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.select_dialog_item, options);
        if ("mounted".equals(Environment.getExternalStorageState())) {
            tempPhotoFile = new File(android.os.Environment.getExternalStorageDirectory(), "temp_photo.jpg");
        } else {
            tempPhotoFile = new File(activity.getFilesDir(), "temp_photo.jpg");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.seleccionaimagen));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 of the opciones_avatar array starts the camera and every other index
                // opens the gallery, so the order of that array decides which is which.
                if (which == 0) {
                    capturePhoto();

                } else {
                    pickImageFromGallery();
                }
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.show();

    }

    /**
     * Entry point of the avatar flow from both add dialogs. Nothing happens unless
     * checkPlayServices passes. With storage write permission already granted it goes straight to
     * showAvatarPicker. Otherwise it asks for it, with request code 1, which
     * onRequestPermissionsResult answers.
     */
    private void requestStoragePermission() {
        if (checkPlayServices()) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // The platform returns true here after an earlier denial that did not block
                // further prompts, so the explanation dialog appears only on a repeat request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // mostrar dialogo de solicitud de explicacion de permiso
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_pregunta);
                    dialog.setCancelable(true);

                    TextView popupTitle = (TextView) dialog.findViewById(R.id.titulo_popup);
                    popupTitle.setText(getString(R.string.atencion));
                    TextView bodyText = (TextView) dialog.findViewById(R.id.texto_pregunta);
                    bodyText.setText(R.string.msg_permiso_almacenamiento);

                    FrameLayout cancelButton = (FrameLayout) dialog.findViewById(R.id.bt_cancelar);
                    TextView cancelText = (TextView) dialog.findViewById(R.id.txt_bt_cancelar);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // Greys the cancel label so the accept button stands out as the main action.
                    cancelText.setTextColor(getResources().getColor(R.color.grisSilverChalice));

                    FrameLayout acceptButton = (FrameLayout) dialog.findViewById(R.id.bt_aceptar);
                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Uses the fragment's requestPermissions, not the activity's, so the
                            // answer arrives in this fragment's onRequestPermissionsResult under
                            // the same code 1.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    dialog.show();
                } else {
                    // mostrar dialogo de solicitud de permiso
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            } else {
                // Permission already held, so the picker opens at once, without the request round
                // trip.
                showAvatarPicker();
            }
        }
    }

    /**
     * The controls stay hidden until LoadImportTeamsTask fills the spinner. Accept imports the
     * selected team by its id and then closes the dialog.
     */
    private void showImportTeamDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_importar_equipo, null);
        dialog.setView(dialogView);
        dialog.setCancelable(true);

        teamSpinner = dialogView.findViewById(R.id.equipos);
        importLoadingLayout = dialogView.findViewById(R.id.cargando);
        spinnerTitle = dialogView.findViewById(R.id.titulo_spinner);
        cancelButton = (FrameLayout) dialogView.findViewById(R.id.bt_cancelar);
        acceptButton = (FrameLayout) dialogView.findViewById(R.id.bt_aceptar);

        // Started before dialog.show. Its onPreExecute hides the spinner and buttons stored in the
        // fields just above, so these must be assigned first.
        LoadImportTeamsTask loadImportTeamsTask = new LoadImportTeamsTask();
        loadImportTeamsTask.start(new String[0]);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the load failed or found no teams, because importTeams is null
                // then. The size check keeps the selected position inside the list.
                if (importTeams != null && importTeams.size() > 0) {
                    if (importTeams.size() > teamSpinner.getSelectedItemPosition()) {
                        ImportTeamTask importTeamTask = new ImportTeamTask();
                        // The id is passed as a string because the task arguments are a String
                        // array. ImportTeamTask sends it as equipo_id.
                        importTeamTask.start(new String[]{"" + ((Team)importTeams.get(teamSpinner.getSelectedItemPosition())).getId()});
                        // Cleared so the list from this dialog is never reused. The next import
                        // dialog loads a fresh one.
                        importTeams = null;
                        dialog.cancel();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Lists the incidence columns of the first team, which are the same ones the header row was
     * built from. It is called only from the header row of a non-empty table, so teams.get(0)
     * always exists there.
     */
    private void showIncidences(final ArrayList teams)
    {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View informationView = inflater.inflate(R.layout.popup_informacion_incidencias, null);
        dialog.setView(informationView);
        dialog.setCancelable(true);
        incidenceList = informationView.findViewById(R.id.listado_incidencias);
        incidenceAdapter = new IncidenciasInfoAdapter(activity, ((Team)teams.get(0)).getIncidences());
        incidenceList.setAdapter(incidenceAdapter);
        // Acciones de los botones
        FrameLayout closeButton = (FrameLayout) informationView.findViewById(R.id.cerrar_info_incidencias);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the activity's window to keep the keyboard hidden before the dialog closes.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds the create-team form with a name field and an optional avatar. A non-empty name
     * starts CreateTeamTask, and an empty name leaves the dialog open.
     */
    private void showCreateTeamDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_crear_equipo, null);
        dialog.setView(dialogView);
        dialog.setCancelable(true);

        FrameLayout proLayout = dialogView.findViewById(R.id.pro_avatar);
        if (AppBellarel.getInstance().isFl()) {
            proLayout.setVisibility(View.VISIBLE);
        } else {
            proLayout.setVisibility(View.GONE);
        }

        final EditText nameinput = (EditText) dialogView.findViewById(R.id.nombre);
        // This local variable and the acceptButton below shadow the import-dialog fields, so
        // building this dialog leaves the fields used by LoadImportTeamsTask untouched.
        FrameLayout cancelButton = (FrameLayout) dialogView.findViewById(R.id.bt_cancelar);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm =(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameinput.getWindowToken(),0);
                dialog.cancel();
            }
        });
        avatarImage = dialogView.findViewById(R.id.avatar_jugador);
        LinearLayout avatarButton = (LinearLayout) dialogView.findViewById(R.id.bt_avatar);
        avatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm =(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameinput.getWindowToken(),0);
                if (AppBellarel.getInstance().isFl()) {
                    StringUtils.showProPopup(activity);
                } else {
                    requestStoragePermission();
                }
            }
        });

        FrameLayout acceptButton = (FrameLayout) dialogView.findViewById(R.id.bt_aceptar);
        // Forces the keyboard open as soon as the form is built, so the name can be typed without
        // a tap. The cancel and accept handlers hide it again.
        InputMethodManager imm =(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the dialog goes away, because it was forced open
                // and would otherwise stay up over the table.
                if (StringUtils.isNotEmpty(nameinput.getText().toString())) {
                    InputMethodManager imm =(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameinput.getWindowToken(),0);
                    CreateTeamTask createTeamTask = new CreateTeamTask();
                    createTeamTask.start(new String[]{nameinput.getText().toString()});
                    dialog.cancel();
                }
            }
        });
        dialog.show();
    }

    /**
     * Opens the crop library's screen on tempPhotoFile with request code 3. onActivityResult later
     * reads the result back from that same path.
     */
    private void startImageCrop() {
        Intent intent = new Intent(activity, CropImage.class);
        intent.putExtra("image-path", tempPhotoFile.getPath());
        intent.putExtra("scale", true);
        // Equal aspect values of 2 and 2 give a 1:1 ratio, so the crop box is square, matching the
        // circular avatars in the table.
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        startActivityForResult(intent, 3);
    }
    /**
     * Opens the camera with request code 2, writing the photo to a new external file. That file
     * replaces the tempPhotoFile chosen by showAvatarPicker, so the crop step later works on the
     * captured photo.
     */
    private void capturePhoto()
    {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The current time in milliseconds goes into the name, so each capture gets its own file.
        tempPhotoFile =  new File(android.os.Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        // FileProvider requires a provider declared under the package name plus .fileprovider,
        // with a path that covers this file. The camera app can then write through a content Uri
        // instead of a raw file path.
        photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", tempPhotoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        try {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the standings of grupoId and redraws the table. It is started from onCreateView,
     * after any successful add, create or import, and when the contacts screen returns
     * RESULT_FIRST_USER.
     */
    private class LoadStandingsTask extends BaseTask {
        private final ApiRequest request = new ApiRequest("torneo/clasificacion_grupo");

        protected ArrayList<Team> fetch(String... strings) {
            try {
                // Each task creates its own ApiRequest, and a new task is built for every run, so
                // parameters never carry over from an earlier request.
                request.putInt("grupo_id", grupoId);
                String jsonResult = request.send(5);
                // Any failure in sending or parsing is printed and turned into a null result,
                // which handleResult treats like an empty list.
                return ResponseParser.parseStandingTeams(jsonResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A non-empty list replaces standings, redraws the table and rebuilds the email list. A
         * null or empty result shows the empty layout and leaves the earlier standings in place.
         */
        protected void handleResult(ArrayList<Team> teams) {
            loadingLayout.setVisibility(View.GONE);
            if (teams != null && teams.size() > 0) {
                contentLayout.setVisibility(View.VISIBLE);
                // The table is drawn from a copy held in standings, so setZones and the failure
                // paths of the other tasks can redraw it later.
                standings = new ArrayList<>(teams);
                showStandings(standings);
                emails = new ArrayList<>();
                // Only teams whose captain email is non-null are added. For example, with four
                // teams of which one has no captain email, the list holds three entries.
                for (Team team : teams) {
                    if (team.getCaptainEmail() != null) {
                        emails.add(team.getCaptainEmail());
                    }
                }
            } else {
                contentLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            emptyLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetch((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ArrayList<Team>) o);
        }
    }

    /**
     * Posts a new participant to the group and reloads the standings on success. Its arguments
     * must hold the first name at index 0 and the last name at index 1.
     */
    private class AddPlayerTask extends BaseTask {
        private final ApiRequest request = new ApiRequest("torneos/add_participante_grupo");

        protected ApiResponse fetch(String... strings) {
            request.putInt("torneo_id", torneoId);
            request.putInt("grupo_id", grupoId);
            request.putInt("tipo_grupo", tipoGrupo);
            request.putString("nombre", strings[0]);
            request.putString("apellido_1", strings[1]);
            // The avatar is sent only when one was picked and cropped since the last create or add
            // task finished.
            if (StringUtils.isNotEmpty(avatarBase64)) {
                request.putString("avatar", avatarBase64);
            }
            try {
                String jsonResult = request.send(5);
                return ResponseParser.parseResponse(jsonResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleResult(ApiResponse apiResponse) {
            loadingLayout.setVisibility(View.GONE);
            // Cleared on success and failure alike, so after a failed request the user has to pick
            // the avatar again.
            avatarBase64 = null;
            if (apiResponse != null && apiResponse.isSuccess()) {
                // On success the table is fetched again rather than edited locally, so it reflects
                // the server's order and values.
                LoadStandingsTask loadStandingsTask = new LoadStandingsTask();
                loadStandingsTask.start(new String[0]);
            } else {
                // On failure the previous standings are redrawn. If none were ever loaded,
                // showStandings shows the empty layout instead.
                contentLayout.setVisibility(View.VISIBLE);
                showStandings(standings);
            }
        }

        @Override
        protected void onPreExecute() {
            emptyLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetch((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ApiResponse) o);
        }
    }

    /**
     * Same request and result handling as AddPlayerTask, but it sends one name, from index 0 of
     * the arguments, to the team creation endpoint.
     */
    private class CreateTeamTask extends BaseTask {
        private final ApiRequest request = new ApiRequest("torneos/crear_equipo");

        protected ApiResponse fetch(String... strings) {
            request.putInt("torneo_id", torneoId);
            request.putInt("grupo_id", grupoId);
            request.putInt("tipo_grupo", tipoGrupo);
            request.putString("nombre", strings[0]);
            if (StringUtils.isNotEmpty(avatarBase64)) {
                request.putString("avatar", avatarBase64);
            }
            try {
                String jsonResult = request.send(5);
                return ResponseParser.parseResponse(jsonResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleResult(ApiResponse apiResponse) {
            loadingLayout.setVisibility(View.GONE);
            avatarBase64 = null;
            if (apiResponse != null && apiResponse.isSuccess()) {
                LoadStandingsTask loadStandingsTask = new LoadStandingsTask();
                loadStandingsTask.start(new String[0]);
            } else {
                contentLayout.setVisibility(View.VISIBLE);
                showStandings(standings);
            }
        }

        @Override
        protected void onPreExecute() {
            emptyLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(final Object[] objects) {
            return fetch((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ApiResponse) o);
        }
    }

    /**
     * Adds an existing team, whose id is at index 0 of the arguments, to the group. Unlike the
     * create and add tasks, it neither sends nor clears avatarBase64.
     */
    private class ImportTeamTask extends BaseTask {
        private final ApiRequest request = new ApiRequest("torneos/importar_equipo");

        protected ApiResponse fetch(String... strings) {
            request.putInt("torneo_id", torneoId);
            request.putInt("grupo_id", grupoId);
            request.putInt("tipo_grupo", tipoGrupo);
            request.putString("equipo_id", strings[0]);
            try {
                String jsonResult = request.send(5);
                return ResponseParser.parseResponse(jsonResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleResult(ApiResponse apiResponse) {
            loadingLayout.setVisibility(View.GONE);
            if (apiResponse != null && apiResponse.isSuccess()) {
                LoadStandingsTask loadStandingsTask = new LoadStandingsTask();
                loadStandingsTask.start(new String[0]);
            } else {
                contentLayout.setVisibility(View.VISIBLE);
                showStandings(standings);
            }
        }

        @Override
        protected void onPreExecute() {
            emptyLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetch((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ApiResponse) o);
        }
    }

    /**
     * Loads the teams the organizer can import into this group and fills the import dialog's
     * spinner. It works only on the dialog views stored in the fields by showImportTeamDialog.
     */
    private class LoadImportTeamsTask extends BaseTask {
        private final ApiRequest request = new ApiRequest("torneos/equipos_importar");

        protected ArrayList<Team> fetch(String... strings) {
            try {
                request.putInt("grupo_id", grupoId);
                request.putInt("organizador_id", organizadorId);
                String jsonResult = request.send(5);
                return ResponseParser.parseAvailableTeams(jsonResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleResult(ArrayList<Team> teams) {
            // The team names are added in list order, so spinner position i is the team at index i
            // of importTeams, the match the accept handler relies on.
            if (teams != null && teams.size() > 0) {
                teamSpinner.setEnabled(true);
                importTeams = new ArrayList<>(teams);
                ArrayList<String> teamNames = new ArrayList<>();
                for (Team team : teams) {
                    teamNames.add(team.getName());
                }
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, teamNames);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                teamSpinner.setAdapter(spinnerAdapter);
            } else {
                // With no teams, the spinner is disabled and shows a single no_hay_equipos item.
                // importTeams stays null, so accept does nothing.
                importTeams = null;
                teamSpinner.setEnabled(false);
                ArrayList<String> teamNames = new ArrayList<>();
                teamNames.add(activity.getString(R.string.no_hay_equipos));
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, teamNames);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                teamSpinner.setAdapter(spinnerAdapter);
            }
            // Runs on both branches: the loading indicator is swapped for the title, spinner and
            // both buttons.
            importLoadingLayout.setVisibility(View.GONE);
            spinnerTitle.setVisibility(View.VISIBLE);
            teamSpinner.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            acceptButton.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            importLoadingLayout.setVisibility(View.VISIBLE);
            spinnerTitle.setVisibility(View.GONE);
            teamSpinner.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetch((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ArrayList<Team>) o);
        }
    }

    /**
     * Updates the promotion and relegation counts and redraws at once from the stored standings.
     * It needs onCreateView to have run, since showStandings reads rootView.
     */
    public void setZones(int ascienden, int descienden) {
        this.ascienden = ascienden;
        this.descienden = descienden;
        showStandings(standings);
    }

    /**
     * Rebuilds the whole table from the given list. A null or empty list shows the empty layout.
     * tipoGrupo 1 draws a header of position, name and one column per incidence of the first team,
     * then one row per team. Any other tipoGrupo draws avatar and name with a position text on the
     * right. Rows open a team or player screen according to tipoCompeticion.
     */
    public void showStandings(final ArrayList teams) {
        TableLayout tabla = (TableLayout)rootView.findViewById(R.id.tabla);
        // Clearing first lets this method be called again and again, from setZones and every task
        // result, without stacking old rows.
        tabla.removeAllViews();
        tabla.setColumnStretchable(1, true);
        // Stretching every column also covers column 1, which the line before stretches on its
        // own.
        tabla.setStretchAllColumns(true);
        // Sizes below are in dp, multiplied by this density and cut to an int. For example, 13 dp
        // at density 1.5 gives 19.5, which becomes 19 pixels.
        float dscale = activity.getResources().getDisplayMetrics().density;

        if (teams == null || teams.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            // This branch assumes every team has the same incidences, in the same order as the
            // first team's, because the header columns come only from the first team.
            if (tipoGrupo == 1) {
                emptyLayout.setVisibility(View.GONE);
                TableRow tablaFila = new TableRow(activity);
                tablaFila.setBackgroundResource(R.drawable.celda_tabla);

                // The header gets 12 dp above and below. At density 2.0 that is 24 pixels each
                // side.
                int padding = (int)(12.0f * dscale);
                tablaFila.setPadding(0,padding,0,padding);
                TableLayout.LayoutParams margenFila = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tablaFila.setLayoutParams(margenFila);
                tablaFila.setGravity(Gravity.CENTER_VERTICAL);

                // Tapping the header opens the incidence legend for the first team's columns.
                tablaFila.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showIncidences(teams);
                    }
                });

                TextView integrante = new TextView(activity);
                tablaFila.addView(integrante);
                integrante.setSingleLine(true);
                integrante.setText(activity.getString(R.string.ps));
                integrante.setTypeface(null, Typeface.BOLD);
                integrante.setTextColor(activity.getResources().getColor(R.color.gris_claro));
                integrante.setGravity(Gravity.LEFT);
                integrante.setSingleLine(true);

                // Layout params exist only after addView, which is why each view is added to its
                // row before its params are cast and changed.
                ViewGroup.MarginLayoutParams margenInt = (ViewGroup.MarginLayoutParams) integrante.getLayoutParams();
                margenInt.setMargins((int)(13.0f * dscale), 0, 0, 0);
                int minpadding = (int)(2.0f * dscale);
                integrante.setPadding(minpadding, minpadding, minpadding, minpadding);
                TextView nombre = new TextView(activity);
                tablaFila.addView(nombre);
                nombre.setText(activity.getString(R.string.nombre));
                nombre.setTypeface(null, Typeface.BOLD);
                nombre.setTextColor(activity.getResources().getColor(R.color.gris_claro));
                nombre.setGravity(Gravity.CENTER);
                nombre.setSingleLine(true);

                // One header cell per incidence of the first team. For example, a first team with
                // five incidences gives seven header columns in all.
                Team primerEquipo = (Team)teams.get(0);
                for (Incidence incidence : primerEquipo.getIncidences()) {
                    TextView incidencia = new TextView(activity);
                    incidencia.setSingleLine(true);
                    incidencia.setText(incidence.getName());
                    incidencia.setTypeface(null, Typeface.BOLD);
                    incidencia.setTextColor(activity.getResources().getColor(R.color.gris_claro));
                    incidencia.setGravity(Gravity.CENTER);
                    incidencia.setSingleLine(true);

                    int minpadding2 = (int)(2.0f * dscale);
                    incidencia.setPadding(minpadding2, minpadding2, minpadding2, minpadding2);
                    tablaFila.addView(incidencia);
                }
                tabla.addView(tablaFila);

                // Builds one row per team. The position shown is the list index plus one, so the
                // server's order is the displayed ranking.
                for (int indice = 0; indice < teams.size(); indice++)
                {
                    final Team team = (Team)teams.get(indice);
                    tablaFila = new TableRow(activity);
                    tablaFila.setBackgroundResource(R.drawable.celda_tabla);
                    tablaFila.setGravity(Gravity.CENTER_VERTICAL);

                    int padding2 = (int)(8.0f * dscale);
                    tablaFila.setPadding(0,padding2,0,padding2);

                    // Holds a 2 dp stripe and the position number. The stripe stays hidden unless
                    // the row falls in a promotion or relegation zone.
                    LinearLayout layoutColor = new LinearLayout(activity);
                    View rayita = new View(activity);
                    layoutColor.addView(rayita);

                    rayita.setBackgroundResource(R.color.blanco);
                    ViewGroup.LayoutParams margenRayita = rayita.getLayoutParams();
                    margenRayita.width = (int)(2.0f * dscale);
                    margenRayita.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    rayita.setVisibility(View.GONE);
                    rayita.setLayoutParams(margenRayita);
                    layoutColor.setPadding((int)(2.0f * dscale),0,0,0);

                    // For example, with 10 teams, ascienden 2 and descienden 3, indexes 0 and 1
                    // turn green and indexes 7, 8 and 9 turn red.
                    if ((indice + 1) <= ascienden) {
                        rayita.setVisibility(View.VISIBLE);
                        rayita.setBackgroundColor(activity.getResources().getColor(R.color.verde_bellarel));
                    }

                    // This check runs after the green one, so red wins where the zones overlap.
                    // With 3 teams and both counts at 2, index 1 ends up red.
                    if (indice >= teams.size() - descienden) {
                        rayita.setVisibility(View.VISIBLE);
                        rayita.setBackgroundColor(activity.getResources().getColor(R.color.rojo_google));
                    }

                    TextView numero = new TextView(activity);
                    layoutColor.addView(numero);
                    numero.setText("" + (indice + 1));
                    numero.setMaxEms(8);

                    numero.setTypeface(null, Typeface.BOLD);
                    numero.setSingleLine(true);
                    numero.setTextColor(Color.parseColor("#535353"));
                    numero.setGravity(Gravity.LEFT);
                    ViewGroup.MarginLayoutParams margenNumero = (ViewGroup.MarginLayoutParams)numero.getLayoutParams();
                    margenNumero.setMargins((int)(15.0f * dscale),0,0,0);

                    tablaFila.addView(layoutColor);

                    LinearLayout linearLayout = new LinearLayout(activity);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setGravity(Gravity.CENTER_VERTICAL);

                    // A missing or empty avatar URL leaves the circle empty, with only its grey
                    // border. Otherwise Picasso loads the image into it.
                    CircleImageView avatarImageView = new CircleImageView(activity);
                    avatarImageView.setBorderWidth((int)(1.0f * dscale));
                    avatarImageView.setBorderColor(Color.parseColor("#d1d1d1"));
                    if (StringUtils.isNotEmpty(team.getAvatar())) {
                        Picasso.get().load(team.getAvatar()).into(avatarImageView);
                    }

                    TextView integrantesTV = new TextView(activity);
                    // An empty name leaves the label blank. Long names are cut to one line with an
                    // ellipsis at the end.
                    if (StringUtils.isNotEmpty(team.getName())) {
                        integrantesTV.setText(team.getName());
                    }
                    integrantesTV.setMaxEms(8);
                    integrantesTV.setTypeface(null, Typeface.BOLD);
                    integrantesTV.setSingleLine(true);
                    integrantesTV.setEllipsize(TextUtils.TruncateAt.END);
                    integrantesTV.setHorizontallyScrolling(true);
                    integrantesTV.setTextColor(Color.parseColor("#535353"));
                    integrantesTV.setGravity(Gravity.LEFT);

                    linearLayout.addView(avatarImageView);
                    ViewGroup.MarginLayoutParams layoutparams = (ViewGroup.MarginLayoutParams)avatarImageView.getLayoutParams();
                    // The avatar gets the row padding as side margins and a fixed size of 30 dp,
                    // which is 60 pixels at density 2.0.
                    layoutparams.setMargins(padding2, 0, padding2, 0);
                    int sizeImg = (int)(30.0f * dscale);
                    layoutparams.width = layoutparams.height = sizeImg;
                    linearLayout.addView(integrantesTV);
                    tablaFila.addView(linearLayout);

                    // One cell per incidence. The first cell is drawn bold in the darker grey, and
                    // an empty value shows a light "-".
                    for (Incidence incidence : team.getIncidences()) {
                        TextView resultado = new TextView(activity);
                        resultado.setText(incidence.getValue());
                        resultado.setTextColor(activity.getResources().getColor(R.color.gris_claro));
                        // indexOf searches the team's own list, so index 0 refers to that team's
                        // first incidence.
                        if (team.getIncidences().indexOf(incidence) == 0) {
                            resultado.setTextColor(activity.getResources().getColor(R.color.gris_oscuro));
                            resultado.setTypeface(null, Typeface.BOLD);
                        } else {
                            resultado.setTextColor(activity.getResources().getColor(R.color.gris_claro));
                        }
                        if (StringUtils.isNotEmpty(incidence.getValue())) {
                            resultado.setText(incidence.getValue());
                        } else {
                            resultado.setText("-");
                            resultado.setTextColor(Color.parseColor("#d2d2d2"));
                        }
                        resultado.setGravity(Gravity.CENTER);
                        resultado.setSingleLine(true);
                        tablaFila.addView(resultado);
                        // Params are read after addView, for the same reason as above, to put a
                        // small margin around each value cell.
                        ViewGroup.MarginLayoutParams margenGF = (ViewGroup.MarginLayoutParams)resultado.getLayoutParams();
                        margenGF.setMargins(minpadding, minpadding, minpadding, minpadding);
                    }
                    tabla.addView(tablaFila);
                    // The listener captures this row's team, so each row opens the screen for its
                    // own team or captain.
                    tablaFila.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Team mode opens EquipoActivity with the team's id, name and avatar.
                            // Player mode opens ConfiguracionJugadorActivity with the captain id
                            // as the player id. Other modes ignore the tap.
                            if (tipoCompeticion == 2) {
                                Intent intent = new Intent(activity, EquipoActivity.class);
                                Bundle extras = new Bundle();
                                extras.putInt("equipo_id", team.getId());
                                extras.putString("equipo_nombre", team.getName());
                                extras.putInt("grupo_id", grupoId);
                                extras.putString("url_avatar", team.getAvatar());
                                extras.putInt("tipo_grupo", tipoGrupo);
                                extras.putInt("tipo_competicion", tipoCompeticion);
                                intent.putExtras(extras);
                                startActivity(intent);
                            } else if (tipoCompeticion == 1) {
                                Intent intent = new Intent(activity, ConfiguracionJugadorActivity.class);
                                Bundle extras = new Bundle();
                                extras.putInt("jugador_id", team.getCaptainId());
                                extras.putInt("grupo_id", grupoId);
                                extras.putInt("tipo_competicion", tipoCompeticion);
                                extras.putString("url_avatar", team.getAvatar());
                                intent.putExtras(extras);
                                startActivity(intent);
                            }
                        }
                    });
                }
            } else {
                // Non-table layout: a header with an empty first cell and the fase label, then
                // rows with avatar, name and a right-aligned position.
                emptyLayout.setVisibility(View.GONE);
                TableRow tablaFila = new TableRow(activity);
                tablaFila.setBackgroundResource(R.drawable.celda_tabla);
                TableLayout.LayoutParams margenFila = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tablaFila.setLayoutParams(margenFila);
                tablaFila.setGravity(Gravity.CENTER_VERTICAL);

                int padding3 = (int)(12.0f * dscale);
                tablaFila.setPadding(0,padding3,0,padding3);
                TextView integrante = new TextView(activity);
                tablaFila.addView(integrante);
                integrante.setSingleLine(true);
                // The first header cell is left empty so that fase sits over the position column
                // on the right.
                integrante.setText("");
                integrante.setTypeface(null, Typeface.BOLD);
                integrante.setTextColor(activity.getResources().getColor(R.color.gris_claro));
                integrante.setGravity(Gravity.LEFT);
                ViewGroup.MarginLayoutParams margenInt = (ViewGroup.MarginLayoutParams)integrante.getLayoutParams();
                margenInt.setMargins((int)(15.0f * dscale),0,0,0);


                TextView posicion = new TextView(activity);
                tablaFila.addView(posicion);
                posicion.setSingleLine(true);
                posicion.setText(activity.getString(R.string.fase));
                posicion.setTypeface(null, Typeface.BOLD);
                posicion.setTextColor(activity.getResources().getColor(R.color.gris_claro));
                posicion.setGravity(Gravity.RIGHT);
                ViewGroup.MarginLayoutParams margenPosi = (ViewGroup.MarginLayoutParams) posicion.getLayoutParams();
                // 26 dp of right margin, used on both the header and the row cells, keeps the
                // label and the values aligned.
                int posmar = (int)(26.0f * dscale);
                margenPosi.setMargins(0, 0, posmar, 0);
                tabla.addView(tablaFila);

                // Rows are added in list order. Unlike the other branch, no number or zone stripe
                // is drawn here, so ascienden and descienden have no effect.
                for (final Object obj : teams) {
                    final Team team = (Team)obj;
                    tablaFila = new TableRow(activity);
                    tablaFila.setBackgroundResource(R.drawable.celda_tabla);
                    tablaFila.setGravity(Gravity.CENTER_VERTICAL);
                    int padding4 = (int)(8.0f * dscale);
                    tablaFila.setPadding(0,padding4,0,padding4);

                    LinearLayout linearLayout = new LinearLayout(activity);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setGravity(Gravity.CENTER_VERTICAL);

                    CircleImageView avatarImageView = new CircleImageView(activity);
                    avatarImageView.setBorderWidth((int)(1.0f * dscale));
                    avatarImageView.setBorderColor(Color.parseColor("#d1d1d1"));
                    if (StringUtils.isNotEmpty(team.getAvatar())) {
                        Picasso.get().load(team.getAvatar()).into(avatarImageView);
                    }

                    TextView integrantesTV = new TextView(activity);
                    integrantesTV.setText(team.getName());
                    integrantesTV.setMaxEms(8);
                    integrantesTV.setTypeface(null, Typeface.BOLD);
                    integrantesTV.setSingleLine(true);
                    integrantesTV.setTextColor(Color.parseColor("#535353"));
                    integrantesTV.setGravity(Gravity.LEFT);

                    linearLayout.addView(avatarImageView);
                    ViewGroup.MarginLayoutParams layoutparams = (ViewGroup.MarginLayoutParams)avatarImageView.getLayoutParams();
                    layoutparams.setMargins(padding4, 0, padding4, 0);
                    int sizeImg = (int)(30.0f * dscale);
                    layoutparams.width = layoutparams.height = sizeImg;
                    linearLayout.addView(integrantesTV);
                    tablaFila.addView(linearLayout);

                    tablaFila.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (tipoCompeticion == 2) {
                                Intent intent = new Intent(activity, EquipoActivity.class);
                                Bundle extras = new Bundle();
                                extras.putInt("equipo_id", team.getId());
                                extras.putString("equipo_nombre", team.getName());
                                extras.putInt("grupo_id", grupoId);
                                extras.putString("url_avatar", team.getAvatar());
                                extras.putInt("tipo_grupo", tipoGrupo);
                                extras.putInt("tipo_competicion", tipoCompeticion);
                                intent.putExtras(extras);
                                startActivity(intent);
                            } else if (tipoCompeticion == 1) {
                                Intent intent = new Intent(activity, ConfiguracionJugadorActivity.class);
                                Bundle extras = new Bundle();
                                extras.putInt("jugador_id", team.getCaptainId());
                                extras.putInt("grupo_id", grupoId);
                                extras.putInt("tipo_competicion", tipoCompeticion);
                                extras.putString("url_avatar", team.getAvatar());
                                intent.putExtras(extras);
                                startActivity(intent);
                            }
                        }
                    });

                    TextView resultado = new TextView(activity);
                    tablaFila.addView(resultado);
                    resultado.setSingleLine(true);
                    // An empty or missing position shows as a blank cell, not a placeholder.
                    if (StringUtils.isNotEmpty(team.getPosition())) {
                        resultado.setText(team.getPosition());
                    } else {
                        resultado.setText("");
                    }
                    resultado.setTextColor(activity.getResources().getColor(R.color.gris_claro));
                    resultado.setGravity(Gravity.RIGHT);
                    resultado.setSingleLine(true);

                    ViewGroup.MarginLayoutParams margenRes = (ViewGroup.MarginLayoutParams) resultado.getLayoutParams();
                    int resmar = (int) (26.0f * dscale);
                    margenRes.setMargins(0, 0, resmar, 0);
                    tabla.addView(tablaFila);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 is the gallery pick, 2 the camera capture, 3 the crop screen, 4 the
        // contacts screen. resultCode is only checked for 2 and 4, so for 1 and 3 a cancelled
        // screen still enters its branch.
        if (requestCode == 1)
        {
            try
            {
                //cuando viene de elegir imagen de la galeria
                final InputStream inputStream = activity.getContentResolver().openInputStream(data.getData());
                // Copies the picked image into tempPhotoFile so the crop screen works on a local
                // file path instead of the gallery's Uri.
                final FileOutputStream fileOutputStream = new FileOutputStream(tempPhotoFile);
                copyStream(inputStream, fileOutputStream);
                fileOutputStream.close();
                inputStream.close();
                // Runs only when the copy finished without an exception. A cancelled pick has no
                // data, so it ends in the empty catch and no crop starts.
                startImageCrop();
            }catch (Exception e) {
            }

        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Only a confirmed capture opens the crop screen. A cancelled camera leaves the dialog
            // as it was.
            startImageCrop();
        }

        if (requestCode == 3) {
            // A result carrying no image-path extra ends the method here, so nothing is decoded.
            if (data != null) {
                try {
                    if (data.getStringExtra("image-path") == null)  {
                        return;
                    }
                    // The crop result is read back from tempPhotoFile. If the file can't be
                    // decoded, decodeFile returns null, and the following call throws into the
                    // empty catch, leaving the avatar unchanged.
                    final Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoFile.getPath());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    // JPEG quality 100, then Base64 with DEFAULT flags, which wrap the text in
                    // lines. That string goes out as the avatar parameter of the next create or
                    // add request.
                    avatarBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    // The preview appears in the dialog built last, because the avatarImage field
                    // points there.
                    avatarImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                }
            }
        }

        if (requestCode == 4) {
            // Reloads the standings only when the contacts screen returns RESULT_FIRST_USER. Any
            // other result leaves the table unchanged.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                LoadStandingsTask loadStandingsTask = new LoadStandingsTask();
                loadStandingsTask.start(new String[0]);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // A Bundle of arguments must have been set. containsKey is called on it with no null
        // check.
        Bundle bn = getArguments();
        // Obteniendo informacion
        if (bn.containsKey("grupo_id")) {
            grupoId = bn.getInt("grupo_id");
        }
        if (bn.containsKey("organizador_id")) {
            organizadorId = bn.getInt("organizador_id");
        }
        if (bn.containsKey("torneo_id")) {
            torneoId = bn.getInt("torneo_id");
        }
        if (bn.containsKey("tipo_grupo")) {
            tipoGrupo = bn.getInt("tipo_grupo");
        }
        if (bn.containsKey("tipo_competicion")) {
            tipoCompeticion = bn.getInt("tipo_competicion");
        }
        if (bn.containsKey("ascienden")) {
            ascienden = bn.getInt("ascienden");
        }
        if (bn.containsKey("descienden")) {
            descienden = bn.getInt("descienden");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The three state layouts are looked up here. Every task and showStandings need them, so
        // nothing that uses them may run before this method.
        rootView = inflater.inflate(R.layout.fragment_clasificacion, container, false);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.contenido);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.cargando);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.sin_datos);

        // creacion de FAB
        if (tipoCompeticion == 1) {
            fabIcon = R.drawable.ic_add_jugador;
        } else {
            fabIcon = R.drawable.ic_add_equipo;
        }
        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.fragment_clasificacion);

        // The button is attached to the root frame at the bottom right corner.
        FloatingActionButton fab = new FloatingActionButton.Builder(getActivity(), frame)
                .withDrawable(activity.getResources().getDrawable(fabIcon))
                .withButtonColor(activity.getResources().getColor(R.color.amarilloSupernova))
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 8, 17)
                .create();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value 2 opens the team chooser. The value 1 builds a chooser between the
                // manual form and the contacts screen. Any other value does nothing.
                if (tipoCompeticion == 2) {
                    showAddTeamOptions();
                } else if(tipoCompeticion == 1) {
                    final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.popup_crear_jugador, null);
                    dialog.setView(dialogView);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);

                    LinearLayout manual = (LinearLayout) dialogView.findViewById(R.id.tipo_manual);
                    LinearLayout automatico = (LinearLayout) dialogView.findViewById(R.id.tipo_automatico);
                    manual.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showNewPlayerDialog();
                            dialog.cancel();
                        }
                    });
                    automatico.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hands the contacts screen the captain emails and the same ids the
                            // add tasks send, so it can add players to this group itself.
                            Intent intent = new Intent(activity, JugadoresContactosActivity.class);
                            Bundle extras = new Bundle();
                            extras.putStringArrayList("correos", emails);
                            extras.putInt("tipo_competicion",tipoCompeticion);
                            extras.putInt("grupo_id", grupoId);
                            extras.putInt("torneo_id", torneoId);
                            extras.putInt("tipo_grupo", tipoGrupo);
                            intent.putExtras(extras);
                            // Request code 4 ties its result to the reload branch in
                            // onActivityResult.
                            startActivityForResult(intent, 4);
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
            }
        });
        // Loads the table every time the view is created, so a recreated view gets fresh data
        // instead of the old standings.
        LoadStandingsTask loadStandingsTask = new LoadStandingsTask();
        loadStandingsTask.start(new String[0]);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    showAvatarPicker();
                }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
