/*
 * Downloads the signed desktop release manifest over HTTP and decodes it, turning every failure
 * into an UpdateException with a problem category. Network errors become OFFLINE, other request
 * errors and non-success statuses become UNAVAILABLE, and unreadable or undecodable bodies become
 * MALFORMED. Cancellation is rethrown unchanged at each stage.
 */
package app.caltetor.erg.desktop.update

import app.caltetor.core.network.ApiException
import app.caltetor.core.network.apiError
import app.caltetor.proto.v1.erg.SignedDesktopRelease

import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

/**
 * Fetch the published release manifest.
 */
class ReleaseClient(
    private val client: HttpClient,
    private val baseUrl: String,
) : ReleaseSource {
    override suspend fun fetch(): SignedDesktopRelease {
        val response =
            try {
                // Trimming avoids a double slash: a baseUrl of "api/" gives
                // "api/apps/erg-desktop/release".
                val path = baseUrl.trimEnd('/') + PATH
                client.get(path) {
                    accept(ContentType("application", "x-protobuf"))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException.Network) {
                throw UpdateException(UpdateProblem.OFFLINE, cause = e)
            } catch (e: Exception) {
                throw UpdateException(UpdateProblem.UNAVAILABLE, cause = e)
            }

        if (!response.status.isSuccess()) {
            val code = response.apiError()?.code
            // With status 503 and no error code the detail reads "HTTP 503", because trim drops
            // the trailing space.
            throw UpdateException(
                UpdateProblem.UNAVAILABLE,
                detail = "HTTP ${response.status.value} ${code.orEmpty()}".trim(),
            )
        }

        val bytes =
            try {
                response.readRawBytes()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw UpdateException(UpdateProblem.MALFORMED, cause = e)
            }

        return try {
            // Only the signed wrapper is decoded here; ReleaseManifest.open verifies the signature
            // before decoding the inner release.
            SignedDesktopRelease.ADAPTER.decode(bytes)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw UpdateException(UpdateProblem.MALFORMED, cause = e)
        }
    }

    companion object {
        const val PATH = "/apps/erg-desktop/release"
    }
}
