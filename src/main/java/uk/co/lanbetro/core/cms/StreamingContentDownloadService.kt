/*
 * Retrofit calls that take full URLs: a HEAD request for a file's headers, and a streamed GET so
 * large bodies are not buffered.
 */
package uk.co.lanbetro.core.cms

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Streaming
import retrofit2.http.Url

interface StreamingContentDownloadService {
    @HEAD
    fun determineFileLastUpdated(@Url url: String): Call<Void>

    @Streaming
    @GET
    fun downloadFileWithDynamicUrlAsync(@Url url: String): Call<ResponseBody>
}
