/*
 * Wraps a Ktor HttpClient as typed suspend calls for the regatta backend. Each public method
 * builds its path with v1 and seg, then passes a request lambda to get, call, delete or download,
 * and all of these go through send. send runs the lambda, updates the optional connectivity
 * tracker and turns failures into RegattaApiException. Protobuf replies are decoded from raw bytes
 * with the Wire adapter passed in, while CSV and PDF results come back as raw bytes with a file
 * name.
 */
package app.caltetor.erg.desktop.api

import app.caltetor.core.network.ApiException
import app.caltetor.core.network.acceptProtobuf
import app.caltetor.core.network.protobufBody
import app.caltetor.core.network.throwOnFailure
import app.caltetor.proto.v1.erg.AthleteList
import app.caltetor.proto.v1.erg.DisplayLink
import app.caltetor.proto.v1.erg.DisplayLinkList
import app.caltetor.proto.v1.erg.Entry
import app.caltetor.proto.v1.erg.EntryInput
import app.caltetor.proto.v1.erg.EntryList
import app.caltetor.proto.v1.erg.GuestImport
import app.caltetor.proto.v1.erg.GuestImportResult
import app.caltetor.proto.v1.erg.RaceInput
import app.caltetor.proto.v1.erg.RaceResults
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaInput
import app.caltetor.proto.v1.erg.RegattaList
import app.caltetor.proto.v1.erg.RegattaRace

import com.squareup.wire.ProtoAdapter

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLPathPart

import java.util.concurrent.CancellationException

/**
 * Regatta endpoints under `/api/v1`: CRUD for regattas, races and entries,
 * a guest import from pasted text, display links, and results (protobuf,
 * plus CSV and PDF downloads returned as a [Download]).
 *
 * Every request goes through [send], which reports reachability to
 * [connectivity] (if supplied) and maps API failures to [RegattaApiException].
 */
class RegattaApi(
    private val client: HttpClient,
    private val connectivity: Connectivity? = null,
) {
    // ---- regattas ----

    suspend fun regattas(): RegattaList = get("/erg/regattas", RegattaList.ADAPTER)

    /**
     * Creation posts to the collection path, while update and delete below address one regatta by
     * its id; call decodes the reply body as a Regatta.
     */
    suspend fun createRegatta(input: RegattaInput): Regatta = call(Regatta.ADAPTER) {
        client.post(v1("/erg/regattas")) { protobufBody(input) }
    }

    suspend fun regatta(id: String): Regatta = get("/erg/regattas/${seg(id)}", Regatta.ADAPTER)

    suspend fun updateRegatta(id: String, input: RegattaInput): Regatta = call(Regatta.ADAPTER) {
        client.put(v1("/erg/regattas/${seg(id)}")) { protobufBody(input) }
    }

    /**
     * Returns Unit: the reply body is never read, and only its status is checked inside send.
     */
    suspend fun deleteRegatta(id: String) {
        delete("/erg/regattas/${seg(id)}")
    }

    // ---- races ----

    suspend fun createRace(regattaId: String, input: RaceInput): RegattaRace = call(RegattaRace.ADAPTER) {
        client.post(v1("/erg/regattas/${seg(regattaId)}/races")) { protobufBody(input) }
    }

    /**
     * Races and entries are updated and deleted by their own id under top-level paths, not nested
     * under their parent regatta or race as they are when created.
     */
    suspend fun updateRace(id: String, input: RaceInput): RegattaRace = call(RegattaRace.ADAPTER) {
        client.put(v1("/erg/races/${seg(id)}")) { protobufBody(input) }
    }

    suspend fun deleteRace(id: String) {
        delete("/erg/races/${seg(id)}")
    }

    // ---- entries ----

    suspend fun entries(raceId: String): EntryList = get("/erg/races/${seg(raceId)}/entries", EntryList.ADAPTER)

    suspend fun createEntry(raceId: String, input: EntryInput): Entry = call(Entry.ADAPTER) {
        client.post(v1("/erg/races/${seg(raceId)}/entries")) { protobufBody(input) }
    }

    suspend fun updateEntry(id: String, input: EntryInput): Entry = call(Entry.ADAPTER) {
        client.put(v1("/erg/entries/${seg(id)}")) { protobufBody(input) }
    }

    suspend fun deleteEntry(id: String) {
        delete("/erg/entries/${seg(id)}")
    }

    /** Bulk-create guest entries from the whole pasted text. */
    suspend fun importGuests(raceId: String, text: String): GuestImportResult = call(GuestImportResult.ADAPTER) {
        // The pasted text is sent unsplit, as the single field of one GuestImport message.
        client.post(v1("/erg/races/${seg(raceId)}/entries/import")) { protobufBody(GuestImport(text)) }
    }

    suspend fun athletes(raceId: String): AthleteList = get("/erg/races/${seg(raceId)}/athletes", AthleteList.ADAPTER)

    // ---- display links ----

    suspend fun raceDisplayLinks(raceId: String): DisplayLinkList =
        get("/erg/races/${seg(raceId)}/display-links", DisplayLinkList.ADAPTER)

    suspend fun createRaceDisplayLink(raceId: String): DisplayLink = call(DisplayLink.ADAPTER) {
        // The POST sends no protobuf body; it only asks for a protobuf reply, which call decodes
        // as a DisplayLink.
        client.post(v1("/erg/races/${seg(raceId)}/display-links")) { acceptProtobuf() }
    }

    suspend fun regattaDisplayLinks(regattaId: String): DisplayLinkList =
        get("/erg/regattas/${seg(regattaId)}/display-links", DisplayLinkList.ADAPTER)

    suspend fun createRegattaDisplayLink(regattaId: String): DisplayLink = call(DisplayLink.ADAPTER) {
        client.post(v1("/erg/regattas/${seg(regattaId)}/display-links")) { acceptProtobuf() }
    }

    suspend fun deleteDisplayLink(id: String) {
        delete("/erg/display-links/${seg(id)}")
    }

    // ---- results ----

    suspend fun results(raceId: String): RaceResults =
        get("/erg/races/${seg(raceId)}/results", RaceResults.ADAPTER)

    /** The result sheet as CSV — a file download, not a protobuf body. */
    suspend fun resultsCsv(raceId: String): Download =
        download("/erg/races/${seg(raceId)}/results.csv", "results.csv")

    /** The result sheet as PDF — a file download, not a protobuf body. */
    suspend fun resultsPdf(raceId: String): Download =
        download("/erg/races/${seg(raceId)}/results.pdf", "results.pdf")

    // ---- internals ----

    private suspend fun <T> get(path: String, adapter: ProtoAdapter<T>): T = call(adapter) {
        // Shared by every read endpoint: a GET with a protobuf Accept header whose body is decoded
        // by the given adapter.
        client.get(v1(path)) { acceptProtobuf() }
    }

    private suspend fun delete(path: String) {
        // The delete reply still passes through send, so it updates connectivity and raises on an
        // error status, but its body is discarded.
        send { client.delete(v1(path)) { acceptProtobuf() } }
    }

    /**
     * send throws before readRawBytes on any failure, so decode only sees bodies of responses that
     * passed throwOnFailure.
     */
    private suspend fun <T> call(
        adapter: ProtoAdapter<T>,
        request: suspend () -> HttpResponse,
    ): T = adapter.decode(send(request).readRawBytes())

    private suspend fun download(path: String, fallbackName: String): Download {
        // No acceptProtobuf here, because the body is a file rather than a protobuf message.
        val response = send { client.get(v1(path)) }
        // Example: a header of attachment; filename="race 3.csv" yields "race 3.csv". A missing
        // header, a parse error caught by runCatching, or a blank name falls back to fallbackName.
        val disposition = response.headers[HttpHeaders.ContentDisposition]
        // Use the server's file name when it sends a usable one.
        val fileName = disposition
            ?.let { runCatching { ContentDisposition.parse(it).parameter(ContentDisposition.Parameters.FileName) }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
            ?: fallbackName
        // The whole file is read into memory as one byte array.
        return Download(fileName, response.readRawBytes())
    }

    private suspend fun send(request: suspend () -> HttpResponse): HttpResponse {
        val response = try {
            request()
        } catch (cancellation: CancellationException) {
            // Never swallow coroutine cancellation — it must propagate for structured concurrency.
            throw cancellation
        } catch (e: ApiException) {
            // Only a Network failure marks the backend unreachable. Any other ApiException means a
            // reply arrived, so it counts as reached.
            if (e is ApiException.Network) {
                connectivity?.unreachable()
            } else {
                connectivity?.reached()
            }
            // The original ApiException is replaced by its mapped form before leaving this class,
            // so callers only handle RegattaApiException.
            throw RegattaApiException.map(e)
        }

        // Any HTTP response at all — success or an API-level error alike —
        // proves the network/backend is up; only a transport-level failure
        // (above) counts as unreachable.
        connectivity?.reached()

        // This check runs after reached(), so an error status such as 404 still records contact
        // before it is raised.
        try {
            response.throwOnFailure()
        } catch (e: ApiException) {
            throw RegattaApiException.map(e)
        }
        return response
    }

    /**
     * Paths passed in must start with a slash, e.g. "/erg/regattas" becomes
     * "/api/v1/erg/regattas".
     */
    private fun v1(path: String): String = "/api/v1$path"

    /**
     * Escapes the value as one path segment, slashes included, so an id such as "a/b" becomes
     * "a%2Fb" and cannot change which route is hit.
     */
    private fun seg(segment: String): String = segment.encodeURLPathPart()
}
