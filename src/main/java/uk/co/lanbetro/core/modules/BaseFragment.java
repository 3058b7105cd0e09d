package uk.co.lanbetro.core.modules;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.audio.AudioService;
import uk.co.lanbetro.core.audio.AudioServiceBridge;
import uk.co.lanbetro.core.audio.AudioTrigger;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.modules.audio.AudioFullscreenPlayerActivity;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Base of the app's screens. A subclass names its layout in getContentLayout and binds it in
 * setupContentLayout. The base gives it its arguments, themed colours and buttons, the last known
 * location, the beacon hooks its activity calls and a connection to the audio service while
 * started.
 */
public abstract class BaseFragment extends Fragment {

    private final AudioServiceBridge mAudioServiceBridge = new AudioServiceBridge();
    @Nullable
    private String mTitle;

    @LayoutRes
    public abstract int getContentLayout();

    /**
     * Called with the inflated layout, before the view is returned to the fragment manager.
     */
    public abstract void setupContentLayout(View contentView, Bundle savedInstanceState);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(getContentLayout(), container, false);
        setupContentLayout(contentView, savedInstanceState);
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mAudioServiceBridge.onFragmentStart(getActivity(), () -> {
            onAudioServiceBridgeStart();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onStop() {
        mAudioServiceBridge.onFragmentStop(getActivity());
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (Theme.getInstance().getBoolean("modules.beacons.enabled") && (adapter == null || !adapter.isEnabled())) {
            showBluetoothWarningMessage();
        }
    }

    public View getRootView() {
        return getView();
    }

    public void setTitle(@Nullable String title) {
        mTitle = title;
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * A tab shown again gets back the title it set.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && mTitle != null && getActivity() != null) {
            getActivity().setTitle(mTitle);
        }
    }

    /**
     * A string from the app's localisation; the identifier itself when it has none.
     */
    public String getString(String identifier) {
        String string = Localiser.INSTANCE.stringForIdentifier(identifier);
        return string != null ? string : identifier;
    }

    // region Arguments

    @Nullable
    public String getArgumentString(String key, @Nullable String defaultValue) {
        Bundle arguments = getArguments();
        return arguments != null ? arguments.getString(key, defaultValue) : defaultValue;
    }

    public boolean getArgumentBoolean(String key, boolean defaultValue) {
        Bundle arguments = getArguments();
        return arguments != null ? arguments.getBoolean(key, defaultValue) : defaultValue;
    }

    public int getArgumentInt(String key, int defaultValue) {
        Bundle arguments = getArguments();
        return arguments != null ? arguments.getInt(key, defaultValue) : defaultValue;
    }

    /**
     * The string list under the key, empty when there is none.
     */
    @NonNull
    public List<String> getArgumentStringList(String key) {
        Bundle arguments = getArguments();
        List<String> list = arguments != null ? arguments.getStringArrayList(key) : null;
        return list != null ? list : new ArrayList<>();
    }

    // endregion

    // region Colours and buttons

    /**
     * The section this screen belongs to, whose theme colours override the general ones.
     */
    @Nullable
    public String getRelatedSectionId() {
        return null;
    }

    public int getColor(@Nullable String key, boolean allowSectionOverride) {
        return allowSectionOverride
                ? Theme.getInstance().getColor(getRelatedSectionId(), key)
                : Theme.getInstance().getColor(key);
    }

    /**
     * Colours the view's background, with the highlighted colour while pressed.
     */
    public void applyColorsToView(String normalKey, String highlightedKey, View view) {
        int pressed = getColor(highlightedKey, true);
        view.setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{pressed, getColor(normalKey, true)}));
    }

    public void setButtonColors(Button button, int backgroundColor, int textColor) {
        button.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        button.setTextColor(textColor);
    }

    /**
     * Themes the button from the keys "&lt;prefix&gt;_normal_color", "_highlighted_color",
     * "_text_color" and "_font", with an icon on its left and a disclosure on its right (0 for
     * none), both in the text colour.
     */
    public void styleButton(Button button, String themePrefix, int iconRes, int disclosureRes) {
        Theme.getInstance().themeButton(button, themePrefix + "_");
        button.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, disclosureRes, 0);
        TextViewCompat.setCompoundDrawableTintList(button, button.getTextColors());
    }

    // endregion

    public void quickAlert(String message) {
        new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(getString("BaseOK"), null)
                .show();
    }

    /**
     * Starts the app again from its first screen.
     */
    public void returnUserToStart() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    // region Badge groups

    /**
     * All badge groups of the content, empty when it has none.
     */
    public List<BadgeGroup> getBadgeGroups() {
        BadgesBundle bundle = LanbeTroBundleManager.getSingletonBundle(getActivity(), "BadgeGroups", BadgesBundle.class);
        return bundle != null ? bundle.getBadgeGroups() : new ArrayList<>();
    }

    public List<String> getBadgeGroupNames() {
        List<String> names = new ArrayList<>();
        for (BadgeGroup group : getBadgeGroups()) {
            names.add(group.getLabel());
        }
        return names;
    }

    // endregion

    // region Location and beacons

    @Nullable
    public Location getLastLocation() {
        return BaseApplication.getLastLoc();
    }

    /**
     * Called by the activity on each location fix; read it with getLastLocation.
     */
    public void locationUpdated() {
    }

    /**
     * The beacons the activity's beacon finder ranges for while this screen is shown.
     */
    public List<Beacon> getBeaconsToFind() {
        return BeaconManager.INSTANCE.getConfiguration().getBeacons();
    }

    /**
     * Called with the beacon in range (null when none is), and whether it is near.
     */
    public void onBeaconFound(@Nullable Beacon beacon, boolean immediate) {
    }

    /**
     * Shown on resume while beacons are used and Bluetooth is off.
     */
    public void showBluetoothWarningMessage() {
        Toast.makeText(getContext(), R.string.bluetooth_off_message, Toast.LENGTH_LONG).show();
    }

    // endregion

    // region Audio

    public AudioServiceBridge getAudioServiceBridge() {
        return mAudioServiceBridge;
    }

    /**
     * Called once the audio service is bound. Hands it to the activity's persistent audio button
     * and opens the full-screen player for audio that a check-in just started.
     */
    public void onAudioServiceBridgeStart() {
        if (getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity.mPersistentAudioButton != null) {
                activity.mPersistentAudioButton.setAudioServiceBridge(mAudioServiceBridge);
            }
        }
        AudioService service = mAudioServiceBridge.getBoundService();
        AudioTrigger trigger = service != null ? service.recentlyTriggeredAudio() : null;
        if (trigger != null && isVisible() && shouldShowAutoPlayedAudio(trigger.getBundleId())) {
            service.resetRecentlyTriggeredAudio();
            startActivity(new Intent(getActivity(), AudioFullscreenPlayerActivity.class));
        }
    }

    public boolean shouldShowAutoPlayedAudio(String bundleId) {
        return true;
    }

    // endregion
}
