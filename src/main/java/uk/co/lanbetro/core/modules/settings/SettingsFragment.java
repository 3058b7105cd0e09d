/*
 * Builds the app's settings screen from a preferences resource, removing rows whose feature the
 * Theme configuration turns off and attaching click and change listeners to the rows that remain.
 * onCreatePreferences decides once whether to offer the content-update menu, then calls
 * refreshPreferencesScreen, which rebuilds the whole screen and is called again after a colour
 * clash is resolved. Edits arrive in onPreferenceChange, which matches the sender against the
 * preference fields by identity and then refreshes a summary, starts or stops the location
 * service, toggles heatmap tracking, or checks that text and background colours differ. Those
 * fields are reassigned on every rebuild, so they always point at the current screen's
 * preferences.
 */
package uk.co.lanbetro.core.modules.settings;

import android.Manifest;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.kizitonwose.colorpreferencecompat.ColorPreferenceCompat;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.ContentThemeBundle;
import uk.co.lanbetro.core.model.HeatmapManager;
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity;
import uk.co.lanbetro.core.modules.language.LanguageSelector;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.theme.Theme;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener
{
	/**
	 * Computed in onCreatePreferences and read by onCreateOptionsMenu, so the menu appears only
	 * when this was true at creation.
	 */
	private boolean mShowContentUpdate = false;

	/**
	 * Each of these fields is reassigned on every rebuild; languagePref is set to null when the
	 * language row is removed, and updateSummaries uses that null as its skip signal.
	 */
	private CheckBoxPreference alertAtPlaces;
	private CheckBoxPreference heatmapTracking;
	private ListPreference distancePref;
	private ListPreference fontSizePref;
	private Preference languagePref;
	private Preference themePref;
	private Preference fontColourPref;
	private Preference backgroundColourPref;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		// The update item shows when the theme has tabs, the updater is enabled and the option is
		// not hidden; alternatively, show_update alone shows it whatever the other flags say.
		mShowContentUpdate = (Theme.getInstance().has("tabs") && Theme.getInstance().getBoolean("modules.updater.enabled") && !Theme.getInstance().getBoolean("modules.settings.hide_content_update")) || Theme.getInstance().getBoolean("modules.settings.show_update");
		if (mShowContentUpdate)
		{
			// Without this call the fragment's onCreateOptionsMenu is never invoked.
			setHasOptionsMenu(true);
		}

		refreshPreferencesScreen();
	}

	private void refreshPreferencesScreen()
	{
		// Clearing the screen first means addPreferencesFromResource inflates a fresh hierarchy
		// instead of adding a second copy of every row on each rebuild.
		setPreferenceScreen(null);
		addPreferencesFromResource(R.xml.preferences);
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		// Translation runs before addCustomFontsToPreferences, which reads each title and summary
		// as plain text and wraps it in styled spans.
		Localiser.INSTANCE.translatePreferenceScreen(preferenceScreen);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		Preference deniedLocation = preferenceScreen.findPreference("location_denied");
		// The location-denied row stays only while the denied alert is flagged as shown; its click
		// returns false, so normal preference click handling still runs.
		if (new AppPreferences(getContext()).isLocationDeniedAlertShown())
		{
			deniedLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference pref)
				{
					locationDeniedTapped();
					return false;
				}
			});
		}
		else
		{
			preferenceScreen.removePreference(deniedLocation);
		}

		alertAtPlaces = (CheckBoxPreference) preferenceScreen.findPreference(getString(R.string.pref_check_alert_at_places));
		if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") || Theme.getInstance().getBoolean("modules.beacons.enabled"))
		{
			alertAtPlaces.setDefaultValue(true);
			// The stored value falls back to true here, the same fallback updateSummaries uses, so
			// the checkbox and its summary agree on a fresh install.
			alertAtPlaces.setChecked(preferences.getBoolean(getString(R.string.pref_check_alert_at_places), true));
			alertAtPlaces.setOnPreferenceChangeListener(this);
		}
		else
		{
			// The row is removed through the "app" group rather than the root screen, as is done
			// for the heatmap and language rows.
			PreferenceGroup appGroup = (PreferenceGroup) findPreference("app");
			appGroup.removePreference(alertAtPlaces);
		}

		heatmapTracking = (CheckBoxPreference) preferenceScreen.findPreference(getString(R.string.pref_heatmap_tracking));
		if (Theme.getInstance().getBoolean("modules.heatmap.enabled"))
		{
			heatmapTracking.setDefaultValue(true);
			heatmapTracking.setChecked(preferences.getBoolean(getString(R.string.pref_heatmap_tracking), true));
			heatmapTracking.setOnPreferenceChangeListener(this);
		}
		else
		{
			PreferenceGroup appGroup = (PreferenceGroup) findPreference("app");
			appGroup.removePreference(heatmapTracking);
		}

		themePref = preferenceScreen.findPreference("theme");
		if (Theme.getInstance().getBoolean("modules.content_theme.enabled"))
		{
			themePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference pref)
				{
					showThemeSelector();
					return false;
				}
			});
		}
		else
		{
			preferenceScreen.removePreference(themePref);
		}

		// Distance units are never removed; the "miles" default matches the fallback read in
		// updateSummaries.
		distancePref = (ListPreference) preferenceScreen.findPreference(getString(R.string.pref_distance_units));
		distancePref.setDefaultValue("miles");
		distancePref.setOnPreferenceChangeListener(this);

		final LanguageSelector selector = new LanguageSelector(getContext());
		languagePref = preferenceScreen.findPreference("language");
		if (selector.languageSelectorAvailable())
		{
			languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference pref)
				{
					showLanguageSelector();
					// Unlike the other click listeners, this one returns true, which marks the
					// click as handled.
					return true;
				}
			});
		}
		else
		{
			PreferenceGroup appGroup = (PreferenceGroup) findPreference("app");
			appGroup.removePreference(languagePref);
			// Nulling the field makes updateSummaries skip the language summary for a row that is
			// no longer on screen.
			languagePref = null;
		}

		fontSizePref = (ListPreference) preferenceScreen.findPreference(getString(R.string.pref_font_size));
		if (Theme.getInstance().getBoolean("modules.settings.hide_font_size"))
		{
			PreferenceGroup appearanceGroup = (PreferenceGroup) findPreference("appearance");
			appearanceGroup.removePreference(fontSizePref);
		}
		else
		{
			// The "medium" default matches the fallback read in updateSummaries.
			fontSizePref.setDefaultValue("medium");
			fontSizePref.setOnPreferenceChangeListener(this);
		}

		fontColourPref = preferenceScreen.findPreference(getString(R.string.pref_font_colour));
		if (Theme.getInstance().getBoolean("modules.settings.hide_font_color"))
		{
			PreferenceGroup appearanceGroup = (PreferenceGroup) findPreference("appearance");
			appearanceGroup.removePreference(fontColourPref);
		}
		else
		{
			fontColourPref.setOnPreferenceChangeListener(this);
		}

		backgroundColourPref = preferenceScreen.findPreference(getString(R.string.pref_background_colour));
		if (Theme.getInstance().getBoolean("modules.settings.hide_background_color"))
		{
			PreferenceGroup appearanceGroup = (PreferenceGroup) findPreference("appearance");
			appearanceGroup.removePreference(backgroundColourPref);
		}
		else
		{
			backgroundColourPref.setOnPreferenceChangeListener(this);
		}

		// These calls run even when the colour rows were removed above; configureColorPref does
		// nothing unless the theme supplies a palette under the given key.
		configureColorPref(fontColourPref, "modules.settings.foreground_colors", "modules.settings.foreground_color_names", Theme.getInstance().getColor("colors.text"));
		configureColorPref(backgroundColourPref, "modules.settings.background_colors", "modules.settings.background_color_names", Theme.getInstance().getColor("colors.background"));

		addCustomFontsToPreferences(preferenceScreen);
		// This runs last because updateSummary replaces the summaries just styled with the heading
		// and body fonts, using the general body text font instead.
		updateSummaries();
	}

	/**
	 * Installs a theme-defined palette, with optional display names, on a colour preference. A
	 * stored value of 0 is treated as unset and replaced by the theme default colour.
	 */
	private void configureColorPref(Preference preference, String colorsKey, String colorNamesKey, int defaultColor)
	{
		Theme theme = Theme.getInstance();
		if ((preference instanceof ColorPreferenceCompat) && theme.has(colorsKey))
		{
			ColorPreferenceCompat colorPref = (ColorPreferenceCompat) preference;
			int[] colors = colorsFromList(colorsKey);
			if (theme.has(colorNamesKey))
			{
				List<String> colorNames = theme.getList(colorNamesKey, String.class);
				colorPref.setColorChoiceNames(colorNames.toArray(new String[0]));
			}
			colorPref.setColorChoices(colors);
			if (colorPref.getValue() == 0)
			{
				colorPref.setValue(defaultColor, false);
			}
		}
	}

	/**
	 * Parses the theme's colour strings in list order, with or without a leading '#': "FF0000"
	 * becomes "#FF0000" before Color.parseColor. nextColour relies on this order.
	 */
	private int[] colorsFromList(String key)
	{
		List<String> colorStrings = Theme.getInstance().getList(key, String.class);
		int[] colors = new int[colorStrings.size()];
		int i = 0;
		for (String color : colorStrings)
		{
			int colorValue;
			if (color.startsWith("#"))
			{
				colorValue = Color.parseColor(color);
			}
			else
			{
				colorValue = Color.parseColor("#" + color);
			}
			colors[i++] = colorValue;
		}
		return colors;
	}

	/**
	 * Walks the hierarchy depth first, restyling each title with the heading font and colour keys
	 * and each summary with the body keys, and recursing into nested groups.
	 */
	private void addCustomFontsToPreferences(PreferenceGroup preferenceGroup)
	{
		for (int i = 0; i < preferenceGroup.getPreferenceCount(); ++i)
		{
			Preference preference = preferenceGroup.getPreference(i);
			CharSequence title = preference.getTitle();
			if (title != null)
			{
				preference.setTitle(Theme.getInstance().getSpannable(getContext(), title.toString(), "modules.settings.heading_text_font", "modules.settings.heading_text_color"));
			}
			CharSequence summary = preference.getSummary();
			if (summary != null)
			{
				preference.setSummary(Theme.getInstance().getSpannable(getContext(), summary.toString(), "modules.settings.body_text_font", "modules.settings.body_text_color"));
			}
			if (preference instanceof PreferenceGroup)
			{
				addCustomFontsToPreferences((PreferenceGroup)preference);
			}
		}
	}

	private void locationDeniedTapped()
	{
		// Clearing the flag means the next rebuild of the screen removes the location-denied row.
		new AppPreferences(getContext()).setLocationDeniedAlertShown(false);
		// If both location permissions are granted, the
		// helper is disconnected and reconnected. If either is denied, the activity's handler
		// runs. The host must be a BaseActivity.
		if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED)
		{
			((BaseActivity)getActivity()).getLocationHelper().disconnect();
			((BaseActivity)getActivity()).getLocationHelper().connect();
		}
		else
		{
			((BaseActivity)getActivity()).userDeniedAccessToLocation();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The title comes from the theme; onHiddenChanged sets it again because this method does
		// not run when a hidden fragment is shown again.
		getActivity().setTitle(Theme.getInstance().getString("modules.settings.title"));

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// White is only the initial background; applyTheme in onResume recolours the list with the
		// theme's screen colour.
		view.setBackgroundColor(Color.WHITE);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (mShowContentUpdate)
		{
			inflater.inflate(R.menu.activity_settings, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if (item.getItemId() == R.id.content_update)
		{
			Context context = getContext();
			// The updater is launched only while the fragment has a context and its activity is
			// not finishing, yet the item is still reported as handled.
			if ((context != null) && (getActivity() != null) && (!getActivity().isFinishing()))
			{
				Intent intent = new Intent(context, UpdaterActivity.class);
				startActivity(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (!hidden)
		{
			getActivity().setTitle(Theme.getInstance().getString("modules.settings.title"));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		applyTheme();
	}

	private void applyTheme()
	{
		// This runs on every resume, so the list colour is reapplied after returning from other
		// screens.
		Theme.getInstance().applyColorToView("general.ui_screen_background_color", getListView());
	}

	/**
	 * The fallbacks here must match the defaults set during the rebuild. The theme summary is
	 * gated on the same flag that decides whether the theme row was kept.
	 */
	private void updateSummaries()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		updateAlertAtPlacesSummary(preferences.getBoolean(getString(R.string.pref_check_alert_at_places), true));
		updateDistanceSummary(preferences.getString(getString(R.string.pref_distance_units), "miles"));
		updateFontSizeSummary(preferences.getString(getString(R.string.pref_font_size), "medium"));
		if (languagePref != null)
		{
			updateLanguageSummary();
		}
		if (Theme.getInstance().getBoolean("modules.content_theme.enabled"))
		{
			updateThemeSummary();
		}
	}

	/**
	 * This always returns true, so every new value is saved, including a colour that clashes;
	 * validateColours fixes that afterwards.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (preference == alertAtPlaces)
		{
			Boolean enabled = (Boolean) newValue;
			updateAlertAtPlacesSummary(enabled);

			Intent locationService = new Intent(getActivity(), LocationService.class);
			if (enabled)
			{
				// From Android O the service is started as a foreground service; from Android S
				// that start can throw ForegroundServiceStartNotAllowedException, which is logged
				// while the checkbox stays checked.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					{
						try
						{
							getActivity().startForegroundService(locationService);
						}
						catch (ForegroundServiceStartNotAllowedException e)
						{
							Log.e("SettingsFragment", "Couldn't start as foreground service");
						}
					}
					else
					{
						getActivity().startForegroundService(locationService);
					}
				}
				else
				{
					// Versions before O use a plain startService.
					getActivity().startService(locationService);
				}
			}
			else
			{
				// The same service intent is used to stop the service when the option is
				// unchecked.
				getActivity().stopService(locationService);
			}
		}

		else if (preference == heatmapTracking)
		{
			HeatmapManager.Companion.setEnabled(getContext(), (Boolean)newValue);
		}

		else if (preference == distancePref)
		{
			updateDistanceSummary((String) newValue);
		}

		else if (preference == fontSizePref)
		{
			updateFontSizeSummary((String)newValue);
		}

		else if (preference == fontColourPref)
		{
			// Colour preferences deliver their value as an Integer holding the colour.
			validateColours(R.string.pref_font_colour, ((Integer)newValue).intValue());
		}

		else if (preference == backgroundColourPref)
		{
			validateColours(R.string.pref_background_colour, ((Integer)newValue).intValue());
		}
		
		return true;
	}

	private void updateSummary(Preference preference, String summary)
	{
		// The null colour key leaves the summary colour to the styling method's default handling.
		preference.setSummary(Theme.getInstance().getSpannable(getContext(), summary, "general.ui_screen_body_text_font", null));
	}

	private void updateAlertAtPlacesSummary(boolean enabled)
	{
		if (enabled)
		{
			updateSummary(alertAtPlaces, Localiser.INSTANCE.stringForIdentifier("setting_will_receive_notification"));
		}
		else
		{
			updateSummary(alertAtPlaces, Localiser.INSTANCE.stringForIdentifier("setting_no_notifications_near_places"));
		}
	}

	private void updateDistanceSummary(String value)
	{
		String summaryTemplate = Localiser.INSTANCE.stringForIdentifier("settings_distance_display");
		// The raw stored value, for example "miles", is inserted into the localised template as it
		// is, without a localised label.
		String summary = String.format(summaryTemplate, value);
		updateSummary(distancePref, summary);
	}

	private void updateFontSizeSummary(String value)
	{
		String summaryTemplate = Localiser.INSTANCE.stringForIdentifier("setting_use_font_size");
		String summary = String.format(summaryTemplate, value);
		updateSummary(fontSizePref, summary);
	}

	/**
	 * This only runs when the changed colour's palette is configured. The other colour is read
	 * from preferences, falling back to the theme colour. onPreferenceChange
	 * has already returned true, so the clashing value is saved. It is replaced only when the
	 * dialog button is pressed.
	 */
	private void validateColours(int preferenceId, int color)
	{
		Context context = getContext();
		if (context == null)
		{
			return;
		}
		final Theme theme = Theme.getInstance();
		// This returns early when no palette is configured for the colour that changed.
		if (!theme.has(preferenceId == R.string.pref_font_colour ? "modules.settings.foreground_colors" : "modules.settings.background_colors"))
		{
			return;
		}
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The changed preference is compared with the other one. Changing the background compares
		// it with the font colour, falling back to the theme's text colour if none is stored, and
		// the reverse for the font.
		int otherColorPreference = preferenceId == R.string.pref_background_colour ? R.string.pref_font_colour : R.string.pref_background_colour;
		String otherPrefKey = getString(otherColorPreference);
		String themeColorName = preferenceId == R.string.pref_background_colour ? "colors.text" : "colors.background";
		int otherColor = preferences.getInt(otherPrefKey, Theme.getInstance().getColor(themeColorName));
		// Only an exact match of the colour integers counts as a clash.
		if (color == otherColor)
		{
			// These two colours are the same - need to go to next colour for the preference that was changed
			String prefKey = getString(preferenceId);
			String paletteKey;
			if (preferenceId != R.string.pref_font_colour)
			{
				paletteKey = "modules.settings.background_colors";
			}
			else
			{
				paletteKey = "modules.settings.foreground_colors";
			}
			// An example: the background palette is [red, green, blue] and the font colour is red.
			// The user picks a red background, and nextColour returns green.
			color = nextColour(paletteKey, color);
			final int newColor = color;
			new AlertDialog.Builder(context).setMessage(Localiser.INSTANCE.stringForIdentifier("SettingsSameColors")).setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), (dialog, which) -> {
				// The replacement is written straight to SharedPreferences, so the screen is
				// rebuilt to make the colour rows show the stored value.
				preferences.edit().putInt(prefKey, newColor).apply();
				refreshPreferencesScreen();
			}).show();
		}
	}

	/**
	 * Returns the entry after the given colour, wrapping to the start: in [red, green, blue], blue
	 * gives red. A colour not in the palette gives the first entry, so the palette is assumed to
	 * be non-empty.
	 */
	private int nextColour(String paletteKey, int color)
	{
		int[] colors = colorsFromList(paletteKey);
		for (int i = 0; i < colors.length; ++i)
		{
			if (colors[i] == color)
			{
				return colors[(i+1)%colors.length];
			}
		}
		return colors[0];
	}

	private void updateLanguageSummary()
	{
		LanguageSelector selector = new LanguageSelector(getContext());
		// The ids and names lists are parallel, so the index of the current language id selects
		// its display name. An unknown id falls back to the first name.
		int languageIndex = Theme.getInstance().getList("modules.language_selector.language_ids", String.class).indexOf(selector.getCurrentLanguage());
		if (languageIndex == -1)
		{
			languageIndex = 0;
		}
		String currentLanguage = Theme.getInstance().getList("modules.language_selector.language_names", String.class).get(languageIndex);
		updateSummary(languagePref, String.format(Localiser.INSTANCE.stringForIdentifier("pref_language_summary"), currentLanguage));
	}

	private void updateThemeSummary()
	{
		// This is a linear search over the installed content-theme bundles; if no bundle id
		// matches the selected id, the summary is filled with an empty title.
		List<ContentThemeBundle> bundles = LanbeTroBundleManager.getBundles(getContext(), ContentThemeBundle.Companion.getCONTAINER(), ContentThemeBundle.Companion.getTYPE(), ContentThemeBundle.class);
		String selectedThemeId = LanbeTroBundleManager.getSelectedContentThemeId(getContext());
		String selectedTheme = "";
		for (ContentThemeBundle b : bundles)
		{
			if (b.getBundleId().equals(selectedThemeId))
			{
				selectedTheme = b.getTitle();
				break;
			}
		}
		updateSummary(themePref, String.format(Localiser.INSTANCE.stringForIdentifier("pref_theme_summary"), selectedTheme));
	}

	private void showLanguageSelector()
	{
		final LanguageSelector selector = new LanguageSelector(getContext());
		// The language is captured before the selector opens so the callback can tell whether the
		// user actually changed it.
		final String currentLanguage = selector.getCurrentLanguage();
		selector.presentUi(getActivity(), new Function0<Unit>()
		{
			@Override
			public Unit invoke()
			{
				// A change needs a full reload, while an unchanged language only needs the summary
				// refreshed.
				if (!currentLanguage.equals(selector.getCurrentLanguage()))
				{
					forceUpdateDueToLanguageChange();
				}
				else
				{
					updateLanguageSummary();
				}
				return null;
			}
		});
	}

	private void forceUpdateDueToLanguageChange()
	{
		Context context = getContext();
		if (context == null)
		{
			return;
		}
		// With the updater enabled, a forced update is requested through the FORCE_UPDATE extra.
		// Otherwise MainActivity restarts in a new task that clears the current one, so every
		// screen is rebuilt in the new language.
		if (Theme.getInstance().getBoolean("modules.updater.enabled"))
		{
			Intent intent = new Intent(context, UpdaterActivity.class);
			intent.putExtra("FORCE_UPDATE", true);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	private void showThemeSelector()
	{
		Intent intent = new Intent(getContext(), ContentThemeSelectorActivity.class);
		startActivity(intent);
	}
}
