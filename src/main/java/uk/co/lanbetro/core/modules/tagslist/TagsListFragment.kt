/*
 * Lists badge groups from the "BadgeGroups" singleton bundle, filtered and sorted according to
 * theme settings, and opens the places list for a tapped group. setupContentLayout builds the list
 * once and hands it to both the adapter and the click listener, so a tapped position maps to the
 * row shown.
 */
package uk.co.lanbetro.core.modules.tagslist

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.modules.places.PlacesListActivity
import uk.co.lanbetro.core.theme.Theme

class TagsListFragment: BaseFragment() {

    private val theme = Theme.getInstance()

    private lateinit var viewAdapter: TagsListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView

    override fun getContentLayout(): Int =
        R.layout.activity_tags_list

    /**
     * Builds nothing when the fragment has no context or no content view.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = context ?: return
        val view = contentView ?: return

        val tags = relevantBadgeGroups()
        viewManager = LinearLayoutManager(context)
        viewAdapter = TagsListAdapter(tags)
        recyclerView = view.findViewById<RecyclerView>(R.id.rcvTagsList).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context,
            object: RecyclerTouchListener.RecyclerItemClickListener {
                override fun onClick(view: View,
                                     position: Int) {
                    // Indexes the same list the adapter was given. That list is never rebuilt, so
                    // positions stay in step with the rows.
                    showPlaces(tags[position])
                }
            }))

        setTitle(theme.getString("modules.tagslist.title"))
    }

    /**
     * The group's label serves both as the screen title and as the only entry of EXTRA_BADGES for
     * PlacesListActivity.
     */
    private fun showPlaces(tag: BadgeGroup) {
        val context = context ?: return

        val intent = Intent(context, PlacesListActivity::class.java)
        intent.putExtra("EXTRA_TITLE", tag.label)
        val tags = arrayListOf<String>()
        tags.add(tag.label)
        intent.putStringArrayListExtra("EXTRA_BADGES", tags)
        startActivity(intent)
    }

    private fun relevantBadgeGroups(): List<BadgeGroup> {
        val excluded = if (theme.has("modules.tagslist.excluded"))
            theme.getList("modules.tagslist.excluded", String::class.java)
        else
            listOf()
        // When the theme sets no tag, tag stays empty, and the second filter below then only
        // checks for places.
        val tag = if (theme.has("modules.tagslist.tag"))
            theme.getString("modules.tagslist.tag")
        else
            ""
        
        val groupsBundle = LanbeTroBundleManager.getSingletonBundle(activity, "BadgeGroups", BadgesBundle::class.java) as BadgesBundle
        return groupsBundle.badgeGroups.filter {
            // Drops groups named in the excluded list, and also the group whose label is the
            // configured tag itself.
            !(excluded.contains(it.label) || it.label == tag)
        }.filter {
            // With a tag set, a group is kept only if at least one of its places also lists that
            // tag in its badgeGroups. Without a tag, any group with at least one place is kept.
            if (tag != "")
                it.places.any { place -> place.badgeGroups.contains(tag) }
            else
                it.places.size > 0
        }.sortedBy {
            // Sorts by the lowercased label, so "beta" comes after "Alpha" regardless of case.
            it.label.lowercase()
        }
    }
}
