/*
 * Shows one tournament in two swipeable tabs: the competition page and its statistics. onCreate
 * reads the tournament's id, name, URL, state and organizer from the intent extras and builds the
 * toolbar, the ViewPager and the sliding tabs. The pager adapter reads those fields each time it
 * creates a fragment. The options menu opens the settings screen for a result, opens the public
 * URL in a browser, or shares it. onActivityResult copies any new name, URL and state from the
 * settings screen back into the fields, so later web and share actions use the current values.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.standings.CompeticionFragment;
import app.standings.EstadisticasCompeticionFragment;
import util.AppFlags;
import util.StringUtils;
import com.bellarel.manager.componentes.SlidingTabLayout;
import analytics.AnalyticsHelper;
import analytics.EventBuilder;

public class CompeticionActivity extends AppCompatActivity {

    private int torneoId;

    private String torneoNombre;

    private String torneoUrl;

    /**
     * Compared with 1 before the web and share actions run; any other value shows the "must be
     * published" message.
     */
    private int estadoTorneo;

    private int organizadorId;

    private Activity activity;

    private Toolbar toolbar;

    private SlidingTabLayout slidingTabs;

    private ViewPager viewPager;

    private TorneoPagerAdapter pagerAdapter;


    /**
     * Builds each page on demand from the activity's current fields, not from values saved when
     * the adapter was created.
     */
    public class TorneoPagerAdapter extends FragmentStatePagerAdapter {


        public TorneoPagerAdapter(FragmentManager fm) {

            super(fm);

        }

        @Override
        public int getCount() {

            return 2;

        }

        @Override
        public int getItemPosition(@NonNull Object object) {

            // Returning POSITION_NONE makes the state pager drop and recreate both fragments
            // whenever notifyDataSetChanged is called, instead of keeping stale ones.
            return POSITION_NONE;

        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 gets the id, state and organizer; every other position gets only the
            // tournament id for the statistics page.
            if (position == 0) {

                Bundle arguments = new Bundle();

                arguments.putInt("torneo_id", torneoId);
                arguments.putInt("estado_torneo", estadoTorneo);
                arguments.putInt("organizador_id", organizadorId);

                Fragment fragment = new CompeticionFragment();

                fragment.setArguments(arguments);

                return fragment;

            } else {

                Bundle arguments = new Bundle();

                arguments.putInt("torneo_id", torneoId);

                Fragment fragment = new EstadisticasCompeticionFragment();

                fragment.setArguments(arguments);

                return fragment;

            }

        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return CompeticionActivity.this.getString(R.string.competicion).toUpperCase();
                case 1:
                    return CompeticionActivity.this.getString(R.string.estadisticas).toUpperCase();
            }

            // Not reached by the pager while getCount is 2.
            return null;

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the settings launch in onOptionsItemSelected; only result code
        // 205 from it is handled.
        if (requestCode == 1 && resultCode == 205) {

            // Set before the null check, so this activity's caller gets result 2 even when
            // settings returned no data.
            setResult(2);

            if (data == null)
                return;

            /**
             * Despues de realizar un cambio en la configuracion del torneo. Actualizamos
             * la cabecera con el nuevo nombre
             */
            if (data.getStringExtra("competicion_nombre") != null) {

                String nombre = data.getStringExtra("competicion_nombre");

                getSupportActionBar().setTitle(nombre);

                torneoNombre = nombre;

            }

            // A returned URL and state replace the ones used by the web and share actions.
            if (data.getStringExtra("competicion_url") != null) {

                torneoUrl = data.getStringExtra("competicion_url");

            }

            // Falls back to the current state when the extra is absent, so a reply without it
            // changes nothing.
            estadoTorneo = data.getIntExtra("competicion_estado", estadoTorneo);

        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.competicion_activity);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        activity = this;

        Bundle extras = getIntent().getExtras();

        // Each extra is copied only if present; a missing one leaves its field at 0 or null.
        if (extras.containsKey("torneo_id")) {

            torneoId = extras.getInt("torneo_id");

        }

        if (extras.containsKey("torneo_nombre")) {

            torneoNombre = extras.getString("torneo_nombre");

        }

        if (extras.containsKey("torneo_url")) {

            torneoUrl = extras.getString("torneo_url");

        }

        if (extras.containsKey("torneo_estado")) {

            estadoTorneo = extras.getInt("torneo_estado");

        }

        if (extras.containsKey("organizador_id")) {

            organizadorId = extras.getInt("organizador_id");

        }

        // Without a name, the action bar keeps its default title.
        if (StringUtils.isNotEmpty(torneoNombre))
            actionBar.setTitle(torneoNombre);

        // Obtain the shared Tracker instance.
        if (!AppFlags.debug)
            ((AppBellarel) this.getApplication()).getTracker(AppBellarel.TrackerType.APP_TRACKER);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        pagerAdapter = new TorneoPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);

        slidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        // Every tab position gets the same indicator color.
        slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {

                return CompeticionActivity.this.getResources().getColor(R.color.amarilloSupernova);

            }


        });

        slidingTabs.setCustomTabView(R.layout.custom_tab, R.id.customText);

        slidingTabs.setViewPager(viewPager);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.competicion, menu);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            onBackPressed();

            return true;

        }

        if (id == R.id.action_settings_competicion) {

            Intent intent = new Intent(activity, ConfiguracionCompeticionActivity.class);

            Bundle bundle = new Bundle();

            bundle.putInt("torneo_id", torneoId);

            intent.putExtras(bundle);

            // Launched with request code 1 so that onActivityResult can recognise its reply.
            startActivityForResult(intent, 1);

            return true;

        }

        if (id == R.id.action_url_competicion) {

            // Example: state 1 with a non-empty URL opens the browser; state 1 with an empty URL,
            // or any other state, only shows the Toast.
            if (estadoTorneo == 1 && StringUtils.isNotEmpty(torneoUrl)) {

                if (!AppFlags.debug) {

                    AppBellarel appBellarel = (AppBellarel) activity.getApplication();

                    // Tagged with the tournament id, e.g. "acceso-web-42" for id 42; the event is
                    // only sent outside debug builds.
                    appBellarel.getTracker(AppBellarel.TrackerType.APP_TRACKER).send(

                            new EventBuilder().setCategory("UX")
                                    .setAction("acceso-web")
                                    .setLabel("acceso-web-" + torneoId)
                                    .build()

                    );

                }

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(torneoUrl)));

            } else {

                Toast.makeText(activity, getString(R.string.competicion_debe_publicada), Toast.LENGTH_LONG).show();

            }

        }

        if (id == R.id.action_compartir_competicion) {

            if (estadoTorneo == 1 && StringUtils.isNotEmpty(torneoUrl)) {

                Intent i = new Intent();

                i.setAction(Intent.ACTION_SEND);

                i.setType("text/plain");

                // The name and URL fill the placeholders of the compartir_torneo string resource.
                String mensaje = getString(R.string.compartir_torneo, torneoNombre, torneoUrl);

                i.putExtra(Intent.EXTRA_TEXT, mensaje);

                startActivity(Intent.createChooser(i, getString(R.string.compartir)));

            } else {

                Toast.makeText(activity, getString(R.string.competicion_debe_publicada), Toast.LENGTH_LONG).show();

            }

        }


        // The web and share branches do not return true, so they also reach the superclass call.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onStart() {

        super.onStart();

        // Paired with the stop report below; both are skipped in debug builds.
        if (!AppFlags.debug)
            AnalyticsHelper.getInstance(this).reportActivityStart(this);

    }

    @Override
    public void onStop() {

        super.onStop();

        if (!AppFlags.debug)
            AnalyticsHelper.getInstance(this).reportActivityStop(this);

    }

}
