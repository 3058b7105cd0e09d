/*
 * Builds one row per toolbar option from a MapToolbarConfigurator, keeps each row's image matched
 * to the configurator's state entries, and fades the container in and out. setConfigurator
 * inflates the rows and keeps their images in a list indexed like the options, so any click can
 * redraw every row. Each click reports the index and the whole state through onChange. Checkbox
 * options that share a non-null group act as a radio set.
 */
package uk.co.lanbetro.core.modules.mapping

import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

class MapToolbarConfiguratorController(
    val container: View,
    val optionsContainer: LinearLayout
) {
    private val theme = Theme.getInstance()

    fun setConfigurator(configurator: MapToolbarConfigurator) {
        // Clearing first means a second call replaces the rows instead of appending to them.
        optionsContainer.removeAllViews()
        val inflater = LayoutInflater.from(optionsContainer.context)
        val optionImages = ArrayList<ImageView>()
        for ((index, option) in configurator.options.withIndex()) {
            val optionView = inflater.inflate(
                R.layout.item_map_toolbar_configurator,
                optionsContainer,
                false
            )
            val label = optionView.findViewById<TextView>(R.id.txt_option_title)
            val image = optionView.findViewById<ImageView>(R.id.img_option_image)
            // Position in this list matches the option index, and the click handlers below rely on
            // that; the list is full before any click can run.
            optionImages.add(image)
            theme.setFont("modules.map.toolbar_help_font", label)
            label.text = Localiser.stringForIdentifier(option.label)
            updateImage(configurator, this, index, option, image)

            optionView.setOnClickListener {
                if (option.type == MapToolbarConfigOptionType.CHECKBOX) {
                    val state = configurator.state[index]
                    // A grouped option behaves like a radio button: it can't be switched off directly
                    if (option.group == null || state != true) {
                        // A missing entry counts as off. For example, with options 0 and 1 in
                        // group "g" and 0 on, tapping 1 turns 1 on and 0 off, while tapping 1
                        // again changes nothing.
                        configurator.state[index] = !(configurator.state[index] ?: false)
                        for ((j, otherOption) in configurator.options.withIndex()) {
                            if (option.group != null && j != index && otherOption.group == option.group) {
                                configurator.state[j] = false
                            }
                            // Every row's image is redrawn, not just the rows in the group.
                            updateImage(configurator, this, j, otherOption, optionImages[j])
                        }
                    }
                }
                // This runs for button options and also for ignored taps on a grouped checkbox
                // that is already on.
                configurator.onChange(index, configurator.state)
            }
            optionsContainer.addView(optionView)
        }
    }

    private fun updateImage(
        configurator: MapToolbarConfigurator,
        controller: MapToolbarConfiguratorController,
        index: Int,
        option: MapToolbarConfigOption,
        image: ImageView
    ) {
        // The result is null only for a button option whose iconId is null, and that row's image
        // is then hidden.
        val imageID: Int? = when (option.type) {
            MapToolbarConfigOptionType.CHECKBOX ->
                if (configurator.state[index] == true) R.drawable.map_toolbar_popout_on else R.drawable.map_toolbar_popout_off
            MapToolbarConfigOptionType.BUTTON -> option.iconId
        }

        if (imageID != null) {
            image.setImageResource(imageID)
            image.visibility = View.VISIBLE
            image.contentDescription = when (imageID) {
                R.drawable.map_toolbar_popout_off -> Localiser.stringForIdentifier("BaseOff")
                R.drawable.map_toolbar_popout_on -> Localiser.stringForIdentifier("BaseOn")
                else -> Localiser.stringForIdentifier(option.label)
            }
        } else {
            image.visibility = View.GONE
        }
    }

    fun show(animated: Boolean = true) {
        container.visibility = View.VISIBLE
        if (animated) {
            // The fade starts from 0.1 rather than 0, the same alpha that hide() fades down to.
            container.alpha = 0.1f
            container.animate().apply {
                interpolator = LinearInterpolator()
                duration = 250
                alpha(1.0f)
                start()
            }
        } else {
            container.alpha = 1.0f
        }
    }

    fun hide(animated: Boolean = true) {
        if (animated) {
            container.animate().apply {
                interpolator = LinearInterpolator()
                duration = 250
                alpha(0.1f)
                // The view leaves the layout only once the fade ends, and show() resets the alpha
                // it leaves behind.
                withEndAction {
                    container.visibility = View.GONE
                }
                start()
            }
        } else {
            container.visibility = View.GONE
        }
    }
}
