/*
 * Pairs a response's data with the date it was last modified, read from the response headers and
 * parsed with the two formats on Downloader.
 */
package uk.co.lanbetro.core.wordpress

import com.android.volley.NetworkResponse
import java.text.ParseException
import java.util.Date

class RequestResponse<T>(val data: T?, val lastUpdated: Date?) {
    companion object {
        /**
         * An X-Last-Modified header wins when it parses; otherwise Last-Modified is tried, and
         * null is returned when neither yields a date.
         */
        fun lastModifiedFrom(response: NetworkResponse?): Date? {
            return response?.let { response ->
                response.headers?.let { headers ->
                    headers["X-Last-Modified"]?.let { lastModifiedStr ->
                        dateFromString(lastModifiedStr)?.let {
                            return it
                        }
                    }
                }

                response.headers?.let { headers ->
                    headers["Last-Modified"]?.let { lastModifiedStr ->
                        return dateFromString(lastModifiedStr)
                    }
                }
            }
        }

        private fun dateFromString(dateString: String): Date? {
            // Tries the header-style pattern first, then the numeric-offset pattern; a string that
            // matches neither gives null.
            return try {
                Downloader.dateFormatter.parse(dateString)
            } catch (_: ParseException) {
                try {
                    Downloader.alternativeDateFormatter.parse(dateString)
                } catch (_: ParseException) {
                    null
                }
            }
        }
    }
}
