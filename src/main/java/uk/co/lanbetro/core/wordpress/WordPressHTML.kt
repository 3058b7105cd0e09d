/*
 * Builds HTML fragments for an entry's detail page: a block of contact rows, a booking button, a
 * set of related-entry cards and a favourites button. Each public method reads an entry's metadata
 * and returns a string. htmlForContacts sends every row through htmlForContactLine, which wraps it
 * in icon and text markup and turns it into an anchor when a link is given. Link targets come from
 * the map, phone and mail helpers or straight from the metadata. Text and URLs placed in the
 * markup pass through TextUtils.htmlEncode, while icon names come from fixed literals in this
 * class.
 */
package uk.co.lanbetro.core.wordpress

import android.content.Context
import android.location.Location
import android.text.TextUtils
import java.net.URLEncoder
import uk.co.lanbetro.core.helpers.StringUtils

class WordPressHTML(context: Context) {

    /**
     * Rows come out in a fixed order: date, time, age limit and cost, then address, phone, mobile
     * and email, then the web and social links. Missing values are left out, but the wrapping div
     * is still emitted when no row survives.
     */
    fun htmlForContacts(entry: WordPressEntry): String {
        val builder = mutableListOf<String>()

        builder.add("<div class='wp-contacts'>")

        // These rows have no link, and a value that is null, empty or only whitespace is skipped,
        // so a cost of "  " gives no row.
        listOf(
                listOf(entry.metadata.date, "wp_date"),
                listOf(entry.metadata.time, "wp_time"),
                listOf(entry.metadata.ageLimit, "wp_age_limit"),
                listOf(entry.metadata.cost, "wp_cost")
        ).forEach { array ->
            val text = array[0] ?: return@forEach
            val icon = array[1] ?: return@forEach
            if (text.isBlank()) return@forEach
            builder.add(htmlForContactLine(icon, text, null))
        }

        // These four checks skip only null or exactly empty values, so a value of " " still
        // produces a row. The address is trimmed for display, but the map query is built from the
        // untrimmed text.
        entry.metadata.address?.takeIf { it != "" }?.let { address ->
            builder.add(htmlForContactLine("wp_address", address.trim(), mapUrlString(address)))
        }
        entry.metadata.phoneNumber?.takeIf { it != "" }?.let { number ->
            builder.add(htmlForContactLine("wp_phone", number, phoneUrlString(number)))
        }
        // The mobile number uses the same phone icon as the landline number.
        entry.metadata.mobileNumber?.takeIf { it != "" }?.let { number ->
            builder.add(htmlForContactLine("wp_phone", number, phoneUrlString(number)))
        }
        entry.metadata.email?.takeIf { it != "" }?.let { email ->
            builder.add(htmlForContactLine("wp_email", email, mailUrlString(email)))
        }

        // Each link row is (url, icon name, label)
        listOf(
                listOf(entry.metadata.website, "wp_website", "Visit website"),
                listOf(entry.metadata.facebook, "wp_facebook", "Find on Facebook"),
                listOf(entry.metadata.instagram, "wp_instagram", "Find on Instagram"),
                listOf(entry.metadata.twitter, "wp_twitter", "Find on Twitter"),
                listOf(entry.metadata.tripAdvisor, "wp_tripadvisor", "Find on Tripadvisor"),
                listOf(entry.metadata.youtube, "wp_youtube", "View on YouTube")
        ).forEach { array ->
            val url = array[0] ?: return@forEach
            val icon = array[1] ?: return@forEach
            val text = array[2] ?: return@forEach
            if (url == "") return@forEach
            builder.add(
                    htmlForContactLine(
                            icon,
                            text.split("\n").joinToString(", ").trim(),
                            url
                    )
            )
        }

        builder.add("</div>")

        return builder.joinToString("\n")
    }

    /**
     * Returns an empty string when the booking link is null or empty, so nothing is rendered for
     * that entry.
     */
    fun htmlForBookNowButton(entry: WordPressEntry): String {
        val bookNowLink = entry.metadata.bookNowLink ?: return ""
        return if (bookNowLink == "") "" else """
                <button class='wp-book'>
                  <a href='${TextUtils.htmlEncode(bookNowLink)}'>
                    <img src='file:///android_asset/webview_extras/images/book.png' class='wp-book-image' />
                    <span class='wp-book-title'>Book Now</span>
                  </a>
                </button>
            """.trimIndent()
    }

    /**
     * Produces a heading followed by up to six cards for other entries, and adds the heading even
     * when no card follows. An entry's position is its metadata latitude and longitude, each
     * falling back to the entry's own field when the metadata value is null.
     */
    fun htmlForRelatedPlaces(entry: WordPressEntry, otherEntries: List<WordPressEntry>): String {
        val builder = mutableListOf<String>()

        builder.add("<p class='wp-related-heading'>You might also like...</p>")

        val relatedEntries = mutableListOf<WordPressEntry>()
        val addedSlugs = mutableListOf<String?>()

        // If either coordinate of the current entry is missing, entries are taken in list order
        // until six are collected. Any with the current slug or a slug already taken are skipped.
        if ((entry.metadata.latitude ?: entry.latitude) == null || (entry.metadata.longitude ?: entry.longitude) == null) {
            // Without a location, take the first six distinct other entries
            for (otherEntry in otherEntries) {
                if (addedSlugs.size == 6) break
                if (otherEntry.slug == entry.slug) continue
                if (addedSlugs.contains(otherEntry.slug)) continue
                relatedEntries.add(otherEntry)
                addedSlugs.add(otherEntry.slug)
            }
        } else {
            // With a location, take the six nearest located entries
            val entriesByDistance = mutableListOf<Pair<Float, WordPressEntry>>()

            otherEntries.forEach { otherEntry ->
                if (otherEntry.slug == entry.slug) return@forEach
                val latitude = otherEntry.metadata.latitude ?: otherEntry.latitude
                val longitude = otherEntry.metadata.longitude ?: otherEntry.longitude
                if (latitude == null || longitude == null) return@forEach
                val output = FloatArray(3)
                // The `!!` holds because this branch runs only after both coordinates were found
                // non-null above. output[0] receives the distance in metres.
                Location.distanceBetween(
                        (entry.metadata.latitude ?: entry.latitude)!!,
                        (entry.metadata.longitude ?: entry.longitude)!!,
                        latitude,
                        longitude,
                        output
                )
                entriesByDistance.add(output[0] to otherEntry)
            }

            if (entriesByDistance.size > 1) {
                // sortBy orders by ascending distance, so take(6) below keeps the six nearest.
                // Entries without a position were already dropped.
                entriesByDistance.sortBy { it.first }
            }

            entriesByDistance.take(6).forEach { (_, relatedEntry) ->
                relatedEntries.add(relatedEntry)
            }
        }

        for (otherEntry in relatedEntries) {
            // A card points into the "place" directory when the related entry has both coordinates
            // and into "page" otherwise.
            val directory = if ((otherEntry.metadata.latitude ?: otherEntry.latitude) != null && (otherEntry.metadata.longitude ?: otherEntry.longitude) != null) "place" else "page"
            // From the page's contents folder up to the bundle root, where the thumbnail is saved
            val extension = otherEntry.images?.flatten()?.firstOrNull { it.sizeName == "thumbnail" }?.fileExtension() ?: "jpg"
            val imageUrl = TextUtils.htmlEncode("../../../$directory-${otherEntry.slug}-${otherEntry.entryId}__wp__/badge@2x.$extension")
            val linkUrl = TextUtils.htmlEncode("wt://$directory/$directory-${otherEntry.slug}-${otherEntry.entryId}__wp__")
            builder.add("""
                <div class='wp-related-place wp-card'>
                    <div class='wp-related-place-image'>
                      <img src="$imageUrl" />
                    </div>
                    <div class='wp-related-place-content'>
                        <div class='wp-related-place-title'>
                            <a href='$linkUrl' class='wp-main-link'>
                                ${TextUtils.htmlEncode(StringUtils.parseUnicode(otherEntry.title))}
                            </a>
                        </div>
                        <div class='wp-related-place-address'>
                            ${TextUtils.htmlEncode(otherEntry.metadata.address ?: "")}
                        </div>
                    </div>
                </div>
                """.trimIndent())
        }

        return builder.joinToString("\n")
    }

    private fun htmlForContactLine(icon: String, text: String, url: String?): String {
        return if (url == null)
            """
            <div class='wp-contact'>
                <div class='wp-contact-icon'>
                    <img src='file:///android_asset/webview_extras/images/$icon.png' />
                </div>
                <div class='wp-contact-text'>
                    ${TextUtils.htmlEncode(text.trim())}
                </div>
            </div>
        """.trimIndent() else
            """
            <div class='wp-contact'>
                <div class='wp-contact-icon'>
                    <img src='file:///android_asset/webview_extras/images/$icon.png' />
                </div>
                <div class='wp-contact-text'>
                    <a href='${TextUtils.htmlEncode(if (!url.contains(":")) "https://$url" else url)}'>${TextUtils.htmlEncode(text.trim())}</a>
                </div>
            </div>
        """.trimIndent()
    }

    /**
     * URLEncoder uses form encoding, so an address of "1 High St" gives q=1+High+St.
     */
    private fun mapUrlString(address: String): String {
        return "https://maps.google.com/?q=${URLEncoder.encode(address, "utf-8")}"
    }

    /**
     * Only spaces and parentheses are removed, so "(01234) 567 890" gives tel:01234567890, while
     * hyphens or dots stay in.
     */
    private fun phoneUrlString(phoneNumber: String): String {
        return "tel:${phoneNumber.replace(" ", "").replace("(", "").replace(")", "")}"
    }

    private fun mailUrlString(email: String): String {
        return "mailto:$email"
    }

    companion object {

        fun htmlForFavouritesButton(): String =
                """
        <button class='wp-favourite'>
          <a href='wt://action-toggle-favourite'>
            <img src='file:///android_asset/webview_extras/images/favourite_add.png' class='wp-favourite-image' />
            <span class='wp-favourite-title'>Add To Favourites</span>
          </a>
        </button>
            """

    }

}
