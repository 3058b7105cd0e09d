/*
 * Builds a list of content theme cards from bundles loaded by LanbeTroBundleManager, and styles
 * the screen and each card from Theme keys. Tapping a card saves it as the selected theme and
 * clears the bundle cache. If location alerts or beacons are enabled, it also restarts
 * LocationService. It then opens MainActivity as a fresh task. If a theme was already selected
 * before the tap, a dialog that cannot be cancelled must be dismissed before MainActivity opens;
 * on a first selection MainActivity opens at once.
 */
package uk.co.lanbetro.core.modules.contentthemes

import android.app.AlertDialog
import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.BaseActivity
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentThemeBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme

class ContentThemeSelectorFragment : BaseFragment() {

    override fun getContentLayout(): Int =
        R.layout.activity_contenttheme

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Without an attached activity, setup returns early and leaves the layout empty.
        val act = activity ?: return

        val themes = LanbeTroBundleManager.getBundles(context,
            ContentThemeBundle.CONTAINER, ContentThemeBundle.TYPE,
            ContentThemeBundle::class.java)

        // Later lines use contentView without a null check, because this cast only succeeds when
        // contentView is non-null.
        val themesLLT = contentView?.findViewById<View>(R.id.llt_themes) as ViewGroup

        val themeLayoutInflater = act.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        act.title = Theme.getInstance().getString("modules.content_theme.title")

        // Background image
        val backgroundImage = contentView.findViewById<ImageView>(R.id.img_background)
        backgroundImage.setImageResource(
            Theme.getInstance().getDrawableResource(context, "modules.content_theme.background"))

        // Overlay
        val overlayView = contentView.findViewById<View>(R.id.v_overlay)
        overlayView.setBackgroundColor(Theme.getInstance().getColor("modules.content_theme.overlay_color"))
        overlayView.alpha = Theme.getInstance().getFloat("modules.content_theme.overlay_alpha")

        for (theme in themes) {
            // The card is inflated with attachToRoot false so the container's layout params apply.
            // It is added explicitly once all its fields are filled in.
            val contentThemeView = themeLayoutInflater.inflate(R.layout.contenttheme_item, themesLLT, false)

            val bitmap = BitmapFactory.decodeFile(
                theme.getImagePath(theme.image).absolutePath)
            // A missing or undecodable image file gives a null bitmap, so img_theme keeps whatever
            // the item layout sets.
            bitmap?.let {
                val themeImage = contentThemeView.findViewById<ImageView>(R.id.img_theme)
                themeImage.setImageBitmap(it)
            }

            val themeName = contentThemeView.findViewById<TextView>(R.id.txt_theme_name)
            themeName.text = theme.title
            themeName.setTextColor(Theme.getInstance().getColor("modules.content_theme.title_color"))

            val themeDescription = contentThemeView.findViewById<TextView>(R.id.txt_theme_description)
            themeDescription.text = theme.description
            themeDescription.setTextColor(Theme.getInstance().getColor("modules.content_theme.description_color"))

            val themeSubtitle = contentThemeView.findViewById<TextView>(R.id.txt_theme_subtitle)
            themeSubtitle.text = theme.subtitle
            themeSubtitle.setTextColor(Theme.getInstance().getColor("modules.content_theme.subtitle_color"))

            // Each lambda captures that iteration's bundle, so a tap always reports the card that
            // was tapped.
            contentThemeView.setOnClickListener { themeSelected(theme) }
            themesLLT.addView(contentThemeView)
        }
    }

    private fun themeSelected(theme: ContentThemeBundle) {
        val act = activity ?: return

        // This is read before the new choice is saved, so null means this is the first selection
        // and the change dialog below is skipped.
        val previouslySelectedContentThemeId = LanbeTroBundleManager.getSelectedContentThemeId(context)

        LanbeTroBundleManager.setSelectedContentTheme(context, theme)
        LanbeTroBundleManager.clearCache()

        // Restart location/beacon service when new theme is selected

        if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") || Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            val locationIntent = Intent(context, LocationService::class.java)
            // The service is stopped and then started again, so it runs afresh after the new theme
            // has been stored.
            act.stopService(locationIntent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 12 and later the start can throw
                // ForegroundServiceStartNotAllowedException. It is caught and logged, so the flow
                // still goes on to the dialog or MainActivity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        act.startForegroundService(locationIntent)
                    } catch (e: ForegroundServiceStartNotAllowedException) {
                        // App not in a valid state to start foreground service
                        // (e.g. started from bg)
                        Log.e(BaseActivity.TAG, "Couldn't start as foreground service")
                    }
                } else {
                    act.startForegroundService(locationIntent)
                }
            } else {
                // Before Android 8 there is no foreground-start API, so a plain start is used.
                act.startService(locationIntent)
            }
        }

        if (previouslySelectedContentThemeId != null) {
            // The theme's title fills the format specifier in the configured message template.
            val messageString = String.format(Theme.getInstance().getString("modules.content_theme.on_changed_message"), theme.title)
            val builder = AlertDialog.Builder(context)
            builder.setMessage(messageString)
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { _, _ -> showMainActivity() }
                .setCancelable(false)
                .show()
        } else {
            showMainActivity()
        }
    }

    private fun showMainActivity() {
        val intent = Intent(context, MainActivity::class.java)
        // Using CLEAR_TASK together with NEW_TASK discards the current task, including this
        // screen, so Back does not return to the selector.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * The override is empty, so this screen never shows a Bluetooth warning.
     */
    override fun showBluetoothWarningMessage() {}

}
