package uk.co.lanbetro.core.modules.explore

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The two explore pages: the map first, then the list.
 */
class ExploreAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment =
        if (position == 0) ExploreMapFragment() else ExploreListFragment()
}
