/*
 * Runs the main screen: a navigation drawer whose header shows the signed-in user's profile and
 * whose entries are rebuilt from the organizers list, plus a two-page pager of competitions in
 * progress and finished. onCreate wires the toolbar, drawer and tabs, then starts three background
 * tasks; each fetches one API resource in doInBackground and applies it in onPostExecute. The
 * organizers task decides the global fl flag, which sets the plan entry's label and which plan
 * screen a click opens. Screens started with request codes 1 and 3 trigger a profile and
 * organizers reload when they return result 205, and code 2 with result 2 refreshes the pager.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import adapter.ExpandableMenuAdapter;
import api.client.ResponseParser;
import api.model.Manager;
import api.model.User;
import util.AppFlags;
import util.AppSetup;
import util.StringUtils;
import api.ApiRequest;
import com.bellarel.manager.componentes.CircleImageView;
import com.bellarel.manager.componentes.SlidingTabLayout;
import com.squareup.picasso.Picasso;
import analytics.AnalyticsHelper;
import analytics.Tracker;
import task.BaseTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private String hexValue = "382cd463d5543a7f7ba4b6b1d91b9b0719a56dc16e512e9b";

    private Toolbar toolbar;
    DrawerLayout drawerLayout;
    private TextView nameView;
    private TextView emailView;
    private CircleImageView avatarView;
    private ExpandableListView drawerList;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Labels of the drawer's top-level groups, in display order. selectDrawerItem reads the
     * clicked label from here, so this list and the adapter must be built from the same data.
     */
    private ArrayList menuItems;
    /**
     * showOrganizers replaces this with an empty map and adds nothing, so no group has child rows.
     */
    private HashMap menuChildren;
    /**
     * The same object as this, set in onCreate; the inner tasks use it as the Context for intents,
     * toasts and the menu adapter.
     */
    private Activity activity;
    private MainPagerAdapter pagerAdapter;
    private SlidingTabLayout slidingTabs;
    private ViewPager viewPager;
    /**
     * getItem reassigns these each time the pager creates a page, so they point at the most
     * recently created instance.
     */
    private CompetitionsInProgressFragment inProgressFragment;
    private CompetitionsFinishedFragment finishedFragment;

    /**
     * Fetches the signed-in user's profile and fills the drawer header. It runs from onCreate and
     * again whenever the settings or premium screen returns 205.
     */
    private class ProfileLoadTask extends BaseTask {
        private final ApiRequest request;
        protected ProfileLoadTask() {
            this.request = new ApiRequest("perfil");
        }
        protected User loadProfile(String... params) {
            // Any exception from the request or the parse is logged and turns into null, which
            // showProfile ignores, so a failed load leaves the header as it was.
            try {
                String response = this.request.send(5);
                return ResponseParser.parseUser(response);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        protected void showProfile(User user) {
            if (user != null) {
                nameView.setText(user.getName());
                emailView.setText(user.getEmail());
                // The avatar is requested only for a URL that passes isNotEmpty. Otherwise the
                // previous image stays in place.
                if (StringUtils.isNotEmpty(user.getAvatarUrl())) {
                    Picasso.get().load(user.getAvatarUrl()).into(avatarView);
                }
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return loadProfile((String[]) params);
        }
        @Override
        protected void onPostExecute(Object result) {
            showProfile((User) result);
        }
        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Fetches the user data resource once, from onCreate.
     */
    private class UserDataLoadTask extends BaseTask {
        private final ApiRequest request;
        protected UserDataLoadTask() {
            this.request = new ApiRequest("usuarios/datos");
        }
        protected JSONObject loadUserData(String... params) {
            try {
                return ResponseParser.parseContent(this.request.send(5));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        protected void processUserData(JSONObject result) {
            // A null result (failed fetch), a missing analiticas key or a debug build skips the
            // lookup. A value under the key that is not a JSON object makes getJSONObject throw,
            // which is caught and logged.
            if (result != null && result.has("analiticas") && !AppFlags.debug) {
                try {
                    result.getJSONObject("analiticas");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return loadUserData((String[]) params);
        }
        @Override
        protected void onPostExecute(Object result) {
            processUserData((JSONObject) result);
        }
        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Fetches the organizers linked to the user, derives fl from their plans, rebuilds the drawer
     * entries and, when the list is empty, opens competition creation.
     */
    private class OrganizersLoadTask extends BaseTask {
        private final ApiRequest request;
        protected OrganizersLoadTask() {
            this.request = new ApiRequest("perfil/organizadores");
        }
        protected ArrayList loadOrganizers(String... params) {
            try {
                String response = this.request.send(5);
                ArrayList<Manager> organizers = ResponseParser.parseOrganizers(response);
                return organizers;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        protected void showOrganizers(ArrayList organizers) {
            // Fresh collections on every load, so entries never pile up when the task runs again
            // after a returning screen.
            menuItems = new ArrayList<>();
            menuChildren = new HashMap();
            menuItems.add(getString(R.string.inicio));
            // fl starts true and turns false once any organizer has plan value 1 or 2;
            // planEspecial turns true only for value 2. Plans [0, 2] give fl false and
            // planEspecial true, so no plan entry is added. Plans [0, 1] give the plan_pro entry.
            // A null or empty list leaves fl true and gives plan_gratis.
            boolean fl = true;
            boolean planEspecial = false;
            if (organizers != null || organizers != null && organizers.size() > 0) {
                fl = true;
                for (Manager manager : (ArrayList<Manager>) organizers) {
                    if (manager.getPlanMovil() == 1 || manager.getPlanMovil() == 2) {
                        fl = false;
                    }
                    if (manager.getPlanMovil() == 2) {
                        planEspecial = true;
                    }
                }
            }
            // Stored globally so selectDrawerItem and PagoPlanActivity's plan check read the same
            // value.
            AppBellarel.getInstance().setFl(fl);
            if (!planEspecial) {
                menuItems.add(fl?getString(R.string.plan_gratis):getString(R.string.plan_pro));
            }
            // The fixed entries always follow. Because selectDrawerItem matches by label, changing
            // this order doesn't change what a click does.
            menuItems.add(getString(R.string.configuracion));
            menuItems.add(getString(R.string.sugerencias));
            menuItems.add(getString(R.string.app_jugadores));
            menuItems.add(getString(R.string.ayuda));

            // Setting the adapter is what first fills the drawer; until this runs there are no
            // groups to click.
            ExpandableMenuAdapter adapter = new ExpandableMenuAdapter(activity, menuItems, menuChildren);
            drawerList.setAdapter(adapter);

            // Send to competition creation if there's no organizers
            if (organizers == null) {
                // A null list is a failed fetch, not a user without organizers.
                Toast.makeText(activity, getString(R.string.noconex), Toast.LENGTH_LONG).show();
            } else if (organizers.size() == 0) {
                // The result comes back with request code 2.
                Intent intent = new Intent(activity, CrearCompeticionActivity.class);
                // An empty bundle, so the creation screen receives no extras.
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivityForResult(intent, 2);
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return loadOrganizers((String[]) params);
        }
        @Override
        protected void onPostExecute(Object result) {
            showOrganizers((ArrayList) result);
        }
        @Override
        protected void onPreExecute() {
            // The request carries the signed-in user's id as user_id.
            this.request.putInt("user_id", AppBellarel.getInstance().getSession().getId());
        }
    }

    /**
     * Codes 1 and 3 belong to the settings and premium screens opened from selectDrawerItem, and
     * code 2 to competition creation opened from showOrganizers. Other codes and results are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 205) {
            new ProfileLoadTask().start(new String[0]);
            new OrganizersLoadTask().start(new String[0]);
        }
        // Because getItemPosition returns POSITION_NONE, notifyDataSetChanged makes the pager
        // discard both pages and recreate them, which reloads their lists.
        if (requestCode == 2 && resultCode == 2) {
            // Refresh the competitions list
            pagerAdapter.notifyDataSetChanged();
        }
        if (requestCode == 3 && resultCode == 205) {
            new ProfileLoadTask().start(new String[0]);
            new OrganizersLoadTask().start(new String[0]);
        }
    }

    /**
     * The plan screens call this when their check on closing changed fl (a plan bought or
     * cancelled there), so the drawer's plan entry is rebuilt to match.
     */
    void reloadOrganizers() {
        // Only the organizers are fetched again; the header keeps its current profile.
        new OrganizersLoadTask().start(new String[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.activity = this;
        AppSetup.init(this);

        // Get the tracker.
        if (!AppFlags.debug) {
            // Outside debug builds the app tracker gets the user id when a session exists, and
            // advertising id collection is switched on.
            Tracker tracker = ((AppBellarel) getApplication()).getTracker(AppBellarel.TrackerType.APP_TRACKER);

            // Set the user ID using signed-in user_id.
            if(AppBellarel.getInstance().getSession() != null)
                tracker.set("&uid", AppBellarel.getInstance().getSession().getId() + "");

            tracker.enableAdvertisingIdCollection(true);
        }

        // Set up Toolbar and Navigation Drawer
        AppBellarel.getInstance().setCurrentActivity(this);
        // The current-activity registration just before this lets PagoPlanActivity find this
        // screen and call reloadOrganizers.
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(this.toolbar);
        this.nameView = findViewById(R.id.nombre_menu);
        this.emailView = findViewById(R.id.email_menu);
        this.avatarView = findViewById(R.id.avatar_menu);
        drawerLayout = findViewById(R.id.DrawerLayout);
        // Both overrides only call super; the toggle ties the toolbar's navigation icon to opening
        // and closing the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // syncState sets the toolbar icon to match the drawer's present open or closed state.
        drawerToggle.syncState();
        this.drawerList = findViewById(R.id.left_drawer);
        // A group click is handled by position. Returning false leaves the list's default group
        // handling in place.
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                MainActivity.this.selectDrawerItem(groupPosition);
                return false;
            }
        });
        // Child clicks do nothing, as no group has children.
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return false;
            }
        });

        // Load user profile and organizers list from the menu
        new ProfileLoadTask().start(new String[0]);
        // The three loads run independently and in no fixed order of completion. The drawer stays
        // empty until this one finishes.
        new OrganizersLoadTask().start(new String[0]);

        // Load user data
        new UserDataLoadTask().start(new String[0]);

        // Tabs
        this.viewPager = findViewById(R.id.viewpager);
        this.pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(pagerAdapter);
        this.slidingTabs = findViewById(R.id.sliding_tabs);
        // Every tab gets the same indicator color, whatever its position.
        this.slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.amarilloSupernova);
            }
        });
        this.slidingTabs.setCustomTabView(R.layout.custom_tab, R.id.customText);
        this.slidingTabs.setViewPager(viewPager);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent, not the one that first
        // created the activity.
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get an analytics global instance variable to send out analytics data.
        if (!AppFlags.debug) {
            // Analytics start and stop reports are sent only outside debug builds.
            AnalyticsHelper.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Get an analytics global instance variable to send out analytics data.
        if (!AppFlags.debug) {
            AnalyticsHelper.getInstance(this).reportActivityStop(this);
        }
    }

    /**
     * Finds the clicked entry by comparing its label with each string resource, so the missing
     * plan entry for a planEspecial user shifts positions without breaking the match. Settings
     * opens for result code 1. The players app entry, unlike the others, is not marked as checked.
     */
    private void selectDrawerItem(int position) {
        if (getString(R.string.inicio).equals(menuItems.get(position))) {
            drawerList.setItemChecked(position, true);
            toolbar.setTitle((CharSequence) menuItems.get(position));
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        if (getString(R.string.plan_gratis).equals(menuItems.get(position)) || getString(R.string.plan_pro).equals(menuItems.get(position))) {
            // With fl true the premium screen opens for result code 3, whose 205 reply reloads the
            // drawer; otherwise BajaPlanActivity opens with no result expected.
            if (AppBellarel.getInstance().isFl()) {
                final Intent intent = new Intent(activity, PopupPremiumActivity.class);
                startActivityForResult(intent, 3);
            }
            else {
                final Intent intent = new Intent(activity, BajaPlanActivity.class);
                startActivity(intent);
            }
            drawerList.setItemChecked(position, true);
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        if (getString(R.string.configuracion).equals(menuItems.get(position))) {
            final Intent intent = new Intent(activity, ConfiguracionActivity.class);
            startActivityForResult(intent, 1);
            drawerList.setItemChecked(position, true);
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        if (getString(R.string.sugerencias).equals(menuItems.get(position))) {
            final Intent intent = new Intent(activity, SugerenciasActivity.class);
            startActivity(intent);
            drawerList.setItemChecked(position, true);
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        if (getString(R.string.app_jugadores).equals(menuItems.get(position))) {
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.players"));
            startActivity(viewIntent);
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        if (getString(R.string.ayuda).equals(menuItems.get(position))) {
            final Intent intent = new Intent(activity, AyudaActivity.class);
            startActivity(intent);
            drawerList.setItemChecked(position, true);
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Two fixed pages: index 0 is in progress and any other index is finished.
     */
    public class MainPagerAdapter extends FragmentStatePagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returning POSITION_NONE for every fragment is what lets notifyDataSetChanged in
         * onActivityResult rebuild the pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int i) {
            if (i == 0) {
                inProgressFragment = new CompetitionsInProgressFragment();
                return inProgressFragment;
            }
            else {
                finishedFragment = new CompetitionsFinishedFragment();
                return finishedFragment;
            }
        }

        public int getCount() {
            return 2;
        }

        /**
         * Titles are upper-cased; a position other than 0 or 1 gets no title.
         */
        public CharSequence getPageTitle(int i) {
            if (i == 0) return getString(R.string.en_curso).toUpperCase();
            if (i == 1) return getString(R.string.finalizadas).toUpperCase();
            return null;
        }
    }
}
