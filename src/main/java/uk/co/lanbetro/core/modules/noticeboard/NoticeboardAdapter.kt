package uk.co.lanbetro.core.modules.noticeboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

/**
 * Shows items in the order given; filtering and sorting happen before updateItems.
 */
class NoticeboardAdapter : RecyclerView.Adapter<NoticeboardAdapter.ViewHolder>() {
    val items = mutableListOf<NoticeboardItem>()

    /**
     * Both formatters are shared by every binding and SimpleDateFormat is not thread-safe.
     * Locale.UK fixes English month abbreviations.
     */
    private val fullDateFormatter = SimpleDateFormat("MMM yyyy", Locale.UK)
    private val shortDateFormatter = SimpleDateFormat("MMM", Locale.UK)

    /**
     * Replace any items in the adapter, and call notifyDataSetChanged
     */
    fun updateItems(items: List<NoticeboardItem>) {
        this.items.clear()
        this.items.addAll(items)
        this.notifyDataSetChanged()
    }

    /**
     * A view holder contains data to be presented to the user.
     * It will be bound to the recycler view when it becomes active
     * and data can be added to the views at this point
     *
     * Data should be bound using the views declared as members
     * of this holder, which map to views in the
     * noticeboard_card layout.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.img_banner)
        val title: TextView = view.findViewById(R.id.txt_item_title)
        val dates: TextView = view.findViewById(R.id.txt_item_dates)
        val summary: TextView = view.findViewById(R.id.txt_item_summary)
    }

    /**
     * Inflate the layout from noticeboard_card.xml,
     * setting the theme on the relevant objects
     * and passing this to new ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.noticeboard_card, parent, false)
        val vh = ViewHolder(inflatedView)

        val theme = Theme.getInstance()

        theme.applyToTextView(vh.title, "modules.noticeboard.item_title_font", "modules.noticeboard.item_title_color")
        theme.applyToTextView(vh.dates, "modules.noticeboard.item_dates_font", "modules.noticeboard.item_dates_color")
        theme.applyToTextView(vh.summary, "modules.noticeboard.item_summary_font", "modules.noticeboard.item_summary_color")

        return vh
    }

    override fun getItemCount() = items.size

    /**
     * Pass data to the views in the ViewHolder
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        val url = item.image

        // Holders are recycled, so visibility must be set on both branches or a previous item's
        // image would stay shown.
        if (url != null) {
            // start loading image.
            Picasso.with(holder.image.context)
                    .load(url).into(holder.image)

            holder.image.visibility = View.VISIBLE
        }
        else {
            holder.image.visibility = View.GONE
        }

        holder.title.text = item.title

        val summary = item.summary
        // Set both ways for the same recycling reason as the image.
        if (summary != null) {
            holder.summary.text = summary
            holder.summary.visibility = View.VISIBLE
        }
        else {
            holder.summary.visibility = View.GONE
        }

        holder.dates.text = formatItemDates(item)
    }

    /**
     * With an end date the year appears once, after the end: a start of 3 March and an end of 5
     * April give "3rd Mar to 5th Apr" followed by the end year. Without one, only the start is
     * shown, with its year.
     */
    private fun formatItemDates(item: NoticeboardItem): String {
        val end = item.end
        return if (end != null) {
            val startStr = formatDate(item.start, shortDateFormatter)
            val endStr = formatDate(end, fullDateFormatter)
            "$startStr to $endStr"
        } else {
            formatDate(item.start, fullDateFormatter)
        }
    }

    private fun formatDate(date: Date, formatter: SimpleDateFormat): String {
        // The day comes from a default time zone Calendar, matching the formatter's default zone,
        // so day and month agree.
        val cal = Calendar.getInstance().apply { setTime(date) }

        return ordinalOf(cal.get(Calendar.DAY_OF_MONTH)) + " " + formatter.format(date)
    }

    // English ordinal suffix for a day of the month, e.g. 1st, 12th, 23rd
    private fun ordinalOf(i: Int): String {
        var suffix = "th"
        // Days 11 to 13 end in 1 to 3 but take "th": 11 gives "11th", 21 gives "21st", 22 gives
        // "22nd".
        if ((i % 100) in 11..13) {
            // 11th, 12th and 13th keep "th"
        }
        else {
            when (i % 10) {
                1 -> suffix = "st"
                2 -> suffix = "nd"
                3 -> suffix = "rd"
            }
        }
        return i.toString() + suffix
    }

}
