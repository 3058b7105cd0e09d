/*
 * Builds the search screen. setupContentLayout wires a ListView to ResultsAdapter and an EditText
 * whose every change runs search. search queries BundleDatabase, setting it up if no instance
 * exists yet, and replaces the adapter's contents. A tapped row goes to open, which chooses
 * TrailInfoActivity, PlaceActivity or RichContentActivity from the result's flags and passes its
 * bundleId. The adapter and the empty label are lateinit, so search must not run before
 * setupContentLayout has assigned them.
 */
package uk.co.lanbetro.core.modules.search

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.DatabaseSearchResult
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * Full-text search over the bundle database. Results update as the user types; a tap opens the
 * page, place or trail found.
 */
class SearchFragment : BaseFragment() {

    /**
     * Assigned in setupContentLayout before the text watcher is attached, so search never sees it
     * uninitialised.
     */
    private lateinit var resultsAdapter: ResultsAdapter
    private lateinit var emptyLabel: TextView

    override fun getContentLayout(): Int = R.layout.fragment_search

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val view = contentView ?: return
        val context = context ?: return
        setTitle(getString(R.string.search_title))

        emptyLabel = view.findViewById(R.id.txt_search_empty)
        resultsAdapter = ResultsAdapter(context)
        val list = view.findViewById<ListView>(R.id.lst_search_results)
        list.adapter = resultsAdapter
        // The item is looked up in the adapter at click time, so it matches the latest results; a
        // null item does nothing.
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            resultsAdapter.getItem(position)?.let { open(it) }
        }

        val field = view.findViewById<EditText>(R.id.edt_search)
        Theme.getInstance().setFont("general.ui_screen_body_text_font", field)
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs a query on every edit, deletions included; a null Editable or a cleared field
            // queries with an empty string.
            override fun afterTextChanged(s: Editable?) {
                search(s?.toString() ?: "")
            }
        })
        // The empty label starts hidden until a non-blank query returns nothing.
        emptyLabel.visibility = View.GONE
    }

    private fun search(text: String) {
        val context = context ?: return
        // Falls back to BundleDatabase.setup when no instance exists yet, so the first search can
        // open the database.
        val database = BundleDatabase.getInstance() ?: BundleDatabase.setup(context)
        val results = database.querySearch(text)
        // Clear then addAll replaces the whole list, so results are never merged with those of the
        // previous query.
        resultsAdapter.clear()
        resultsAdapter.addAll(results)
        // Only a non-blank query with no results shows the label; an empty or whitespace-only
        // field keeps it hidden.
        emptyLabel.visibility = if (results.isEmpty() && text.isNotBlank()) View.VISIBLE else View.GONE
    }

    private fun open(result: DatabaseSearchResult) {
        val context = context ?: return
        // isTrail is checked before isPlace, so a result with both flags opens as a trail; one
        // with neither opens as rich content.
        val intent = when {
            result.isTrail -> Intent(context, TrailInfoActivity::class.java)
                .putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, result.bundleId)
            result.isPlace -> Intent(context, PlaceActivity::class.java)
                .putExtra(EXTRA_PAGE_ID, result.bundleId)
            else -> Intent(context, RichContentActivity::class.java)
                .putExtra(EXTRA_PAGE_ID, result.bundleId)
        }
        startActivity(intent)
    }

    /**
     * Two lines per result: the title and the start of its text without markup.
     */
    private class ResultsAdapter(context: Context) :
        ArrayAdapter<DatabaseSearchResult>(context, android.R.layout.simple_list_item_2, android.R.id.text1) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // super.getView inflates or reuses simple_list_item_2 and fills text1 from the item's
            // toString, which the next lines overwrite.
            val view = super.getView(position, convertView, parent)
            val result = getItem(position) ?: return view
            view.findViewById<TextView>(android.R.id.text1).text = result.title
            // fromHtml strips the markup from content; the flagged overload is used from API 24,
            // the older one below it.
            val plain = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(result.content, Html.FROM_HTML_MODE_LEGACY).toString()
            else Html.fromHtml(result.content).toString()
            // Trimming comes before cutting, so the snippet is the first 120 visible characters,
            // e.g. a 300-character body shows only its first 120.
            view.findViewById<TextView>(android.R.id.text2).text = plain.trim().take(SNIPPET_LENGTH)
            return view
        }
    }

    companion object {
        /**
         * Key under which open passes the bundle id for places and rich content pages.
         */
        private const val EXTRA_PAGE_ID = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"
        private const val SNIPPET_LENGTH = 120
    }
}
