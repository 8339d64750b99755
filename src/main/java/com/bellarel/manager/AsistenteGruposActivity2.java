/*
 * Second step of a group-setup wizard: lets the user pick how many groups or divisions, from 1 to
 * 20, and shows an editable list of their names. The tournament values received from the previous
 * screen are kept in fields and forwarded unchanged, while the names start either from a returned
 * nombres_grupos array or from a single default name. Only a spinner selection that follows a
 * touch rebuilds the list, so the automatic selection at startup keeps names passed back from step
 * three. The next button hands the adapter's names and count to step three; back and home open
 * AsistenteGruposActivity.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import adapter.AsistenteAdapter;
import analytics.AnalyticsHelper;
import util.AppFlags;
import util.StringUtils;

/**
 * If the spinner was selected, then get the user choice of groups and create a list with his/her responses,
 * this list will be used as a list adapter.
 */
public class AsistenteGruposActivity2 extends AppCompatActivity {
    private Button botonSiguiente;
    private String[] nombresGrupos;
    /**
     * True switches naming from lettered groups to numbered divisions and is forwarded to step
     * three; false when the extra is absent.
     */
    private boolean playoffPromocion;
    private int torneoId;
    private Activity currentActivity;
    private String torneoNombre;
    private String torneoUrl;
    private int torneoEstado;
    private int organizadorId;
    private Activity activity;
    private ListView listGrupos;
    private Spinner spinnerNumeroGrupos;
    private ArrayAdapter spinnerAdapter;
    /**
     * Set by the touch listener and never cleared, so after the first touch every later selection
     * rebuilds the names.
     */
    private boolean spinnerTouched;
    private TextView textoNumeroDivisiones;
    private TextView textoTituloBloque;

    /**
     * Maps a zero-based index to a capital letter, e.g. 0 gives "A" and 3 gives "D"; indexes past
     * 25 give an empty string. The spinner tops out at 20 groups, so index 19 ("T") is the highest
     * reached from this class.
     */
    private String letraGrupo(int indice) {
        final char[] letras =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        if (indice > letras.length - 1) return "";
        return Character.toString(letras[indice]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asistente_grupos_activity2);
        getSupportActionBar().setTitle(getResources().getString(R.string.paso2));

        // Each extra is read only if present, so missing keys leave fields at their defaults: 0,
        // false or null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("torneo_id")) {
                torneoId = extras.getInt("torneo_id");
            }
            if (extras.containsKey("playoff_promocion")) {
                playoffPromocion = extras.getBoolean("playoff_promocion");
            }
            if (extras.containsKey("torneo_nombre")) {
                torneoNombre = extras.getString("torneo_nombre");
            }
            if (extras.containsKey("torneo_url")) {
                torneoUrl = extras.getString("torneo_url");
            }
            if (extras.containsKey("torneo_estado")) {
                torneoEstado = extras.getInt("torneo_estado");
            }
            if (extras.containsKey("organizador_id")) {
                organizadorId = extras.getInt("organizador_id");
            }
            if (extras.containsKey("nombres_grupos")) {
                nombresGrupos = extras.getStringArray("nombres_grupos");
            }
        }

        currentActivity = this;
        // The tracker is fetched only outside debug builds; the returned value is not kept here.
        if (!AppFlags.debug) {
            AppBellarel application = (AppBellarel) getApplication();
            application.getTracker(AppBellarel.TrackerType.APP_TRACKER);
        }

        // Spinner choices; position i stands for i + 1 groups, which is why the restore below
        // selects length - 1.
        Integer[] numeros = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
        activity = this;
        botonSiguiente = findViewById(R.id.bt_siguiente);
        botonSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Step three receives the names as resolved by the adapter, plus their count as
                // numero_grupos; finish() removes this step so it is not left under the next one.
                if (listGrupos.getAdapter() != null) {
                    Intent intent = new Intent(currentActivity, AsistenteGruposActivity3.class);
                    Bundle b = new Bundle();
                    b.putStringArray("nombres_grupos", ((AsistenteAdapter) listGrupos.getAdapter()).resolveNames());
                    b.putInt("numero_grupos", ((AsistenteAdapter) listGrupos.getAdapter()).getCount());
                    b.putBoolean("playoff_promocion", playoffPromocion);
                    b.putInt("torneo_id", torneoId);
                    b.putString("torneo_nombre", torneoNombre);
                    b.putString("torneo_url", torneoUrl);
                    b.putInt("torneo_estado", torneoEstado);
                    b.putInt("organizador_id", organizadorId);
                    intent.putExtras(b);
                    startActivity(intent);
                    finish();
                }
            }
        });

        listGrupos = findViewById(R.id.list);
        spinnerNumeroGrupos = findViewById(R.id.numero_grupos_divisiones);
        spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_gris, numeros);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        textoNumeroDivisiones = findViewById(R.id.text_numero_divisiones);
        textoTituloBloque = findViewById(R.id.text_titulo_bloque_divisiones);
        // Only group mode overrides the headings; in division mode the layout's own texts stay.
        if (!playoffPromocion) {
            textoTituloBloque.setText(getResources().getString(R.string.grupos));
            textoNumeroDivisiones.setText(getResources().getString(R.string.num_grupos));
        }
        spinnerNumeroGrupos.setAdapter(spinnerAdapter);
        // Names sent back from step three win over defaults; selecting length - 1 lines the
        // spinner up with them, e.g. 3 names select position 2, which shows 3.
        if (nombresGrupos != null && nombresGrupos.length > 0) {
            // The back button was used, so we now have the name of the previous groups.
            spinnerNumeroGrupos.setSelection(nombresGrupos.length - 1);
            AsistenteAdapter adapter = new AsistenteAdapter(activity, nombresGrupos);
            listGrupos.setAdapter(adapter);
            //fix listview cut off.
            StringUtils.fixListViewHeight(listGrupos);
        }
        else {
            // With no names yet the list starts with one entry, matching what the spinner's first
            // position would generate: the group string plus " A", or the division string plus "
            // 1".
            if (!playoffPromocion) {
                String[] unnombre = new String[1];
                unnombre[0] = getResources().getString(R.string.grupo) + " A";
                AsistenteAdapter adapter = new AsistenteAdapter(activity, unnombre);
                listGrupos.setAdapter(adapter);
                //fix listview cut off.
                StringUtils.fixListViewHeight(listGrupos);
            }
            else {
                String[] unnombre = new String[1];
                unnombre[0] = getResources().getString(R.string.division) + " 1";
                AsistenteAdapter adapter = new AsistenteAdapter(activity, unnombre);
                listGrupos.setAdapter(adapter);
                //fix listview cut off.
                StringUtils.fixListViewHeight(listGrupos);
            }
        }
        // Returning false leaves the event to the spinner, so it still opens its dropdown; the
        // listener only records that the user has interacted.
        spinnerNumeroGrupos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    spinnerTouched = true;
                }
                else if  (motionEvent.getAction() == MotionEvent.ACTION_UP)  {
                    spinnerTouched = true;
                }
                return false;
            }
        });

        spinnerNumeroGrupos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Without the touch check, the selection the spinner reports after layout or after
                // setSelection above would replace restored names with defaults.
                if (spinnerTouched) {
                    // Position i yields i + 1 names; e.g. i = 2 in group mode gives the group
                    // string followed by A, B and C, and in division mode by 1, 2 and 3.
                    nombresGrupos = new String[i + 1];
                    for (int n = 0; n < i + 1; n++) {
                        if (!playoffPromocion) {
                            nombresGrupos[n] = getResources().getString(R.string.grupo) + ' ' + letraGrupo(n);
                        } else {
                            nombresGrupos[n] = getResources().getString(R.string.division) + ' ' + (n + 1);
                        }
                    }
                    AsistenteAdapter adapter = new AsistenteAdapter(activity, nombresGrupos);
                    listGrupos.setAdapter(adapter);
                    //fix listview cut off.
                    StringUtils.fixListViewHeight(listGrupos);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens AsistenteGruposActivity with only the tournament fields; the group names and
        // playoff flag are not passed, so that screen starts without them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(currentActivity, AsistenteGruposActivity.class);
            Bundle b = new Bundle();
            b.putInt("torneo_id", torneoId);
            b.putString("torneo_nombre",torneoNombre);
            b.putString("torneo_url", torneoUrl);
            b.putInt("torneo_estado", torneoEstado);
            b.putInt("organizador_id", organizadorId);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button takes the same route as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(currentActivity, AsistenteGruposActivity.class);
                Bundle b = new Bundle();
                b.putInt("torneo_id", torneoId);
                b.putString("torneo_nombre", torneoNombre);
                b.putString("torneo_url", torneoUrl);
                b.putInt("torneo_estado", torneoEstado);
                b.putInt("organizador_id", organizadorId);
                intent.putExtras(b);
                startActivity(intent);
                finish();
                return true;
            default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop reports are paired in onStart and onStop and both skipped in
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
}
