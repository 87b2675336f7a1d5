/*
 * Opens a GET request for a package URL and returns the response body as a stream. It raises
 * UpdateException for an unparsable URL, a scheme other than http or https, or a status outside
 * 200 to 299. The default client follows redirects and stops trying to connect after 15 seconds.
 */
package app.caltetor.erg.desktop.update

import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Streams update packages over HTTP(S); only http and https URLs are accepted. */
class HttpPackageSource(
    private val client: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15))
        .build(),
) : PackageSource {
    /**
     * The caller owns the returned stream and must close it.
     */
    override fun open(url: String): InputStream {
        val uri = runCatching { URI(url) }.getOrNull()
            ?: throw UpdateException(UpdateProblem.MALFORMED, "bad URL $url")
        if (uri.scheme !in setOf("https", "http")) {
            throw UpdateException(UpdateProblem.MALFORMED, "bad URL $url")
        }
        val response = try {
            client.send(
                HttpRequest.newBuilder(uri).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream(),
            )
        } catch (e: InterruptedException) {
            // Restores the interrupt flag before wrapping, so code further up can still see the
            // interrupt.
            Thread.currentThread().interrupt()
            throw IOException(e)
        }
        if (response.statusCode() !in 200..299) {
            // Closes the unread body before throwing, for example on a 404 or 500.
            response.body().close()
            throw UpdateException(UpdateProblem.DOWNLOAD_FAILED, "HTTP ${response.statusCode()} for $url")
        }
        return response.body()
    }
}
