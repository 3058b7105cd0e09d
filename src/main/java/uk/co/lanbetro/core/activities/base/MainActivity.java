package uk.co.lanbetro.core.activities.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.net.URI;
import java.util.List;

import kotlin.Triple;
import kotlin.Unit;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.modules.home.HomeScreenFragment;
import uk.co.lanbetro.core.modules.language.LanguageSelector;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.tabbar.TabBarController;
import uk.co.lanbetro.core.modules.tabbar.TabBarModel;
import uk.co.lanbetro.core.modules.tabbar.TabBarTab;
import uk.co.lanbetro.core.modules.tutorial.TutorialFragment;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/**
 * The launcher. On the first run it asks for the language where the theme offers a choice, then
 * hands over to onboarding, or straight to the content update when the theme has no onboarding.
 * Afterwards it shows the home screen, or the tab bar when the theme has "tabs", and opens the
 * module of a "ROUTE_URL" extra over it. The theme's tutorial is shown once over the start screen.
 */
public class MainActivity extends BaseActivity {

    public static final String ROUTE_URL = "ROUTE_URL";

    /**
     * With this extra the module of ROUTE_URL is shown even when a tab shows that module.
     */
    public static final String SHOW_INTENT_FRAGMENT = "SHOW_INTENT_FRAGMENT";

    private static final String PREF_FIRST_RUN_DONE = "first_run_done";
    private static final String STATE_SELECTED_TAB = "selected_tab";
    private static final String TUTORIAL_TAG = "tutorial";

    private BottomNavigationView mBottomNavigationView;
    private boolean mTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupPersistentAudioButton();
        mBottomNavigationView = findViewById(R.id.bottom_navigation);
        mTabs = Theme.getInstance().has("tabs");

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_FIRST_RUN_DONE, false)) {
            startFirstRun();
        } else {
            showStartScreen(savedInstanceState);
        }
    }

    private void startFirstRun() {
        LanguageSelector languageSelector = new LanguageSelector(this);
        if (languageSelector.languageSelectorAvailable() && !languageSelector.languageSet()) {
            languageSelector.presentUi(this, () -> {
                startFirstRun();
                return Unit.INSTANCE;
            });
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(PREF_FIRST_RUN_DONE, true).apply();
        if (Theme.getInstance().has("modules.onboarding.screens")) {
            // Onboarding ends in the update or back here.
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
        } else if (Theme.getInstance().getBoolean("modules.updater.enabled")) {
            // The updater comes back here once the content is in.
            startUpdate(false);
            finish();
        } else {
            showStartScreen(null);
        }
    }

    private void showStartScreen(Bundle savedInstanceState) {
        startLocationService();
        if (mTabs) {
            mBottomNavigationView.setVisibility(View.VISIBLE);
            new TabBarController(this).configureBottomNavigationView(mBottomNavigationView, (fragment, tag, alwaysRecreate) -> {
                showFragment(fragment, tag, null, null, alwaysRecreate);
                return Unit.INSTANCE;
            });
            if (savedInstanceState != null) {
                // The tab bar starts on the first tab; a recreated screen goes back to its tab.
                mBottomNavigationView.setSelectedItemId(savedInstanceState.getInt(STATE_SELECTED_TAB));
            }
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new HomeScreenFragment(), "home")
                    .commit();
        }

        showTutorial(savedInstanceState == null);

        String routeUrl = getIntent().getStringExtra(ROUTE_URL);
        if (savedInstanceState == null && routeUrl != null) {
            routeUrl(routeUrl, getIntent().getBooleanExtra(SHOW_INTENT_FRAGMENT, false));
        }
    }

    /**
     * Shows the theme's tutorial over the start screen once, the first time it is reached; a
     * recreated screen keeps the tutorial on show.
     */
    private void showTutorial(boolean firstShow) {
        FragmentManager manager = getSupportFragmentManager();
        TutorialFragment tutorial = (TutorialFragment) manager.findFragmentByTag(TUTORIAL_TAG);
        if (tutorial == null && firstShow && Theme.getInstance().has("modules.tutorial")
                && !TutorialFragment.Companion.isShownBefore(this)) {
            tutorial = TutorialFragment.Companion.newInstance(this);
            manager.beginTransaction().add(R.id.content_frame, tutorial, TUTORIAL_TAG).commit();
        }
        if (tutorial != null) {
            TutorialFragment shown = tutorial;
            tutorial.setOnClose(() -> {
                manager.beginTransaction().remove(shown).commit();
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_TAB, mBottomNavigationView.getSelectedItemId());
    }

    /**
     * Selects the tab that shows the URL's module, or else shows the module over the current
     * screen, or else opens the screen the URL names.
     */
    private void routeUrl(String url, boolean showIntentFragment) {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (mTabs && !showIntentFragment) {
            List<TabBarTab> tabs = new TabBarModel(this).visibleTabs();
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).getModule().equals(uri.getHost())) {
                    mBottomNavigationView.setSelectedItemId(i);
                    return;
                }
            }
        }
        Triple<Fragment, String, Bundle> module = IntentBuilderKt.fragmentForModule(uri);
        if (module.getFirst() != null) {
            showFragment(module.getFirst(), module.getSecond(), module.getThird(), null, false);
        } else {
            Intent intent = IntentBuilderKt.buildIntentFromUrl(this, uri, null);
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Shows the fragment in the content frame. With tabs, the fragments are kept: the one with the
     * tag is shown again (unless alwaysRecreate) and the others are hidden. Without tabs, the
     * fragment replaces the current one and Back returns to it.
     */
    public void showFragment(Fragment fragment, String tag, Bundle args, String title, boolean alwaysRecreate) {
        if (args != null) {
            fragment.setArguments(args);
        }
        if (title != null) {
            setTitle(title);
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (!mTabs) {
            transaction.replace(R.id.content_frame, fragment, tag).addToBackStack(tag).commit();
            return;
        }

        // A tab chosen straight after another (a routed URL at start) must see the first one.
        manager.executePendingTransactions();
        Fragment existing = manager.findFragmentByTag(tag);
        for (Fragment shown : manager.getFragments()) {
            if (shown != existing && !shown.isHidden()) {
                transaction.hide(shown);
            }
        }
        if (existing != null && !alwaysRecreate) {
            transaction.show(existing);
        } else {
            if (existing != null) {
                transaction.remove(existing);
            }
            transaction.add(R.id.content_frame, fragment, tag);
        }
        transaction.commit();
    }

    /**
     * Shows the image in the toolbar in place of the title; 0 brings the title back.
     */
    public void configureToolbarTitleImage(int drawableId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (drawableId != 0) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(drawableId);
            actionBar.setCustomView(imageView);
        }
        actionBar.setDisplayShowCustomEnabled(drawableId != 0);
        actionBar.setDisplayShowTitleEnabled(drawableId == 0);
    }

    /**
     * Opens the content updater; it checks for new content first unless skipUpdateCheck.
     */
    public void startUpdate(boolean skipUpdateCheck) {
        Intent intent = new Intent(this, UpdaterActivity.class);
        intent.putExtra("SKIP_UPDATE_CHECK", skipUpdateCheck);
        startActivity(intent);
    }

    /**
     * Place alerts and beacons run in the location service while the user wants alerts.
     */
    private void startLocationService() {
        Theme theme = Theme.getInstance();
        boolean alerts = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_check_alert_at_places), true);
        if (alerts && (theme.getBoolean("modules.location_alerts.enabled") || theme.getBoolean("modules.beacons.enabled"))) {
            try {
                ContextCompat.startForegroundService(this, new Intent(this, LocationService.class));
            } catch (IllegalStateException e) {
                // Not allowed to start a foreground service now (e.g. started from the background)
                Log.e(TAG, "Couldn't start the location service");
            }
        }
    }
}
