/*
 * Builds the map filter dialog from the BadgeGroups bundle plus any permitted ids missing from it,
 * shaped by theme settings for exclusions, display names and priority order. It shows them as a
 * multi-choice list with an optional trails row. The result reaches the caller as a MapFilter
 * through tagsSelected. Rows, the selection array and the list view share one index order.
 */
package uk.co.lanbetro.core.modules.mapping

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

class FilterDialogBuilder {
    /**
     * Merges place and trail tag ids without duplicates. toSet keeps first-seen order, so place
     * tags come first. A null badgeGroups adds nothing.
     */
    fun allTagIds(places: List<PageBundle>, trails: List<TrailBundle>): List<String> =
        (places.flatMap { it.badgeGroups?.toList() ?: emptyList() } + trails.flatMap { it.badgeGroups?.toList() ?: emptyList() }).toSet().toList()

    fun build(
        activity: Activity,
        currentFilter: MapFilter,
        rawPermittedTagIds: List<String>,
        includeTrails: Boolean,
        tagsSelected: (MapFilter) -> Unit
    ): AlertDialog {
        val theme = Theme.getInstance()

        // Map the available filtering options data source to the user facing dialog options.
        val bundleBadgeGroups = LanbeTroBundleManager.getSingletonBundle(activity, "BadgeGroups", BadgesBundle::class.java)
                .badgeGroups
                .filter { !it.id.startsWith("_") }
                .toMutableList()

        val additionalTagIds: List<String> = if (theme.has("modules.map.exclude_additional_tag_ids")) {
            theme.getList("modules.map.exclude_additional_tag_ids", String::class.java)
        } else { listOf() }

        val configTagNames: Map<String, String> = if (theme.has("modules.map.tag_id_names")) {
            theme.getStringDictionary("modules.map.tag_id_names")
        } else { mapOf() }

        // A permitted id with no bundle group matching its id or label, ignoring case, gets a
        // synthetic group named from tag_id_names or the raw id. The exclusion check here is
        // case-sensitive.
        bundleBadgeGroups += rawPermittedTagIds.filter { id ->
            !id.startsWith("_") &&
            bundleBadgeGroups.find { group -> group.id?.equals(id, ignoreCase = true) == true || group.label.equals(id, ignoreCase = true) } == null
        }.mapNotNull { tagId ->
            if (additionalTagIds.contains(tagId)) {
                null // excluded by configuration
            }
            else {
                BadgeGroup(tagId, configTagNames[tagId] ?: tagId, null, ArrayList(), null)
            }
        }

        // Permitted tag ids, lowercased
        val tagIdsFromConfig = rawPermittedTagIds.map { it.lowercase(Locale.US) }

        // Configuration preference for the order of filter tags
        val priorityTags: List<String> = if (theme.has("modules.map.filter_priority_tags")) {
            theme.getList("modules.map.filter_priority_tags", String::class.java) ?: emptyList()
        }
        else {
            emptyList()
        }

        // Keep the badge groups that are permitted and not excluded.
        val dialogItems = (bundleBadgeGroups.filter { group ->
            val id = group.id?.lowercase(Locale.US) ?: group.label.lowercase(Locale.US)
            // A group without an id is matched by its lowercased label. Exclusions here ignore
            // case.
            tagIdsFromConfig.contains(id) && additionalTagIds.none { it.equals(id, ignoreCase = true) }
        }).sortedBy { it.label }
                .toMutableList()

        // Move priority tags to the front, iterating in reverse so that
        // the first priority tag ends up at the top.
        priorityTags.reversed().forEach { tag ->
            dialogItems.firstOrNull { listOf(it.id, it.label).contains(tag) }?.let { priorityGroup ->
                dialogItems.removeAll { it.id == priorityGroup.id }
                // For priorities [a, b], b moves to the front first, then a lands above it, giving
                // [a, b, ...]. Matching on id or label is exact-case.
                dialogItems.add(0, priorityGroup)
            }
        }

        // Labels come from the first bundle group with the same id. The trails row, when present,
        // is last.
        val items = dialogItems.map { group ->
            FilterItem(group.id, FilterItemType.TAG, bundleBadgeGroups.find { it.id == group.id }?.label)
        }.toMutableList()
        if (includeTrails) {
            items.add(FilterItem(null, FilterItemType.TRAILS, Localiser.stringForIdentifier("MapFilterTrails")))
        }

        // With no saved tag list, every permitted id without a leading underscore counts as
        // selected.
        var currentFilterItems = currentFilter.tagIds?.map { tagId ->
            FilterItem(tagId, FilterItemType.TAG)
        }?.toMutableList() ?: tagIdsFromConfig.filter { !it.startsWith("_") }.map {
            FilterItem(it, FilterItemType.TAG)
        }.toMutableList()
        if (currentFilter.includeTrails) {
            currentFilterItems.add(FilterItem(null, FilterItemType.TRAILS))
        }

        // Declared before the handlers so they can capture it. It is assigned by create before any
        // button can be tapped.
        var dialog: AlertDialog? = null

        fun filterMultipleTapped() {
            val listView = dialog?.listView ?: return

            // Indices line up because the dialog rows were built from items in this order.
            val checkedItems = items.filterIndexed { index, _ -> listView.isItemChecked(index) }

            val tagIds = checkedItems.mapNotNull { it.tagId }
            // Checking only the trails row yields includeTags false.
            val includeTags = checkedItems.any { it.type == FilterItemType.TAG }
            val includeTrails = checkedItems.any { it.type == FilterItemType.TRAILS }

            tagsSelected(MapFilter(tagIds, includeTags, includeTrails))
        }

        fun showAllTapped() {
            // Ignores the checked rows.
            tagsSelected(MapFilter(tagIdsFromConfig, true, true))
        }

        // The trails row has a null id, which equals the trails marker's null id.
        val listItemSelection = items.map { item ->
            currentFilterItems.any { it.type == item.type && it.tagId.equals(item.tagId, true) }
        }.toBooleanArray()

        val builder = AlertDialog.Builder(activity)
                .setTitle(Localiser.stringForIdentifier("map_filter_by_category"))
                .setMultiChoiceItems(items.map {
                    // A configured name, keyed by exact id, wins over the label. Rows with neither
                    // show a dash.
                    configTagNames[it.tagId] ?: it.label ?: "-"
                }.toTypedArray(), listItemSelection, null)
                .setNegativeButton(Localiser.stringForIdentifier("map_filter_show_all")) { _, _ -> showAllTapped() }
                .setPositiveButton(Localiser.stringForIdentifier("MapFilterFilterMultiple")) { _, _ -> filterMultipleTapped() }

        dialog = builder.create()

        if ( theme.getBoolean("modules.map.filter_toggle")) {
            // allow the button not to close the dialog by overriding the listener once shown.
            dialog.setOnShowListener {
                // Replacing the listener after show drops the builder's handler, so this button no
                // longer runs show all or closes the dialog.
                val button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                button.setOnClickListener {
                    // toggle all items instead of closing the dialog
                    val listView = dialog.getListView()
                    listView?.apply {
                        // If any row is checked, all are cleared; otherwise all are checked. The
                        // backing selection array is kept in step.
                        val isAnyChecked = checkedItemCount > 0
                        for (i in 0 until items.size) {
                            setItemChecked(i, !isAnyChecked)
                            listItemSelection[i] = !isAnyChecked
                        }
                    }
                }
            }
        }

        return dialog
    }
}
