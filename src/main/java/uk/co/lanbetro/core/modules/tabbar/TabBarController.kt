package uk.co.lanbetro.core.modules.tabbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable

import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

/**
 * A tab bar with some tabs.
 *
 * Tabs are displayed at the bottom of the screen and allow the user to navigate to different
 * modules.  The user switches between modules by touching the appropriate tab in the tab bar.
 *
 * The tabs are read from the "tabs" entry of the theme JSON, for example:
 *
 * ```
 *      ...,
 *      "tabs": [
 *         {
 *            "module": "trails",
 *            "title": "app.tab.trails",
 *            "icon": "ui_tabbar_icon_destinator",
 *            "icon_selected": "ui_tabbar_icon_destinator_selected"
 *          }, {
 *            "module": "page",
 *            "title": "app.tab.page",
 *            "icon": "ui_tabbar_icon_page",
 *            "config": {
 *               "id": "trails_information"
 *            }
 *         }
 *      ],
 *      ...
 * ```
 *
 * The tab "title" is a localisation key for the text shown below the icon.
 */
class TabBarController(context: Context) {
    val context: Context = context.applicationContext
    private val tabBarModel = TabBarModel(context)


    /**
     * The view is themed before items are added because adding a tab with "icon_selected" clears
     * the icon tint that theming sets. In the other order, the tint would be set again and
     * recolour the bitmap icons.
     */
    fun configureBottomNavigationView(bottomNavigationView: BottomNavigationView, showFragmentCallback: (fragment: Fragment, tag: String, alwaysRecreate: Boolean) -> Unit) {
        themeBottomNavigationView(bottomNavigationView)
        addMenuItems(bottomNavigationView)

        // Each menu item id is the tab's index in visibleTabs(), so itemId can index that list
        // directly. Returning true lets the item show as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            selectTabAtIndex(item.itemId, showFragmentCallback)
            true
        }

        // The first visible tab is shown at start. An empty visible list makes this throw, so at
        // least one tab must be visible.
        selectTabAtIndex(0, showFragmentCallback)
    }


    private fun selectTabAtIndex(index: Int, showFragmentCallback: (Fragment, String, Boolean) -> Unit) {
        // Indices only line up with menu ids while visibleTabs() returns the same list it did when
        // the menu was built.
        val tab = tabBarModel.visibleTabs()[index]
        val fragment = tabBarModel.fragmentForTab(tab)
        if (fragment != null) {
            // The index string is the fragment tag. A tab whose module or config yields no
            // fragment leaves the current fragment in place.
            showFragmentCallback(fragment, "$index", tabBarModel.shouldAlwaysRecreate(tab))
        }
    }


    /**
     * Add icons to the menu.
     */
    private fun addMenuItems(bottomNavigationView: BottomNavigationView) {
        val menu = bottomNavigationView.menu
        // Clearing first keeps a repeated call from adding the items twice.
        menu.clear()
        tabBarModel.visibleTabs().forEachIndexed { index, tab ->
            val menuItem = menu.add(0, index, 0, Localiser.translate(tab.title))
            if (tab.iconSelected != null) {
                val normalIcon = BitmapDrawable(
                    context.resources,
                    BitmapFactory.decodeResource(
                        context.resources,
                        context.resources.getIdentifier(
                            tab.icon,
                            "drawable",
                            context.packageName
                        )
                    )
                )
                val selectedIcon = BitmapDrawable(
                    context.resources,
                    BitmapFactory.decodeResource(
                        context.resources,
                        context.resources.getIdentifier(
                            tab.iconSelected,
                            "drawable",
                            context.packageName
                        )
                    )
                )
                // The first state that matches wins, so a checked item shows the selected icon
                // even when not pressed. -state_pressed matches every remaining state and acts as
                // the fallback.
                val stateListDrawable = StateListDrawable()
                stateListDrawable.addState(stateIntArray(android.R.attr.state_checked), selectedIcon)
                stateListDrawable.addState(stateIntArray(android.R.attr.state_pressed), selectedIcon)
                stateListDrawable.addState(stateIntArray(-android.R.attr.state_pressed), normalIcon)
                menuItem.icon = stateListDrawable

                // Clear the tint so the bitmap icons keep their own colours.
                bottomNavigationView.itemIconTintList = null
            } else {
                menuItem.setIcon(
                    context.resources.getIdentifier(
                        tab.icon,
                        "drawable",
                        context.packageName
                    )
                )
            }
        }
    }


    private fun themeBottomNavigationView(bottomNavigationView: BottomNavigationView) {
        val theme = Theme.getInstance()
        bottomNavigationView.setBackgroundColor(theme.getColor("general.ui_tabbar_background_color"))

        // Declare the colours but also what state this colour is for.
        val unselectedColor = theme.getColor("general.ui_tabbar_icon_color")
        val selectedColor = theme.getColor("general.ui_tabbar_selected_icon_color")
        // The first matching state set picks the colour. Unchecked items get unselectedColor and
        // the checked item gets selectedColor. The same list tints both the icons and the labels.
        val colorStateList = ColorStateList(
            /* states: */ arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked)),
            /* colors: */ intArrayOf(unselectedColor, selectedColor)
        )

        // Affect the colour of the state using the state list.
        bottomNavigationView.itemIconTintList = colorStateList
        bottomNavigationView.itemTextColor = colorStateList
    }


    private fun stateIntArray(state: Int): IntArray {
        return intArrayOf(state)
    }
}
