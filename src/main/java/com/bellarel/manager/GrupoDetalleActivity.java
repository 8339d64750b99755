/*
 * Shows one group as two swipeable tabs, a standings page and a calendar page, and lets the user
 * open the group's settings. onCreate copies the intent extras into fields, and the pager adapter
 * copies those fields into each page's arguments whenever it builds a page. The settings screen is
 * started with request code 2. Its result can rename the group, change the zone counts on the
 * standings page, or force both pages to be rebuilt.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bellarel.manager.componentes.SlidingTabLayout;

import app.standings.ClassificationFragment;
import app.standings.JornadasFragment;
import util.AppFlags;
import util.StringUtils;
import analytics.AnalyticsHelper;

public class GrupoDetalleActivity extends AppCompatActivity {
    private Activity activity;
    private Toolbar toolbar;
    private GrupoPagerAdapter adapter;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    /**
     * Filled from intent extras in onCreate. Any absent extra leaves its field at 0 (or null for
     * grupoNombre), and those defaults are what the pages then receive.
     */
    private int grupoId;
    private int torneoId;
    private String grupoNombre;
    private int organizadorId;
    private int tipoGrupo;
    private int tipoCompeticion;
    /**
     * Passed as ascienden and descienden to the standings page and to setZones, and kept in step
     * with the settings result in onActivityResult.
     */
    private int ascensos;
    private int descensos;

    /**
     * Points at the standings page most recently built by getItem(0). It stays null until that
     * page is first created, which is why onActivityResult checks it.
     */
    private ClassificationFragment clasificacionFragment;

	/**
	 * Forces both pages to be rebuilt, because getItemPosition answers POSITION_NONE for every
	 * fragment. Any exception thrown while doing so is swallowed.
	 */
	public void refreshAdapter() {
		try {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception ignored) {
		}
	}

	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a settings result (request 2) with code 205 and an intent carries updates. A
        // missing name extra leaves the current title as it is.
        if (requestCode == 2 && resultCode == 205 && data != null) {
            if (data.getStringExtra("grupo_nombre") != null) {
                grupoNombre = data.getStringExtra("grupo_nombre");
    
                getSupportActionBar().setTitle(grupoNombre);
            }
    
            // A missing extra reads as 0. Example: stored counts 2 and 1 with extras 3 and 1
            // differ, so the fields become 3 and 1 and setZones(3, 1) redraws the zones. Equal
            // values skip the call, and while no standings page exists the fields stay unchanged.
            if (clasificacionFragment != null && (ascensos != data.getIntExtra("ascienden", 0) || descensos != data.getIntExtra("descienden", 0))) {
                ascensos = data.getIntExtra("ascienden", 0);
                descensos = data.getIntExtra("descienden", 0);
    
                clasificacionFragment.setZones(ascensos, descensos);
            }
    
            // Passes code 205 on to whichever screen started this one.
            setResult(205);
        }
    
        // Code 204 rebuilds both pages from the current fields, since getItemPosition returns
        // POSITION_NONE.
        if (requestCode == 2 && resultCode == 204) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grupo_detalle);

        activity = this;

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        final Bundle parametros = getIntent().getExtras();

        if (parametros != null) {
            if (parametros.containsKey("grupo_id")) {
                grupoId = parametros.getInt("grupo_id");
            }

            if (parametros.containsKey("organizador_id")) {
                organizadorId = parametros.getInt("organizador_id");
            }

            if (parametros.containsKey("torneo_id")) {
                torneoId = parametros.getInt("torneo_id");
            }

            if (parametros.containsKey("grupo_nombre")) {
                grupoNombre = parametros.getString("grupo_nombre");
            }

            if (parametros.containsKey("tipo_grupo")) {
                tipoGrupo = parametros.getInt("tipo_grupo");
            }

            if (parametros.containsKey("tipo_competicion")) {
                tipoCompeticion = parametros.getInt("tipo_competicion");
            }

            if (parametros.containsKey("ascienden")) {
                ascensos = parametros.getInt("ascienden");
            }

            if (parametros.containsKey("descienden")) {
                descensos = parametros.getInt("descienden");
            }
        }

        // The title is set on the toolbar before setSupportActionBar, so an empty or absent name
        // sets no title here.
        if (StringUtils.isNotEmpty(grupoNombre)) {
            toolbar.setTitle(grupoNombre);
        }

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!AppFlags.debug) {
            ((AppBellarel) getApplication()).getTracker(AppBellarel.TrackerType.APP_TRACKER);
        }

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        adapter = new GrupoPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        // Every tab step gets the same indicator colour.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(final int step) {
                return getResources().getColor(R.color.amarilloSupernova);
            }
        });
        tabLayout.setCustomTabView(R.layout.custom_tab, R.id.customText);

        tabLayout.setViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.grupo_detalle, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Opens settings with request code 2, the code onActivityResult listens for. The group
        // type travels under the key grupo_tipo.
        if (id == R.id.action_settings) {
            final Intent intent = new Intent(GrupoDetalleActivity.this, ConfiguracionGrupoActivity.class);

            final Bundle bundle = new Bundle();

            bundle.putInt("grupo_id", grupoId);
            bundle.putInt("grupo_tipo", tipoGrupo);

            intent.putExtras(bundle);

            startActivityForResult(intent, 2);

            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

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
     * Builds a fresh fragment on each getItem call and fills its arguments from the activity's
     * current fields, so a rebuild picks up values changed in onActivityResult.
     */
    public class GrupoPagerAdapter extends FragmentStatePagerAdapter {
        public GrupoPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            final Bundle bundle;

            // Position 0 is the standings page and is remembered in clasificacionFragment. Every
            // other position is the calendar page, which gets only the group id and type; with
            // getCount at 2, that means only position 1.
            switch (position) {
            case 0:
                bundle = new Bundle();

                bundle.putInt("grupo_id", grupoId);
                bundle.putInt("organizador_id", organizadorId);
                bundle.putInt("torneo_id", torneoId);
                bundle.putInt("tipo_grupo", tipoGrupo);
                bundle.putInt("tipo_competicion", tipoCompeticion);
                bundle.putInt("ascienden", ascensos);
                bundle.putInt("descienden", descensos);

                clasificacionFragment = new ClassificationFragment();
                clasificacionFragment.setArguments(bundle);

                return clasificacionFragment;
            default:
                bundle = new Bundle();

                bundle.putInt("grupo_id", grupoId);
                bundle.putInt("tipo_grupo", tipoGrupo);

                final JornadasFragment fragment = new JornadasFragment();
                fragment.setArguments(bundle);

                return fragment;
            }
        }

        @Override
        public int getItemPosition(final Object object) {
            // Reporting every fragment as gone makes notifyDataSetChanged drop and recreate both
            // pages instead of keeping the old ones.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            switch (position) {
            case 0:
                return getString(R.string.clasificacion_mayus);
            case 1:
                return getString(R.string.calendario_mayus);
            default:
                return null;
            }
        }
    }
}
