package uk.co.lanbetro.core.updater

import com.android.volley.NetworkResponse
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import uk.co.lanbetro.core.wordpress.RequestResponse

/**
 * The server date every update check rests on (RequestResponse.lastModifiedFrom, used by the CMS
 * date checks and the download queue).
 */
class LastModifiedTest {
    private fun dateOf(vararg headers: Pair<String, String>): Date? =
            RequestResponse.lastModifiedFrom(NetworkResponse(200, ByteArray(0), mapOf(*headers), false))

    @Test
    fun xLastModifiedWinsThenLastModifiedEitherForm() {
        val rfc = "Tue, 01 Dec 2026 09:00:00 GMT"
        val time = Date(1796115600000L) // 2026-12-01 09:00:00 UTC
        assertEquals(time, dateOf("Last-Modified" to rfc))
        assertEquals(Date(time.time + 3_600_000L), dateOf("X-Last-Modified" to "2026-12-01T09:00:00-0100", "Last-Modified" to rfc))
        assertEquals(time, dateOf("X-Last-Modified" to "yesterday", "Last-Modified" to rfc))
        assertEquals(null, dateOf("Last-Modified" to "yesterday"))
    }
}
