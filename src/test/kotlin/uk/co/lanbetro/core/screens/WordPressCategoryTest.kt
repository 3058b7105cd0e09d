/*
 * Tests WordPress content. The first test checks that related-place HTML escapes entry titles. The
 * second runs the WordPress import against the local CMS server, then opens a taxonomy of
 * categories, one category and one of its entries. It ends by checking that a "to" date filter
 * keeps an entry starting late today. The server is started when each test instance is created and
 * stopped in tearDown, which also resets the theme.
 */
package uk.co.lanbetro.core.screens

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.modules.wpcategory.WordPressCategoryActivity
import uk.co.lanbetro.core.updater.idleUntil
import uk.co.lanbetro.core.updater.startCmsServer
import uk.co.lanbetro.core.updater.startScreen
import uk.co.lanbetro.core.wordpress.OnWordPressUpdateCompletedListener
import uk.co.lanbetro.core.wordpress.WordPressEntry
import uk.co.lanbetro.core.wordpress.WordPressHTML
import uk.co.lanbetro.core.wordpress.WordPressUpdater

@RunWith(RobolectricTestRunner::class)
class WordPressCategoryTest {
    /**
     * A field initialiser, so JUnit's new instance for each test starts a new server, and tearDown
     * stops it.
     */
    private val server = startCmsServer()

    @After
    fun tearDown() {
        server.stop()
        TestContent.resetTheme()
    }

    @Test
    fun relatedPlaceTitlesAreShownAsText() {
        // Builds a bare entry with Gson; the title goes into the JSON unchanged.
        val entry = { slug: String, title: String -> Gson().fromJson("""{"category_ids": [1], "metadata": {}, "title": "$title",
                "slug": "$slug", "modified": "", "entry_id": 1}""", WordPressEntry::class.java) }
        val html = WordPressHTML(RuntimeEnvironment.getApplication())
                .htmlForRelatedPlaces(entry("mill", "Mill"), listOf(entry("pier", "Fish &#038; Chips <Pier>")))
        // The numeric entity in the title comes out as "&", then "&", "<" and ">" are escaped. The
        // HTML is the failure message.
        assertTrue(html, html.contains("Fish &amp; Chips &lt;Pier&gt;"))
    }

    @Test
    fun categoryListsItsEntries() {
        installContent()
        val app = RuntimeEnvironment.getApplication()
        // The WordPress import, as the content update runs it.
        var done = false
        WordPressUpdater(app, object : OnWordPressUpdateCompletedListener {
            override fun onWordPressUpdateCompleted(changed: Boolean) { done = true }
        }, false).downloadUpdates()
        // The category screens are opened only after the import has reported completion.
        assertTrue(idleUntil { done })

        // The taxonomy's categories, then one category's entries.
        val taxonomy = openLink("wt://wpcategory/places")
        assertEquals("Places", taxonomy.title.toString())
        val categories = taxonomy.findViewById<RecyclerView>(R.id.rcv_items)
        // Each row is the category name, a line break, then its place count.
        assertEquals(listOf("Events\n1 place", "Food & drink\n1 place"), rowTexts(categories))
        // Row 1 is "Food & drink".
        tapRow(categories, 1)
        val opened = shadowOf(taxonomy).nextStartedActivity
        assertEquals(WordPressCategoryActivity::class.java.name, opened.component!!.className)

        val category = startScreen(opened).also { idle() }
        assertEquals("Food & drink", category.title.toString())
        val entries = category.findViewById<RecyclerView>(R.id.rcv_items)
        val rows = rowTexts(entries)
        assertEquals(1, rows.size)
        // Only the start of the row is checked; the row text is the failure message.
        assertTrue(rows[0], rows[0].startsWith("River Café"))
        tapRow(entries, 0)
        val entry = shadowOf(category).nextStartedActivity
        // The entry opens with a page id that contains its slug.
        assertTrue(entry.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID")!!.contains("river-cafe"))

        // A "to" date of today keeps an entry that starts late this evening.
        val evening = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59) }.time
        BundleDatabase.getInstance()!!.run {
            // Gives the entry a start time of 23:59 today, formatted by the database's own
            // dateFormatter.
            addBundleMetadata(entry.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID")!!, "dates", "start", dateFormatter.format(evening))
        }
        // A copy of the category intent with the date filter turned on.
        val filtered = startScreen(Intent(opened).putExtra("DATE_FILTER_ON", true)).also { idle() }
        filtered.findViewById<View>(R.id.lyt_filter_to).performClick()
        // The positive button accepts the date the picker shows as the "to" date.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // The late entry is still listed under the filter.
        assertEquals(1, rowTexts(filtered.findViewById(R.id.rcv_items)).size)
    }
}
