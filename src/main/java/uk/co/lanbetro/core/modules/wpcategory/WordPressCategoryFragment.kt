/*
 * Shows a themed list of items built from the bundle database: the sub-categories of a taxonomy,
 * the bundles of one category or of all its sub-categories, or the favourites. setupContentLayout
 * connects the RecyclerView to the shared items list, styles the optional date-filter bar and
 * attaches its handlers. updateItems picks a source from the arguments, can filter and sort by
 * cached start and end dates, refills items in place and switches between the list and the empty
 * view. Picking or clearing a date changes dateFilterFrom or dateFilterTo and reruns updateItems,
 * which also refreshes the filter labels. Tapping a row runs that item's onSelected, which opens a
 * category, place or rich-content screen.
 */
package uk.co.lanbetro.core.modules.wpcategory

import android.app.DatePickerDialog
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.DatabaseBundle
import uk.co.lanbetro.core.DatabaseCategory
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.modules.mapping.Distance
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme

/**
 * A fragment which displays icons for a particular WordPress category
 */
class WordPressCategoryFragment : BaseFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: WordPressCategoryAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * The adapter made in setupContentLayout holds this same list. updateItems clears and refills
     * it rather than replacing it, so the adapter and the click handler's index lookup both see
     * the current contents.
     */
    private var items: MutableList<WordPressCategoryItem> = arrayListOf()
    /**
     * Null means no bound was picked, and updateItems then falls back to its defaults. A set value
     * is always midnight of the chosen day, as built by showDateFilter.
     */
    private var dateFilterFrom: Date? = null
    private var dateFilterTo: Date? = null
    /**
     * These stay null when the layout has no date-filter bar or ARG_DATE_FILTER_ON is false.
     * updateItems then skips them through its ?. calls.
     */
    private var dateTextFromValue: TextView? = null
    private var dateTextToValue: TextView? = null
    private var dateFilterCancel: ImageView? = null

    /**
     * Parsed dates are cached by itemId, filled lazily by dateForItem and never cleared, so each
     * stored date is parsed at most once per fragment. An item with no date is never cached, so
     * its metadata is queried again on every call.
     */
    private val itemStartDates = mutableMapOf<String, Date>()
    private val itemEndDates = mutableMapOf<String, Date>()
    private lateinit var emptyView: TextView

    companion object {
        /**
         * If true displays all places marked as favourites
         */
        const val ARG_SHOW_FAVOURITES = "SHOW_FAVOURITES"

        /**
         * The title of the screen; when absent it is derived from the taxonomy
         */
        const val ARG_TITLE = "TITLE"

        /**
         * The list of categories to display, mutually exclusive with `ARG_CATEGORY_ID`
         */
        const val ARG_TAXONOMY = "TAXONOMY"

        /**
         * The id of the category whose page bundles are displayed, mutually exclusive with `ARG_TAXONOMY`
         */
        const val ARG_CATEGORY_ID = "CATEGORY_ID"

        /**
         * If true then all items in the taxonomy will be displayed as a single list. False will generate a list
         * of sub-categories each containing all items in that sub-category
         */
        const val ARG_CATEGORIES_OFF = "CATEGORIES_OFF"

        /**
         * The text to be displayed when the list is empty
         */
        const val ARG_EMPTY_TEXT = "EMPTY_TEXT"

        /**
         * If true displays date filter option
         */
        const val ARG_DATE_FILTER_ON = "DATE_FILTER_ON"
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_wp_category
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        contentView ?: return
        val context = context ?: return

        val theme = Theme.getInstance()
        // An explicit ARG_TITLE wins. Otherwise the taxonomy argument's position in
        // modules.wordpress.taxonomies selects the entry at the same position in taxonomy_names,
        // so a taxonomy at index 2 gives taxonomy_names[2]. An unknown taxonomy (index -1) or a
        // theme without taxonomy_names gives an empty title.
        val title = getArgumentString(ARG_TITLE, null) ?: if (theme.has("modules.wordpress.taxonomy_names")) {
            val taxonomies = theme.getList("modules.wordpress.taxonomies", String::class.java)
            val taxonomyNames = theme.getList("modules.wordpress.taxonomy_names", String::class.java)
            val index = taxonomies.indexOf(getArgumentString(ARG_TAXONOMY, ""))
            if (index < 0) "" else taxonomyNames[index]
        } else ""

        setTitle(title)

        recyclerView = contentView.findViewById(R.id.rcv_items)
        // The adapter keeps a reference to items, so later in-place changes reach it through
        // notifyDataSetChanged.
        viewAdapter = WordPressCategoryAdapter(items)
        viewManager = LinearLayoutManager(context)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = viewManager
        recyclerView.adapter = viewAdapter

        recyclerView.addOnItemTouchListener(
            RecyclerTouchListener(context,
                object :
                    RecyclerTouchListener.RecyclerItemClickListener {
                    override fun onClick(view: View, position: Int) {
                        // position indexes items directly, which matches the rows because the
                        // adapter shows this same list.
                        items[position].onSelected.invoke()
                    }
                })
        )

        emptyView = contentView.findViewById(R.id.txt_empty)
        emptyView.setTextColor(Theme.getInstance().getColor("general.ui_screen_primary_text_color"))
        Theme.getInstance().setFont("general.ui_screen_primary_text_font", emptyView)

        val dateFilter = contentView.findViewById<LinearLayout>(R.id.lyt_date_filter)
        // The bar is optional in the layout. When present, it is shown only if ARG_DATE_FILTER_ON
        // is true and is hidden otherwise.
        if (dateFilter != null) {
            val dateFilterOn = getArgumentBoolean(ARG_DATE_FILTER_ON, false)
            if (dateFilterOn) {
                theme.applyColorToView("general.ui_nav_background_color", dateFilter)

                val fromLabel = contentView.findViewById<TextView>(R.id.txt_from_label)
                fromLabel.text = Localiser.stringForIdentifier("DateFilterFrom")
                val fromImage = contentView.findViewById<ImageView>(R.id.img_from_date)
                dateTextFromValue = contentView.findViewById(R.id.txt_from_value)
                dateTextFromValue?.text = Localiser.stringForIdentifier("DateFilterSet")

                val toLabel = contentView.findViewById<TextView>(R.id.txt_to_label)
                toLabel.text = Localiser.stringForIdentifier("DateFilterTo")
                val toImage = contentView.findViewById<ImageView>(R.id.img_to_date)
                dateTextToValue = contentView.findViewById(R.id.txt_to_value)
                dateTextToValue?.text = Localiser.stringForIdentifier("DateFilterSet")

                dateFilterCancel = contentView.findViewById<ImageView>(R.id.img_date_filter_cancel)

                listOf(fromImage, toImage, dateFilterCancel)
                    .forEach { theme.applyTintToImage("general.ui_nav_font_color", it) }

                listOf(fromLabel, dateTextFromValue, toLabel, dateTextToValue)
                    .forEach { theme.applyColorToTextView("general.ui_nav_font_color", it) }

                listOf(fromLabel, toLabel)
                    .forEach { theme.setFont("modules.wordpress.date_filter_header_font", it) }

                listOf(dateTextFromValue, dateTextToValue)
                    .forEach { theme.setFont("modules.wordpress.date_filter_value_font", it) }

                // Tapping either half opens a date picker, and the cancel icon clears both bounds.
                // Each of these handlers ends by calling updateItems.
                contentView.findViewById<LinearLayout>(R.id.lyt_filter_from)?.apply {
                    setOnClickListener { showDateFilterFrom() }
                }

                contentView.findViewById<LinearLayout>(R.id.lyt_filter_to)?.apply {
                    setOnClickListener { showDateFilterTo() }
                }

                dateFilterCancel?.apply {
                    setOnClickListener {
                        resetDateFilter()
                    }
                }
            } else {
                dateFilter.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The list is rebuilt on every resume, including after returning from a screen opened by a
        // row tap. updateItems uses the lateinit viewAdapter, emptyView and recyclerView assigned
        // in setupContentLayout.
        updateItems()
    }

    /**
     * Retrieves a list of items based on the input arguments
     */
    private fun updateItems() {
        val showFavourites = getArgumentBoolean(ARG_SHOW_FAVOURITES, false)

        // Source precedence is favourites first. Next comes ARG_TAXONOMY, flattened into bundles
        // when ARG_CATEGORIES_OFF is true or listed as sub-categories otherwise. ARG_CATEGORY_ID
        // applies only when no taxonomy argument exists, and with none of these the list is empty.
        var foundItems = if (showFavourites) {
            itemsFromFavourites()
        } else {
            getArgumentString(ARG_TAXONOMY, null)?.let { taxonomy ->
                if (getArgumentBoolean(ARG_CATEGORIES_OFF, false)) {
                    itemsFromAllCategories(taxonomy)
                } else {
                    itemsFromTaxonomy(taxonomy)
                }
            }
        }

        if (foundItems == null) {
            foundItems = getArgumentString(ARG_CATEGORY_ID, null)?.let {
                itemsFromCategory(it)
            } ?: emptyList()
        }

        if (getArgumentBoolean(ARG_DATE_FILTER_ON, false)) {
            // Without a from date the lower bound is now, so items that have already ended are
            // dropped even before any date is picked.
            val from = dateFilterFrom ?: Date()
            // Upper bound when no "to" date is set: roughly 30 years ahead (1000L × 60 × 60 × 24 ×
            // 365 × 30 = 946,080,000,000 ms). The leading 1000L keeps the product in Long
            // arithmetic.
            // A chosen "to" day counts to its end.
            val to = dateFilterTo?.let { Calendar.getInstance().apply { time = it; add(Calendar.DATE, 1); add(Calendar.MILLISECOND, -1) }.time }
                ?: Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365 * 30)

            // An item is kept unless it ended before from or starts after to, and a missing date
            // leaves that side open, so undated items always stay. Example: with from on day D and
            // to on day D+9, the bound runs to D+9 at 23:59:59.999. An item ending on day D-1 is
            // removed, and one starting at 18:00 on day D+9 stays.
            foundItems = foundItems.filter { item ->
                val startDate = startDateForItem(item)
                val endDate = endDateForItem(item)

                !((endDate != null && endDate.before(from)) || (startDate != null && startDate.after(to)))
            }.sortedBy {
                // Items with a null start date sort first. sortedBy is stable, so items with equal
                // start dates keep their earlier title order.
                startDateForItem(it)
            }
        }

        // The list is cleared and refilled rather than reassigned, so the adapter keeps holding
        // the same list object.
        items.clear()
        items.addAll(foundItems)

        viewAdapter.notifyDataSetChanged()

        if (items.isEmpty()) {
            // The empty text defaults to an empty string when ARG_EMPTY_TEXT is absent.
            emptyView.text = getArgumentString(ARG_EMPTY_TEXT, "")
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }

        // Labels are refreshed here so that every path that changes the filter updates them. An
        // unset bound shows the DateFilterSet prompt, and the cancel icon is visible only while at
        // least one bound is set; INVISIBLE keeps its space in the layout.
        if (dateFilterFrom == null && dateFilterTo == null) {
            dateTextToValue?.text = Localiser.stringForIdentifier("DateFilterSet")
            dateTextFromValue?.text = Localiser.stringForIdentifier("DateFilterSet")
            dateFilterCancel?.visibility = View.INVISIBLE
        } else {
            dateFilterCancel?.visibility = View.VISIBLE
            // Day and month are zero-padded with spaced slashes, for example 05 / 03 / followed by
            // the four-digit year.
            val dateFormat = SimpleDateFormat("dd / MM / yyyy", Locale.UK)
            dateFilterFrom?.let {
                dateTextFromValue?.text = dateFormat.format(it)
            } ?: run {
                dateTextFromValue?.text = Localiser.stringForIdentifier("DateFilterSet")
            }
            dateFilterTo?.let {
                dateTextToValue?.text = dateFormat.format(it)
            } ?: run {
                dateTextToValue?.text = Localiser.stringForIdentifier("DateFilterSet")
            }
        }
    }

    private fun startDateForItem(item: WordPressCategoryItem): Date? {
        return dateForItem(item, itemStartDates, "start")
    }

    private fun endDateForItem(item: WordPressCategoryItem): Date? {
        return dateForItem(item, itemEndDates, "end")
    }

    /**
     * Looks up a date from the item's "dates" metadata, caching parsed values in the given map
     */
    private fun dateForItem(item: WordPressCategoryItem, dates: MutableMap<String, Date>, dateType: String): Date? {
        // Start and end dates each get their own map because both are keyed by itemId alone. A
        // shared map would hand back a start date when an end date is asked for.
        dates[item.itemId]?.let { return it }

        // It looks for metadata in the dates taxonomy whose key equals dateType and parses its
        // value with the database's dateFormatter. A missing database, entry or formatter gives
        // null, and only a successfully parsed date is stored in the cache.
        return BundleDatabase.getInstance()?.queryMetadata(item.itemId)?.let { metadata ->
            metadata.find { it.taxonomy == "dates" && it.key == dateType && it.value != null }?.let { date ->
                date.value?.let { value ->
                    BundleDatabase
                        .getInstance()
                        ?.dateFormatter
                        ?.parse(value)
                        ?.also {
                            dates[item.itemId] = it
                        }
                }
            }
        }
    }

    /**
     * Constructs an item list based on all items falling under a taxonomy
     */
    private fun itemsFromTaxonomy(taxonomy: String): List<WordPressCategoryItem> {
        val items = mutableListOf<WordPressCategoryItem>()

        // With no database instance, the result is an empty list.
        val categories = BundleDatabase.getInstance()?.queryAllCategories() ?: return emptyList()

        // Only direct children of the taxonomy, those whose parentId equals it, become rows. Each
        // row opens its own category screen and is subtitled with its place count.
        categories.filter {
            it.parentId == taxonomy
        }.forEach { category ->
            items.add(
                WordPressCategoryItem(
                    category.name,
                    categorySubtitle(category),
                    imagePathForCategoryId(category.id),
                    category.id
                ) {
                    showCategory(category)
                }
            )
        }

        // Rows are ordered alphabetically by title unless the date filter re-sorts them
        // afterwards.
        items.sortBy { it.title }
        return items
    }

    /**
     * Flattens the taxonomy's child categories into their bundles. A bundle found in several
     * categories appears once, at its first position, and the any() scan makes the cost grow with
     * the square of the item count. Items follow the categories' query order, then title order
     * within each category, with no overall re-sort.
     */
    private fun itemsFromAllCategories(taxonomy: String): List<WordPressCategoryItem> {
        val categories = BundleDatabase.getInstance()?.queryAllCategories()?.filter {
            it.parentId == taxonomy
        }

        val items = mutableListOf<WordPressCategoryItem>()

        categories?.apply {
            forEach { category ->
                val categoryItems = itemsFromCategory(category.id)
                categoryItems.forEach { categoryItem ->
                    if (!items.any { item ->
                            item.itemId == categoryItem.itemId
                        }) {
                        items.add(categoryItem)
                    }
                }
            }
        }

        return items
    }

    /**
     * Constructs an item list based on a category of items
     */
    private fun itemsFromCategory(categoryId: String): List<WordPressCategoryItem> {
        val items = mutableListOf<WordPressCategoryItem>()

        // The subtitle is the bundle's description, or its distance from the user when the
        // description is null.
        BundleDatabase.getInstance()?.queryInCategory(categoryId)?.forEach { bundle ->
            items.add(
                WordPressCategoryItem(
                    bundle.name,
                    bundle.description ?: distanceFrom(bundle),
                    imagePathForPageBundle(bundle.id),
                    bundle.id
                ) {
                    showPlace(bundle)
                })
        }

        items.sortBy { it.title }
        return items
    }

    /**
     * Constructs an item list based on bundles tagged as favourites
     */
    private fun itemsFromFavourites(): List<WordPressCategoryItem> {
        val items = mutableListOf<WordPressCategoryItem>()

        // Favourites always show distance as the subtitle, whatever description the bundle has.
        BundleDatabase.getInstance()?.queryAllFavourites()?.forEach { bundle ->
            items.add(
                WordPressCategoryItem(
                    bundle.name,
                    distanceFrom(bundle),
                    imagePathForPageBundle(bundle.id),
                    bundle.id
                ) {
                    showPlace(bundle)
                })
        }

        items.sortBy { it.title }
        return items
    }

    /**
     * Constructs a string identifying the number of places in a category
     */
    private fun categorySubtitle(category: DatabaseCategory): String {
        // Any count other than one, including zero, takes the plural form, as in 0 places or 3
        // places.
        return if (category.places != 1) {
            "${category.places} places"
        } else {
            "1 place"
        }
    }

    /**
     * Provides an absolute path to a category thumbnail image if one is available
     */
    private fun imagePathForCategoryId(categoryId: String): String? {
        val database = BundleDatabase.getInstance() ?: return null
        // Only a thumbnail-size image counts. The return inside let leaves the whole function with
        // null when MediaLibrary has no media bundle.
        return database.queryImagesFor(categoryId, "category").find {
            it.size == "thumbnail"
        }?.let { databaseImage ->
            val mediaBundle = MediaLibrary.mediaBundle ?: return null
            return mediaBundle.getImagePath(databaseImage.relativePath)?.absolutePath
        }
    }

    /**
     * Provides an absolute path to a page bundle thumbnail image if one is available
     */
    private fun imagePathForPageBundle(pageBundleId: String): String? {
        val database = BundleDatabase.getInstance() ?: return null
        val context = context ?: return null

        // The path is the page bundle's directory joined to the image's relative path. Ids
        // starting with page load a page bundle, and all other ids load a place bundle.
        return database.queryImagesFor(pageBundleId, "bundle").find {
            it.size == "thumbnail"
        }?.let { databaseImage ->
            LanbeTroBundleManager.getBundle(
                context, pageBundleId, "PageBundles",
                if (pageBundleId.startsWith("page")) "page" else "place", PageBundle::class.java
            )?.let { bundle ->
                bundle.pathToBundle.path + '/' + databaseImage.relativePath
            }
        }
    }

    /**
     * Calculates a string describing the distance of the given bundle from the user's current location
     */
    private fun distanceFrom(bundle: DatabaseBundle): String {
        // Every unavailable input, whether context, last location or coordinates, returns a single
        // space instead of a distance.
        val context = context ?: return " "
        val originLocation = getLastLocation() ?: return " "

        val latitude = bundle.latitude ?: return " "
        val longitude = bundle.longitude ?: return " "
        // A coordinate of exactly zero on either axis is treated as absent.
        if (latitude == 0.0 || longitude == 0.0) return " "

        val destLocation = Location("fake")
        destLocation.latitude = latitude
        destLocation.longitude = longitude

        // distanceTo returns metres as a Float, and Distance formats them using its default unit
        // system.
        val distanceMetres: Double = originLocation.distanceTo(destLocation).toDouble()
        return Distance(distanceMetres).toStringUsingDefaultUnitSystem(context)
    }

    /**
     * Shows a category to the user by launching a WordPressCategoryActivity
     */
    private fun showCategory(category: DatabaseCategory) {
        val context = context ?: return
        val intent = Intent(context, WordPressCategoryActivity::class.java)
        // The new screen receives this category's id and name, so it lists that category's bundles
        // under the category name as its title.
        intent.putExtra(ARG_CATEGORY_ID, category.id)
        intent.putExtra(ARG_TITLE, category.name)
        startActivity(intent)
    }

    /**
     * Shows a place to the user by launching a PlaceActivity, or a RichContentActivity for other bundles
     */
    private fun showPlace(bundle: DatabaseBundle) {
        val context = context ?: return
        // Ids starting with place open PlaceActivity, and every other id opens
        // RichContentActivity. Both receive the id under the same extra key.
        val intent = if (bundle.id.startsWith("place")) {
            Intent(context, PlaceActivity::class.java)
        } else {
            Intent(context, RichContentActivity::class.java)
        }
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", bundle.id)
        startActivity(intent)
    }

    private fun showDateFilterFrom() {
        // The from picker blocks days before today and opens on the current from value or today.
        // If the new from falls after to, to is moved 30 days past from, so a from on day 40 with
        // to on day 10 moves to to day 70.
        showDateFilter(Date(), dateFilterFrom ?: Date()) { date ->
            dateFilterFrom = date
            dateFilterTo?.let {
                if (date.after(it)) {
                    val c = Calendar.getInstance()
                    c.time = date
                    c.add(Calendar.DATE, 30)
                    dateFilterTo = c.time
                }
            }

            updateItems()
        }
    }

    private fun showDateFilterTo() {
        // The to picker blocks days before from, or before today when from is unset, and opens on
        // to, then from, then today.
        showDateFilter(dateFilterFrom ?: Date(), dateFilterTo ?: dateFilterFrom ?: Date()) { date ->
            dateFilterTo = date
            updateItems()
        }
    }

    private fun resetDateFilter() {
        // Clearing both bounds returns the list to the default window from now onward, and
        // updateItems hides the cancel icon.
        dateFilterFrom = null
        dateFilterTo = null
        updateItems()
    }

    private fun showDateFilter(minDate: Date, initialDate: Date, onSet: (Date) -> Unit) {
        val context = context ?: return
        // The dialog's initial date of 0,0,0 is replaced by updateDate below before the dialog is
        // shown.
        val datePickerDialog = DatePickerDialog(context, { _, year, month, day ->
            val c = Calendar.getInstance()
            // Chosen dates are at midnight, the start of the day. Month is 0-based, as DatePicker
            // reports it.
            c.set(year, month, day, 0, 0, 0)
            c.set(Calendar.MILLISECOND, 0)
            val date = c.time
            onSet(date)
        }, 0,0,0)
        val c = Calendar.getInstance()
        c.time = initialDate
        datePickerDialog.datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        // minDate takes epoch milliseconds, and the picker disallows days before it.
        datePickerDialog.datePicker.minDate = minDate.time
        datePickerDialog.show()
    }
}
