/*
 * Shows the players of one team and lets the user add new ones, either typed in by hand or picked
 * from contacts. onCreate reads the team's ids and name from the launching intent, wires the list,
 * the floating add button and the scroll handling, then starts LoadPlayersTask. That task fetches
 * the players by equipo_id, fills the list adapter and rebuilds the emails list that the contacts
 * screen receives. The manual dialog can attach an avatar through a chain of steps: a permission
 * check, a camera or gallery choice, a copy into photoFile, then the crop screen, whose output is
 * stored in avatarBase64 for AddPlayerTask to send. Every screen launched from here returns
 * through onActivityResult, which tells the results apart by request codes 1 to 6 and then renames
 * the title, finishes, reloads or continues the avatar steps.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.bellarel.manager.componentes.FloatingActionButton;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import adapter.PlayerAdapter;

import api.client.ResponseParser;

import api.model.ApiResponse;
import api.model.Player;

import util.AppFlags;
import util.StringUtils;

import api.ApiRequest;

import analytics.AnalyticsHelper;

import task.BaseTask;

public class EquipoActivity
    extends AppCompatActivity
{

    /**
     * Holds this activity so the anonymous listeners and inner tasks can use it as a Context
     * without qualifying the outer this.
     */
    private Activity activity;
    private ListView jugadoresList;
    private TextView tituloLista;
    private LinearLayout emptyLayout;
    private LinearLayout loadingLayout;
    /**
     * Raw list of the loaded players' emails, passed to the contacts screen as "correos". It stays
     * null until a load returns at least one player.
     */
    private ArrayList emails;
    /**
     * First visible row index seen by the previous onScroll call; each new index is compared with
     * it to tell scroll direction.
     */
    int lastFirstVisiblePosition;
    /**
     * These ints stay 0 when the launching intent lacks the matching extra.
     */
    private int equipoId;
    private int tipoCompeticion;
    private int grupoId;
    private String equipoNombre;
    private String urlAvatar;
    private ImageView avatarView;
    /**
     * Base64 of the cropped avatar JPEG, or null for no avatar. It is cleared when the new-player
     * dialog opens and after every add attempt, so an image never carries over to another player.
     */
    private String avatarBase64;
    /**
     * Working image file shared by the gallery copy, the camera output and the crop screen.
     * showAvatarDialog sets it, and launchCamera replaces it with a timestamped file.
     */
    private File photoFile;
    private Uri photoUri;
    boolean scrollingUp;

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the library's
     * resolution dialog if the user can fix the error, or logs and finishes the activity if not;
     * both of those paths return false, so the caller does not go on.
     */
    private boolean checkPlayServices()
    {
        int status =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS)
        {
            if (GoogleApiAvailability.getInstance()
                .isUserResolvableError(status))
            {
                GoogleApiAvailability.getInstance()
                    .getErrorDialog(this, status, 1972)
                    .show();
            } else
            {
                AppFlags.log("This device is not supported.");
                finish();
            }
            return false;
        }

        return true;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; e.g. a 2500-byte source is written as
     * 1024, 1024 and 452 bytes. Neither stream is closed here, so the caller owns both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[1024];
        int count;
        while (-1 != (count = in.read(buf)))
        {
            out.write(buf, 0, count);
        }
    }

    private void pickImageFromGallery()
    {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        // Request code 3: onActivityResult copies the picked content into photoFile and then opens
        // the crop screen.
        startActivityForResult(i, 3);
    }

    /**
     * Offers camera or gallery from the opciones_avatar string array. It first picks photoFile on
     * external storage when mounted, otherwise in the app's files directory, because the gallery
     * path writes into that file.
     */
    private void showAvatarDialog()
    {
        AppBellarel instance = AppBellarel.getInstance();
        String seleccionaAvatar[] =
            instance.getResources().getStringArray(R.array.opciones_avatar);
        ArrayAdapter<String> adapter =
            new ArrayAdapter<>(this, android.R.layout.select_dialog_item, seleccionaAvatar);

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            photoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
        } else
        {
            photoFile = new File(getFilesDir(), "temp_photo.jpg");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.seleccionaimagen));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Position 0 of opciones_avatar must be the camera entry; every other position
                // opens the gallery.
                if (id == 0)
                {
                    launchCamera();
                } else
                {
                    pickImageFromGallery();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Gatekeeper for the avatar picker, and only runs when Play services are available. With
     * write-storage permission already granted it opens the picker directly. Otherwise it asks for
     * the permission under request code 1, first showing an explanatory popup when Android says a
     * rationale is due. A grant then reopens the picker from onRequestPermissionsResult.
     */
    private void checkStoragePermission()
    {
        if (checkPlayServices())
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    // Custom yes/no popup: cancel only dismisses it, while accept dismisses it and
                    // then makes the system permission request.
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_pregunta);
                    dialog.setCancelable(true);

                    TextView tituloPopup =
                        (TextView) dialog.findViewById(R.id.titulo_popup);
                    tituloPopup.setText(getString(R.string.atencion));

                    TextView texto =
                        (TextView) dialog.findViewById(R.id.texto_pregunta);
                    texto.setText(R.string.msg_permiso_almacenamiento);

                    FrameLayout bt_cancelar =
                        (FrameLayout) dialog.findViewById(R.id.bt_cancelar);
                    TextView txt_bt_cancelar =
                        (TextView) dialog.findViewById(R.id.txt_bt_cancelar);

                    bt_cancelar.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });

                    txt_bt_cancelar.setTextColor(
                        getResources().getColor(R.color.grisSilverChalice));
                    FrameLayout bt_aceptar =
                        (FrameLayout) dialog.findViewById(R.id.bt_aceptar);
                    bt_aceptar.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                            // Request code 1 must match the case handled in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(
                                activity,
                                new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                        }
                    });
                    dialog.show();
                } else
                {
                    ActivityCompat.requestPermissions(
                        activity,
                        new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                }
            } else
            {
                showAvatarDialog();
            }
        }
    }

    /**
     * Builds the manual add dialog with name and surname fields and an optional avatar button. Its
     * accept button starts AddPlayerTask and closes the dialog.
     */
    private void showNewPlayerDialog()
    {
        final AlertDialog dialog =
            new AlertDialog.Builder(activity).create();
        LayoutInflater inflater =
            activity.getLayoutInflater();
        View dialogView =
            inflater.inflate(R.layout.popup_nuevo_jugador, null);
        dialog.setView(dialogView);
        // ADJUST_RESIZE makes the dialog shrink instead of being covered when the keyboard opens.
        dialog.getWindow()
            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setCancelable(true);
        FrameLayout avatarLayout =
            (FrameLayout) dialogView.findViewById(R.id.pro_avatar);
        // The avatar section is visible only when isFl() is true, and the button below checks the
        // same flag again.
        if (AppBellarel.getInstance()
            .isFl())
        {
            avatarLayout.setVisibility(View.VISIBLE);
        } else
        {
            avatarLayout.setVisibility(View.GONE);
        }
        final EditText nameInput =
            (EditText) dialogView.findViewById(R.id.nombre);
        final EditText surnameInput =
            (EditText) dialogView.findViewById(R.id.apellido_1);
        // A new dialog starts without an avatar, even if an earlier one was cancelled after
        // cropping one.
        avatarBase64 = null;
        // The field points at this dialog's image view, so a crop result handled under code 5 is
        // drawn into the most recently opened dialog.
        avatarView =
            (ImageView) dialogView.findViewById(R.id.avatar_jugador);
        LinearLayout bt_avatar =
            (LinearLayout) dialogView.findViewById(R.id.bt_avatar);
        bt_avatar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides the keyboard before leaving the dialog for a popup, the permission prompt
                // or the picker.
                InputMethodManager imm =
                    (InputMethodManager)activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

                // When isFl() is true, tapping the button opens the pro popup instead of the image
                // flow.
                if (AppBellarel.getInstance()
                    .isFl())
                {
                    StringUtils.showProPopup(activity);
                } else
                {
                    checkStoragePermission();
                }
            }
        });
        FrameLayout bt_cancelar =
            (FrameLayout) dialogView.findViewById(R.id.bt_cancelar);
        bt_cancelar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
        FrameLayout bt_entrar =
            (FrameLayout) dialogView.findViewById(R.id.bt_entrar);
        bt_entrar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A name is required and the surname may be empty; with an empty name the tap does
                // nothing and the dialog stays open.
                if (StringUtils.isNotEmpty(nameInput.getText()
                    .toString()))
                {
                    // Order matters: addPlayer reads params[0] as the name and params[1] as the
                    // first surname.
                    new AddPlayerTask().start(
                        new String[]{nameInput.getText()
                            .toString(),
                            surnameInput.getText()
                                .toString()});
                    dialog.cancel();
                }
            }
        });
        dialog.show();
    }

    /**
     * Sends photoFile's path to CropImage with scaling on and a 2:2 aspect ratio, so the crop is
     * square. The result comes back under request code 5.
     */
    private void startCropImage()
    {
        Intent intent =
            new Intent(EquipoActivity.this, CropImage.class);
        intent.putExtra(
            "image-path", photoFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);

        startActivityForResult(intent, 5);
    }

    /**
     * The camera writes to a new timestamped file in the external storage root. That file is
     * exposed through a FileProvider URI whose authority is the package name plus ".fileprovider",
     * and RESULT_OK under code 4 leads to cropping.
     */
    private void launchCamera()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoFile =
            new File(
                Environment.getExternalStorageDirectory(),
                "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // Only ActivityNotFoundException is caught: with no camera app the stack trace is printed
        // and nothing else happens.
        try
        {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 4);
        } catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Each request code is checked on its own, with no else chain; only the code 5 branch can
        // return early.
        super.onActivityResult(requestCode, resultCode, data);

        // Team settings screen: result 205 with an equipo_nombre extra renames the action bar
        // title, and result 204 closes this screen.
        if (requestCode == 1)
        {
            if (resultCode == 205)
            {
                if (data != null && data.getStringExtra("equipo_nombre") != null)
                {
                    equipoNombre = data.getStringExtra("equipo_nombre");
                    getSupportActionBar().setTitle(equipoNombre);
                }
            }

            if (resultCode == 204)
            {
                this.finish();
            }
        }

        // Player settings screen: result 205 reloads the whole list.
        if (requestCode == 2)
        {
            if (resultCode == 205)
            {
                new LoadPlayersTask().start(new String[0]);
            }
        }

        // Gallery result, taken without checking resultCode. On cancel, data is null, getData
        // throws, and the catch skips cropping.
        if (requestCode == 3)
        {
            try
            {
                Uri originalUri = data.getData();
                // The crop screen starts only if the whole copy succeeds. Any exception skips
                // cropping, and both streams are closed either way.
                try (InputStream is =
                    getContentResolver().openInputStream(originalUri);
                    FileOutputStream fos = new FileOutputStream(photoFile))
                {
                    copyStream(is, fos);
                }
                startCropImage();
            } catch (Exception ignored)
            {
            }
        }

        // Camera result: the photo is already in photoFile through photoUri, so cropping can start
        // at once.
        if (requestCode == 4 && resultCode == RESULT_OK)
        {
            startCropImage();
        }

        // Crop result: a null intent or a missing image-path extra changes nothing. Otherwise the
        // bitmap is decoded from photoFile, stored as quality-100 JPEG in Base64 DEFAULT form and
        // shown in avatarView.
        if (requestCode == 5)
        {
            if (data != null)
            {
                try
                {
                    String path = data.getStringExtra("image-path");
                    if (path == null)
                    {
                        return;
                    }
                    // BitmapFactory.decodeFile returns null for an unreadable file, so compress
                    // then throws and the catch leaves avatarBase64 as it was.
                    Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    avatarBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    avatarView.setImageBitmap(bitmap);
                } catch (Exception ignored)
                {
                }
            }
        }

        if (requestCode == 6)
        {
            if (resultCode == Activity.RESULT_FIRST_USER)
            {
                // The contacts screen returns RESULT_FIRST_USER when players may have been added, so
                // the list is reloaded.
                new LoadPlayersTask().start(new String[0]);
            }
        }

    }

    /**
     * Reads the team context from the extras, builds the list, add button and scroll handling, and
     * ends by starting the first player load. A missing extra leaves its field at 0 or null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipo);

        activity = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            if (extras.containsKey("equipo_id"))
            {
                this.equipoId = extras.getInt("equipo_id");
            }
            if (extras.containsKey("equipo_nombre"))
            {
                this.equipoNombre = extras.getString("equipo_nombre");
            }
            if (extras.containsKey("url_avatar"))
            {
                this.urlAvatar = extras.getString("url_avatar");
            }
            if (extras.containsKey("grupo_id"))
            {
                this.grupoId = extras.getInt("grupo_id");
            }
            if (extras.containsKey("tipo_competicion"))
            {
                this.tipoCompeticion = extras.getInt("tipo_competicion");
            }
        }

        if(!AppFlags.debug)
        {
            ((AppBellarel) getApplication()).getTracker(
                AppBellarel.TrackerType.APP_TRACKER);
        }

        loadingLayout = (LinearLayout) findViewById(R.id.cargando);
        emptyLayout = (LinearLayout) findViewById(R.id.sin_datos);
        tituloLista = (TextView) findViewById(R.id.titulo_lista);
        jugadoresList = (ListView) findViewById(R.id.jugadores_equipo);
        jugadoresList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows whose adapter item is not a Player are ignored.
                if(jugadoresList.getAdapter().getItem(position) instanceof Player)
                {
                    Player item = (Player) jugadoresList.getAdapter().getItem(position);

                    if (item != null)
                    {
                        Intent i = new Intent(activity, ConfiguracionJugadorActivity.class);
                        Bundle extras = new Bundle();
                        extras.putInt("jugador_id", item.getId());
                        extras.putInt("grupo_id", grupoId);
                        extras.putInt("tipo_competicion", tipoCompeticion);
                        i.putExtras(extras);
                        // Request code 2 ties this launch to the branch in onActivityResult that
                        // reloads on result 205.
                        startActivityForResult(i, 2);
                    }
                }
            }
        });

        // The add button is attached to the root FrameLayout at the bottom right; the scroll
        // listener below hides and shows it.
        final FloatingActionButton fab = new FloatingActionButton.Builder(this,
            (FrameLayout)findViewById(R.id.activity_equipo))
            .withDrawable(getResources().getDrawable(R.drawable.ic_add_jugador))
            .withButtonColor(getResources().getColor(R.color.amarilloSupernova))
            .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
            .withMargins(0,0,8, 17).create();

        // Ponemos los listener:
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Chooser between manual entry and contacts. Each option opens its next step first
                // and then cancels this chooser.
                final AlertDialog dialog =
                    new AlertDialog.Builder(activity).create();
                LayoutInflater inflater =
                    activity.getLayoutInflater();
                View dialogView =
                    inflater.inflate(R.layout.popup_crear_jugador, null);
                dialog.setView(dialogView);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                LinearLayout tipo_manual =
                    (LinearLayout) dialogView.findViewById(R.id.tipo_manual);
                LinearLayout tipo_automatico =
                    (LinearLayout) dialogView.findViewById(R.id.tipo_automatico);
                tipo_manual.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showNewPlayerDialog();
                        dialog.cancel();
                    }
                });
                tipo_automatico.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Request code 6: the contacts screen gets the team id and the current
                        // emails, which are null if no load has found players yet, and a
                        // RESULT_FIRST_USER reply reloads the list.
                        Intent i = new Intent(activity, JugadoresContactosActivity.class);
                        Bundle extras = new Bundle();
                        extras.putInt("equipo_torneo_id", equipoId);
                        extras.putStringArrayList("correos", emails);
                        extras.putInt("tipo_competicion", tipoCompeticion);
                        i.putExtras(extras);
                        startActivityForResult(i, 6);
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

        jugadoresList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount)
            {
                // Only reacts to scroll events from the players list.
                if (view.getId() == jugadoresList.getId())
                {
                    final int currentFirstVisibleItem =
                        jugadoresList.getFirstVisiblePosition();

                    // Direction comes from the first visible row: going from 3 to 5 hides the
                    // button, going from 5 to 2 shows it, and an unchanged index leaves it alone.
                    // The visibility checks keep the slide animation from replaying on every
                    // scroll event.
                    if (currentFirstVisibleItem > lastFirstVisiblePosition)
                    {
                        scrollingUp = false;
                        if (fab.getVisibility() == View.VISIBLE)
                        {
                            Animation animation =
                                AnimationUtils.loadAnimation(
                                    activity, R.anim.slide_out_to_bottom);
                            // The animation is set before the visibility change, so it plays as
                            // the button hides or shows.
                            fab.setAnimation(animation);
                            fab.setVisibility(View.GONE);
                        }
                    } else if (currentFirstVisibleItem < lastFirstVisiblePosition)
                    {
                        scrollingUp = true;
                        if (fab.getVisibility() == View.GONE)
                        {
                            Animation animation =
                                AnimationUtils.loadAnimation(
                                    activity,
                                    R.anim.slide_in_from_bottom);
                            fab.setAnimation(animation);
                            fab.setVisibility(View.VISIBLE);
                        }
                    }

                    // Updated on every callback, so the next comparison is against the latest
                    // position.
                    lastFirstVisiblePosition = currentFirstVisibleItem;

                }
            }
        });

        // With no equipo_nombre extra the action bar keeps its default title.
        if (StringUtils.isNotEmpty(equipoNombre))
        {
            getSupportActionBar().setTitle(equipoNombre);
        }

        new LoadPlayersTask().start(new String[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.equipo, menu);
        return true;
    }

    /**
     * Settings opens the team configuration with request code 1, sending the current name and
     * avatar URL. Home sets result 7 and finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            Intent i = new Intent(activity, ConfiguracionEquipoActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("equipo_id", equipoId);
            extras.putInt("grupo_id", grupoId);
            extras.putString("equipo_nombre", equipoNombre);
            extras.putString("url_avatar", urlAvatar);
            i.putExtras(extras);
            startActivityForResult(i, 1);
            return true;
        } else if (id == android.R.id.home)
        {
            setResult(7);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a grant in the first result entry for request 1 opens the avatar picker; a denial or
     * empty results do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    showAvatarDialog();
                }
            }
        }
    }

    /**
     * Analytics start and stop are reported only when AppFlags.debug is false.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (!AppFlags.debug)
        {
            AnalyticsHelper.getInstance(this)
                .reportActivityStart(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (!AppFlags.debug)
        {
            AnalyticsHelper.getInstance(this)
                .reportActivityStop(this);
        }
    }

    /**
     * Fetches the team's players and switches the screen between loading, list and empty states,
     * using BaseTask's onPreExecute, doInBackground and onPostExecute hooks.
     */
    private class LoadPlayersTask
        extends BaseTask
    {
        /**
         * A fresh request per task instance; callers create a new task for each load, so
         * parameters never pile up across loads.
         */
        private final ApiRequest req =
            new ApiRequest("manager/torneos/jugadores/equipo");

        /**
         * params is not used, since the team comes from equipoId. Any exception while sending or
         * parsing returns null, which shows as the empty state.
         */
        protected ArrayList<Player> loadPlayers(String... params)
        {
            try
            {
                req.putInt("equipo_id", equipoId);
                String response = req.send(5);
                return ResponseParser.parsePlayers(response);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Null or an empty list shows the empty layout. Only a non-empty result replaces the
         * adapter and rebuilds emails, so after an empty result emails keeps its previous
         * contents.
         */
        protected void showPlayers(ArrayList<Player> players)
        {
            loadingLayout.setVisibility(View.GONE);
            if (players != null && players.size() > 0)
            {
                tituloLista.setVisibility(View.VISIBLE);
                jugadoresList.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                PlayerAdapter adapter =
                    new PlayerAdapter(activity, players);
                jugadoresList.setAdapter(adapter);
                emails = new ArrayList<>();
                for(Player p : players)
                {
                    emails.add(p.getEmail());
                }
            } else
            {
                tituloLista.setVisibility(View.GONE);
                jugadoresList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Hides every content view behind the loading layout until onPostExecute runs.
            emptyLayout.setVisibility(View.GONE);
            tituloLista.setVisibility(View.GONE);
            jugadoresList.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The cast needs start to have been given a String[], as every caller here does.
            return loadPlayers((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            showPlayers((ArrayList<Player>) o);
        }
    }

    /**
     * Sends one new player, with the optional avatar, to the team, then reloads the list or
     * restores the previous view.
     */
    private class AddPlayerTask
        extends BaseTask
    {
        private final ApiRequest req =
            new ApiRequest("torneos/add_jugador_equipo");

        protected ApiResponse addPlayer(String... params)
        {
            // A new AddPlayerTask is created for each submission, so its request holds only this
            // player's fields.
            req.putInt("equipo_torneo_id", equipoId);
            req.putString("nombre", params[0]);
            req.putString("apellido_1", params[1]);
            // The avatar field is sent only when an image was cropped since this dialog opened.
            if (StringUtils.isNotEmpty(avatarBase64))
            {
                req.putString("avatar", avatarBase64);
            }
            try
            {
                String response = req.send(5);
                // Returns the parsed response, or null when sending or parsing throws.
                return ResponseParser.parseValidResponse(response);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * avatarBase64 is cleared whatever the outcome, so a retry needs a new image.
         */
        protected void showResult(ApiResponse response)
        {
            loadingLayout.setVisibility(View.GONE);
            avatarBase64 = null;

            // On success the list reappears only when the reload completes. On failure the list
            // and title are shown again without refetching, or the empty view for a team with no
            // players.
            if (response != null && response.isSuccess())
            {
                new LoadPlayersTask().start(new String[0]);
            } else
            {
                // The decision is based on the adapter still attached: one with 4 rows brings back
                // the title and list, while a null or empty adapter shows the empty layout.
                boolean conJugadores = jugadoresList.getAdapter() != null && jugadoresList.getAdapter().getCount() > 0;
                tituloLista.setVisibility(conJugadores ? View.VISIBLE : View.GONE);
                jugadoresList.setVisibility(conJugadores ? View.VISIBLE : View.GONE);
                emptyLayout.setVisibility(conJugadores ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Same loading state as a list load, so the screen hides content while the add request
            // is running.
            emptyLayout.setVisibility(View.GONE);
            tituloLista.setVisibility(View.GONE);
            jugadoresList.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return addPlayer((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            showResult((ApiResponse) o);
        }
    }

}
