/*
 * Lists the device's email contacts so the user can pick some and send them to the server as
 * players of a tournament team or as participants of a group. onCreate reads the launch extras,
 * checks Play services and the READ_CONTACTS permission, and fills the ContactAdapter from
 * loadContacts, either at once or after onRequestPermissionsResult grants access. The search view
 * narrows the list through the adapter's filter. The add action, or the confirm dialog raised when
 * leaving with a selection, starts one of the two inner tasks, chosen by tipoCompeticion. Each
 * task builds a JSON array from adapter.getSelectedItems(), and only a non-null parsed response
 * sets RESULT_FIRST_USER and closes the screen.
 */
package com.bellarel.manager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.ContactAdapter;

import api.model.ApiResponse;

import api.model.Credential;

import api.client.ResponseParser;

import api.ApiRequest;

import task.BaseTask;

import util.DialogUtils;

import util.AppFlags;

import util.StringUtils;

/**
 * Registers itself as the SearchView's query listener in onCreateOptionsMenu, so typed text
 * reaches onQueryTextChange.
 */
public class JugadoresContactosActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private ListView listView;
    private LinearLayout emptyLayout;
    /**
     * Replaced wholesale when contacts load, so code that uses it reads the field each time
     * instead of keeping an older instance.
     */
    private ContactAdapter adapter;
    /**
     * Emails from the "correos" extra that must not be offered again. It stays null when the extra
     * is absent, which turns off the exclusion in loadContacts.
     */
    private ArrayList emails;
    /**
     * Same object as this, kept so anonymous listeners and the inner tasks can pass the activity
     * as a Context.
     */
    private Activity activity;
    private SearchView searchView;
    /**
     * Copied from the extras in onCreate, and any missing key leaves the field at 0. The team task
     * sends equipoTorneoId, while the group task sends torneoId, grupoId and tipoGrupo.
     */
    private int equipoTorneoId;
    /**
     * Selects the task: 2 adds to a team and 1 adds to a group. Any other value, including 0 when
     * the extra is missing, starts neither.
     */
    private int tipoCompeticion;
    private int grupoId;
    private int torneoId;
    private int tipoGrupo;


    // Check google play services.
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // A user-resolvable error shows the Play services dialog with request code 1972 and leaves
        // the activity open, while any other failure finishes it. In both cases false makes
        // onCreate skip the permission check and contact loading.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 1972).show();
            } else {
                AppFlags.log("This device is not supported.");
                this.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Reached from the up button only when the adapter holds selected contacts, so leaving never
     * silently discards a selection.
     */
    public void showConfirmDialog() {

        final Dialog alert = new Dialog(this);

        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.popup_pregunta);

        alert.setCancelable(true);

        TextView message;
        FrameLayout cancel;
        FrameLayout confirm;

        message = (TextView) alert.findViewById(R.id.titulo_popup);
        message.setText(getString(R.string.guardar));

        message = (TextView) alert.findViewById(R.id.texto_pregunta);
        message.setText(getString(R.string.contactos_sin_crear));


        cancel = (FrameLayout) alert.findViewById(R.id.bt_cancelar);


        // Cancel drops the selection: it runs the normal back handling and finishes the activity,
        // so nothing is sent.
        cancel.setOnClickListener(new View.OnClickListener() {
                              public void onClick(View v) {
                                  onBackPressed();
                                  JugadoresContactosActivity.this.finish();
                                  alert.dismiss();
                              }
                          }
        );

        confirm = (FrameLayout) alert.findViewById(R.id.bt_aceptar);


        confirm.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Confirm starts the task matching tipoCompeticion.
                                            // The activity stays open until that task's
                                            // finishWithResult gets a response, and with a value
                                            // other than 1 or 2 the dialog just closes.
                                            if (tipoCompeticion == 2) {
                                                new AddPlayersToTeamTask().start(new String[0]);
                                            }
                                            if (tipoCompeticion == 1) {
                                                new AddPlayersToGroupTask().start(new String[0]);
                                            }
                                            alert.dismiss();
                                        }
                                    }

        );

        alert.show();

    }

    /**
     * Copies the whole stream in chunks of up to 1024 bytes until read returns -1; for example, a
     * 2500-byte photo is written as 1024, 1024 and 452 bytes. The caller owns the stream and
     * closes it.
     */
    public byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int i;
        while ((i = is.read(buffer)) != -1) {
            bo.write(buffer, 0, i);
        }
        bo.flush();
        return bo.toByteArray();
    }

    // Load the device contacts that have an email address, skipping the emails passed in "correos".
    protected ArrayList loadContacts() {


        // Raw list holding Credential objects built either as (name, email) or as (name, email,
        // Base64 photo).
        ArrayList contacts = new ArrayList<Credential>();

        final String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI

        };

        // Queries the email data table, which has one row per address, so a contact with two
        // emails yields two entries. No selection or sort order is passed, and sorting happens
        // after the cursor is closed.
        Cursor cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, null,
                null, null);

        if (cursor != null) {

            try {

                int nameIdx = cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                // getColumnIndex returns -1 when the photo column is not in the cursor, and the
                // loop then adds every contact without a photo.
                int photoIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);

                while (cursor.moveToNext()) {
                    String name = cursor.getString(nameIdx);
                    String email = cursor.getString(emailIdx);

                    if (this.emails != null) {

                        if (!this.emails.contains(email)) {

                            if(photoIdx==-1)
                            {
                                contacts.add(new Credential(name,email));
                            }else{
                                String photoUri = cursor.getString(photoIdx);
                                // A non-empty photo URI is read fully and Base64-encoded with
                                // DEFAULT flags, which insert line breaks; a 2500-byte image
                                // becomes 3336 characters plus those breaks. Any failure opening
                                // or reading the photo still adds the contact, without a photo,
                                // instead of dropping the row.
                                if(StringUtils.isNotEmpty(photoUri)){
                                    try (InputStream is = this.getContentResolver().openInputStream(Uri.parse(photoUri))) {

                                        byte[] encoded = Base64.encode(readStream(is),Base64.DEFAULT);

                                        contacts.add(new Credential(name, email,new String(encoded)));

                                    }catch (Exception e){
                                        e.printStackTrace();
                                        contacts.add(new Credential(name,email));
                                    }
                                }else{
                                    contacts.add(new Credential(name,email));
                                }
                            }

                        }

                    } else {

                        // Without an exclusion list, every row is kept, with the same photo
                        // handling as the filtered branch.
                        if(photoIdx==-1)
                        {
                            contacts.add(new Credential(name,email));
                        }else{
                            String photoUri = cursor.getString(photoIdx);
                            if(StringUtils.isNotEmpty(photoUri)){
                                try (InputStream is = this.getContentResolver().openInputStream(Uri.parse(photoUri))) {

                                    byte[] encoded = Base64.encode(readStream(is),Base64.DEFAULT);

                                    contacts.add(new Credential(name, email, new String(encoded)));

                                }catch (Exception e){
                                    contacts.add(new Credential(name,email));
                                }
                            }else{
                                contacts.add(new Credential(name,email));
                            }

                        }


                    }

                }

            } finally {
                // Closing in finally releases the cursor even when reading a row throws.
                cursor.close();
            }

            // Sorts by display name, ignoring case; for example "bea", "Ana", "carlos" sort to
            // Ana, bea, carlos. This runs only when the query returned a cursor, and a null cursor
            // gives an empty list.
            Collections.sort(contacts,
                    new Comparator<Credential>() {
                        public int compare(Credential c1, Credential c2) {

                            return c1.getUser().toLowerCase().compareTo(c2.getUser().toLowerCase());
                        }

                    });

        }

        return contacts;

    }

    /**
     * Order matters here: extras first, so the exclusion list is set before loadContacts runs,
     * then the empty adapter, then the checks that may replace that adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_jugadores_contactos);

        activity = JugadoresContactosActivity.this;


        Bundle normal_params = getIntent().getExtras();
        if (normal_params != null) {
            if (normal_params.containsKey("correos")) {
                this.emails = normal_params.getStringArrayList("correos");
            }
            if (normal_params.containsKey("equipo_torneo_id")) {
                this.equipoTorneoId = normal_params.getInt("equipo_torneo_id");
            }
            if (normal_params.containsKey("tipo_competicion")) {
                this.tipoCompeticion = normal_params.getInt("tipo_competicion");
            }
            if (normal_params.containsKey("grupo_id")) {
                this.grupoId = normal_params.getInt("grupo_id");
            }
            if (normal_params.containsKey("torneo_id")) {
                this.torneoId = normal_params.getInt("torneo_id");
            }
            if (normal_params.containsKey("tipo_grupo")) {
                this.tipoGrupo = normal_params.getInt("tipo_grupo");
            }
            // Hides the action bar title only when extras were passed; without extras the title
            // stays.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        this.emptyLayout = (LinearLayout) findViewById(R.id.sin_datos);

        this.listView = (ListView) findViewById(R.id.jugadores_contactos);

        // Placeholder adapter that stays in place while permission is pending or denied, so the
        // menu and search handlers always find an adapter.
        this.adapter = new ContactAdapter(activity, new ArrayList<Credential>());

        this.listView.setAdapter(adapter);

        if (checkPlayServices()) {

            // Play services availability gates the whole contacts path; if it fails, the list
            // keeps the empty placeholder.
            int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);

            // You need to request permission in run-time
            if (permission != PackageManager.PERMISSION_GRANTED)
            {
                // When the platform says a rationale is due, the dialog explains the need first.
                // Only its confirm button then requests READ_CONTACTS, and cancel leaves the list
                // empty.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS))
                {
                    final Dialog alert = new Dialog(this);

                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.setContentView(R.layout.popup_pregunta);

                    alert.setCancelable(true);

                    TextView message;
                    FrameLayout cancel;
                    FrameLayout confirm;
                    TextView textocancel;

                    message = (TextView) alert.findViewById(R.id.titulo_popup);
                    message.setText(getString(R.string.atencion));

                    message = (TextView) alert.findViewById(R.id.texto_pregunta);
                    message.setText(R.string.msg_permiso_contactos);


                    cancel = (FrameLayout) alert.findViewById(R.id.bt_cancelar);
                    textocancel = (TextView) alert.findViewById(R.id.txt_bt_cancelar);

                    cancel.setOnClickListener(new View.OnClickListener() {
                                                  public void onClick(View v) {
                                                      alert.dismiss();
                                                  }
                                              }
                    );

                    textocancel.setTextColor(getResources().getColor(R.color.grisSilverChalice));

                    confirm = (FrameLayout) alert.findViewById(R.id.bt_aceptar);


                    confirm.setOnClickListener(new View.OnClickListener() {
                                                   public void onClick(View v) {
                                                       alert.dismiss();
                                                       // Dismisses before requesting, and uses request code
                                                       // 1, the only code onRequestPermissionsResult
                                                       // handles.
                                                       ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 1);
                                                   }
                                               }

                    );

                    alert.show();
                }
                else
                {
                    // No rationale is due, so the system prompt is shown directly, with the same
                    // request code 1.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 1);
                }
            }
            else
            {
                // Permission is already granted, so contacts load at once on the main thread. The
                // empty layout replaces the list when no contact was found.
                adapter = new ContactAdapter(activity, loadContacts());
                this.listView.setAdapter(adapter);
                if(adapter.getCount() == 0)
                {
                    this.listView.setVisibility(View.GONE);
                    this.emptyLayout.setVisibility(View.VISIBLE);
                }else{
                    this.listView.setVisibility(View.VISIBLE);
                    this.emptyLayout.setVisibility(View.GONE);
                }
            }
        }
        // Enables the up arrow, which onOptionsItemSelected receives as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    /**
     * Expands the search action at once, with the text field shown instead of an icon, and sends
     * its text to onQueryTextChange.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.jugadores_contactos, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        this.searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        if (this.searchView != null) {
            this.searchView.setQueryHint(getResources()
                    .getString(R.string.buscar_agenda));
            this.searchView.setOnQueryTextListener(this);
        }
        this.searchView.setIconifiedByDefault(false);
        this.searchView.setSubmitButtonEnabled(false);

        MenuItemCompat.expandActionView(searchItem);

        final ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        final SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        // White text for the query field inside the action bar.
        searchText.setTextColor(getResources().getColor(R.color.blanco));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            protected Object clone() throws CloneNotSupportedException {
                return super.clone();
            }

            @Override
            public void onClick(View v) {
                // The close button both clears the adapter's filter constraint and empties the
                // field, so the full list comes back along with the blank query.
                adapter.getFilter().filter("");
                searchText.setText("");
            }
        });
        return true;

    }

    /**
     * Up with a selection asks through showConfirmDialog instead of leaving; without a selection
     * it goes back directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            if(this.adapter!=null) {
                ArrayList<Credential> selecteds = adapter.getSelectedItems();

                if(selecteds.size()!=0) {
                    showConfirmDialog();
                    return true;
                }
            }
            onBackPressed();
            return true;
        }

        // The add action sends nothing when no contact is selected. After starting a task, it
        // still falls through to the superclass handler instead of returning true.
        if (id == R.id.action_añadir) {
            if(this.adapter!=null) {
                ArrayList<Credential> selecteds = adapter.getSelectedItems();

                if(selecteds.size()!=0) {

                    if (tipoCompeticion == 2) {
                        new AddPlayersToTeamTask().start(new String[0]);
                    }
                    if (tipoCompeticion == 1) {
                        new AddPlayersToGroupTask().start(new String[0]);
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both branches hand the current text to the adapter's filter, the empty case as an explicit
     * empty constraint. Returning false keeps the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.length() == 0) {
            this.adapter.getFilter().filter("");
        } else {

            this.adapter.getFilter().filter(newText);

        }
        return false;
    }

    /**
     * Submitting adds nothing, since the list is already filtered as each character changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Only request code 1 is handled. A grant rebuilds the adapter from loadContacts exactly as
     * onCreate does, while a denial, or a cancelled request with empty results, leaves the empty
     * placeholder adapter.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    adapter = new ContactAdapter(this, loadContacts());
                    this.listView.setAdapter(adapter);
                    if(adapter.getCount() == 0)
                    {
                        this.listView.setVisibility(View.GONE);
                        this.emptyLayout.setVisibility(View.VISIBLE);
                    }else{
                        this.listView.setVisibility(View.VISIBLE);
                        this.emptyLayout.setVisibility(View.GONE);
                    }

                }
                return;
            }
        }
    }


    /**
     * Sends the selected contacts as players of team equipoTorneoId. onPreExecute must run before
     * onPostExecute, so that progressDialog exists when finishWithResult cancels it.
     */
    private class AddPlayersToTeamTask extends BaseTask {

        private final ApiRequest request;
        Dialog progressDialog;

        public AddPlayersToTeamTask() {

            super();

            // Each task instance builds its own request, so a new start sends only the fields put
            // in sendRequest.
            this.request = new ApiRequest("torneos/add_jugadores_equipo");

        }

        /**
         * Reads the selection from the shared adapter and ignores its String arguments. Any
         * exception while building, sending or parsing returns null, which finishWithResult
         * reports with the noconex message.
         */
        protected ApiResponse sendRequest(String... s) {

            ArrayList<Credential> selecteds = adapter.getSelectedItems();

            try {

                JSONArray playersJson = new JSONArray();

                 if (selecteds != null) {
                     for (Credential contact : selecteds) {
                         JSONObject playerJson = new JSONObject();

                         // Each entry maps getUser to nombre, getPassword to email and getToken to
                         // avatar, matching how loadContacts fills Credential with name, email and
                         // photo.
                         playerJson.put("nombre", contact.getUser());
                         playerJson.put("email", contact.getPassword());


                         playerJson.put("avatar", contact.getToken());

                         playersJson.put(playerJson);

                     }
                 }

                // An empty selection still produces a request with an empty jugadores array, but
                // both callers start the task only when something is selected.
                this.request.putArray("jugadores", playersJson);

                this.request.putInt("equipo_torneo_id", equipoTorneoId);



                String jsonResponse = request.send(5);

                return ResponseParser.parseValidResponse(jsonResponse);

            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        }

        /**
         * A null response (failed request or parse) shows the error and keeps the screen open with
         * the selection. Otherwise the activity returns RESULT_FIRST_USER and closes.
         */
        protected void finishWithResult(ApiResponse response) {

            // Cancelled before branching, so the progress dialog closes on both success and
            // failure.
            progressDialog.cancel();
            if (response == null) {
                Toast.makeText(activity, activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
                return;
            }

            Intent result = new Intent();

            // The result Intent carries no extras; the calling screen learns of success only from
            // the RESULT_FIRST_USER code.
            JugadoresContactosActivity.this.setResult(Activity.RESULT_FIRST_USER, result);
            JugadoresContactosActivity.this.finish();
        }

        /**
         * Callers in this activity start the task with an empty String array, which this passes on
         * to sendRequest.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object response) {

            this.finishWithResult((ApiResponse) response);

        }

        @Override
        protected void onPreExecute() {

            progressDialog = DialogUtils.showProgressDialog(
                    JugadoresContactosActivity.this.activity
            );
        }

    }

    /**
     * Sends the selected contacts as participants of group grupoId in tournament torneoId,
     * together with tipoGrupo. The same ordering holds as for the team task: onPreExecute creates
     * progressDialog before finishWithResult cancels it.
     */
    private class AddPlayersToGroupTask extends BaseTask {

        private final ApiRequest request;
        Dialog progressDialog;

        public AddPlayersToGroupTask() {

            super();

            this.request = new ApiRequest("torneos/add_participantes_grupo");

        }

        /**
         * Same building and error handling as the team task, except that the avatar key may be
         * left out.
         */
        protected ApiResponse sendRequest(String... s) {

            ArrayList<Credential> selecteds = adapter.getSelectedItems();

            try {

                JSONArray playersJson = new JSONArray();

                if (selecteds != null) {
                    for (Credential contact : selecteds) {
                        JSONObject playerJson = new JSONObject();

                        playerJson.put("nombre", contact.getUser());
                        playerJson.put("email", contact.getPassword());

                        // The avatar key is omitted entirely when AppBellarel.getInstance().isFl()
                        // is true, while nombre and email are always sent.
                        if (!AppBellarel.getInstance().isFl()) {
                            playerJson.put("avatar", contact.getToken());
                        }

                        playersJson.put(playerJson);

                    }
                }

                // The three ints default to 0 when the matching extras were missing from the
                // launch Intent.
                this.request.putArray("jugadores", playersJson);

                this.request.putInt("torneo_id", torneoId);
                this.request.putInt("grupo_id", grupoId);
                this.request.putInt("tipo_grupo", tipoGrupo);


                String jsonResponse = request.send(5);

                return ResponseParser.parseValidResponse(jsonResponse);

            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        }

        /**
         * As in the team task, only a successful request returns the result and closes.
         */
        protected void finishWithResult(ApiResponse response) {

            progressDialog.cancel();
            if (response == null) {
                Toast.makeText(activity, activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
                return;
            }

            Intent result = new Intent();

            JugadoresContactosActivity.this.setResult(Activity.RESULT_FIRST_USER, result);
            JugadoresContactosActivity.this.finish();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object response) {

            this.finishWithResult((ApiResponse) response);
            // Unlike the team task, this one also passes the response on to BaseTask's
            // onPostExecute, after finishWithResult has already set the result.
            super.onPostExecute(response);
        }

        @Override
        protected void onPreExecute() {

            // Shown before the request runs, with the activity as its Context; finishWithResult
            // cancels it.
            progressDialog = DialogUtils.showProgressDialog(
                    JugadoresContactosActivity.this.activity
            );
        }

    }
}
