// STAND-IN for the caltetor server's races, entries, guest import, display links and result
// sheets, for running and testing the desktop app without it. Everything stays in memory.
package app.caltetor.stubs.server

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
import app.caltetor.proto.v1.erg.RegattaRace
import app.caltetor.proto.v1.erg.ResultRow
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Steps before the start: everything may change and the race may be deleted. */
val OPEN_STEPS = setOf("entries_open", "entries_closed")

/** How much of a race at [step] may change: all before the start, name and start while it runs, nothing after. */
fun editableAt(step: String) = when (step) {
    in OPEN_STEPS -> "all"
    "finished", "stopped" -> "none"
    else -> "name_and_start"
}

/** A result row as seed.json writes it. */
fun resultRowOf(o: JsonObject) = ResultRow(
    lane = o["lane"]?.jsonPrimitive?.int ?: 0,
    place = o["place"]?.jsonPrimitive?.int ?: 0,
    status = o["status"]?.jsonPrimitive?.content.orEmpty(),
    time_ms = o["time_ms"]?.jsonPrimitive?.long ?: 0,
    distance_m = o["distance_m"]?.jsonPrimitive?.double ?: 0.0,
    pace_cs = o["pace_cs"]?.jsonPrimitive?.int ?: 0,
)

private val RACE_TYPES = setOf(
    "individual", "team", "pace_boat", "relay", "elimination", "team_elimination", "biathlon", "mixed_ergs",
    "multi_activity", "erg_battle", "tug_of_war",
)
private val DERIVED_LENGTH = setOf(
    "relay",
    "biathlon",
    "elimination",
    "team_elimination",
    "mixed_ergs",
    "multi_activity",
)
private val LEG_TYPES = setOf("relay", "biathlon", "mixed_ergs", "multi_activity")
private val TEAM_TYPES = setOf("team", "team_elimination", "erg_battle", "tug_of_war")

/** A display link and what it shows (`race:<id>` or `regatta:<id>`). */
private class StoredLink(val owner: String, val target: String, val link: DisplayLink)

/**
 * Races of a regatta (create, update, delete), their entries and athletes, the guest import,
 * display links of races and regattas, and the result sheet as protobuf, CSV and PDF.
 */
fun Route.raceRoutes(data: StubData, options: Options) {
    val links = ConcurrentHashMap<String, StoredLink>()
    route("/api/v1/erg") {
        post("/regattas/{id}/races") {
            call.guarded(data, options) { account ->
                val regatta = data.regattas[call.id]?.takeIf { it.owner == account.id } ?: notFound()
                val race = validated(call.receiveProto(RaceInput.ADAPTER))
                val stored = StoredRace(data.newId("r"), account.id, regatta.id, race)
                data.races[stored.id] = stored
                call.respondProto(data.view(stored), HttpStatusCode.Created)
            }
        }
        put("/races/{id}") {
            call.guarded(data, options) { account ->
                val stored = data.ownRace(account, call.id)
                val input = validated(call.receiveProto(RaceInput.ADAPTER))
                stored.race = when (editableAt(stored.step)) {
                    "all" -> input
                    // Only the name and the start may differ from the stored race.
                    "name_and_start" -> if (input.core() == stored.race.core()) {
                        stored.race.copy(name = input.name, scheduled_at = input.scheduled_at)
                    } else raceStarted()
                    else -> raceStarted()
                }
                call.respondProto(data.view(stored))
            }
        }
        delete("/races/{id}") {
            call.guarded(data, options) { account ->
                val stored = data.ownRace(account, call.id)
                if (stored.step !in OPEN_STEPS) raceStarted()
                data.races.remove(stored.id)
                data.entries.values.removeIf { it.raceId == stored.id }
                links.values.removeIf { it.target == "race:${stored.id}" }
                data.results.remove(stored.id)
                call.respondProto(RaceResults())
            }
        }

        get("/races/{id}/entries") {
            call.guarded(data, options) { account ->
                val race = data.ownRace(account, call.id)
                call.respondProto(EntryList(data.entriesOf(race.id).map { it.entry }))
            }
        }
        get("/races/{id}/athletes") {
            call.guarded(data, options) { account ->
                val race = data.ownRace(account, call.id)
                val entered = data.entriesOf(race.id).map { it.userId }.toSet()
                call.respondProto(AthleteList(data.athletes.filter { it.user_id !in entered }))
            }
        }
        post("/races/{id}/entries") {
            call.guarded(data, options) { account ->
                val race = data.ownRace(account, call.id)
                val input = call.receiveProto(EntryInput.ADAPTER)
                val athlete = data.athletes.firstOrNull { it.user_id == input.user_id }
                invalidUnless(
                    "user_id" to when {
                        input.user_id.isEmpty() -> null
                        athlete == null -> "unknown athlete"
                        data.entriesOf(race.id).any { it.userId == input.user_id } -> "is already entered"
                        else -> null
                    },
                    "guest_name" to if (
                        input.user_id.isEmpty() && input.guest_name.isBlank()
                    ) "can't be blank" else null,
                    "team" to if (input.team < 0) "must not be negative" else null,
                )
                val entry = Entry(
                    name = athlete?.name ?: input.guest_name.trim(),
                    affiliation = input.affiliation.ifBlank { data.affiliations[input.user_id].orEmpty() },
                    class_label = input.class_label,
                    logbook_id = input.logbook_id,
                    team = input.team,
                    status = "entered",
                )
                call.respondProto(data.addEntry(race.id, input.user_id, entry).entry, HttpStatusCode.Created)
            }
        }
        put("/entries/{id}") {
            call.guarded(data, options) { account ->
                val stored = data.entries[call.id]?.also { data.ownRace(account, it.raceId) } ?: notFound()
                val input = call.receiveProto(EntryInput.ADAPTER)
                invalidUnless("team" to if (input.team < 0) "must not be negative" else null)
                // An empty name keeps the entrant; a guest may be renamed.
                val name = input.guest_name.trim()
                    .takeIf { it.isNotEmpty() && stored.userId.isEmpty() }
                    ?: stored.entry.name
                stored.entry = stored.entry.copy(
                    name = name, affiliation = input.affiliation, class_label = input.class_label,
                    logbook_id = input.logbook_id, team = input.team,
                )
                call.respondProto(stored.entry)
            }
        }
        delete("/entries/{id}") {
            call.guarded(data, options) { account ->
                val stored = data.entries[call.id]?.also { data.ownRace(account, it.raceId) } ?: notFound()
                data.entries.remove(stored.entry.id)
                call.respondProto(EntryList())
            }
        }
        post("/races/{id}/entries/import") {
            call.guarded(data, options) { account ->
                val race = data.ownRace(account, call.id)
                val lines = call.receiveProto(GuestImport.ADAPTER).text.lines()
                // Each line: name, then optionally affiliation and class, split by tabs or commas.
                val guests = lines.mapIndexedNotNull { i, line ->
                    if (line.isBlank()) return@mapIndexedNotNull null
                    val cells = line.split('\t', ',').map { it.trim() }
                    if (cells.size > 3 || cells[0].isEmpty()) {
                        call.respondProto(GuestImportResult(error_line = i + 1))
                        return@guarded
                    }
                    Entry(
                        name = cells[0],
                        affiliation = cells.getOrElse(1) { "" },
                        class_label = cells.getOrElse(2) { "" },
                        status = "entered",
                    )
                }
                guests.forEach { data.addEntry(race.id, "", it) }
                call.respondProto(GuestImportResult(imported = guests.size))
            }
        }

        // Display links: a URL with an expiry, listed by what they show.
        suspend fun ApplicationCall.listLinks(target: String) =
            respondProto(DisplayLinkList(links.values.filter { it.target == target }.map { it.link }))
        suspend fun ApplicationCall.createLink(owner: String, target: String) {
            val id = data.newId("l")
            val link = DisplayLink(
                id = id,
                url = "http://127.0.0.1:${options.port}/display/${data.newId("")}${data.newId("")}",
                expires_at = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString(),
            )
            links[id] = StoredLink(owner, target, link)
            respondProto(link, HttpStatusCode.Created)
        }
        get("/races/{id}/display-links") {
            call.guarded(data, options) { account -> call.listLinks("race:${data.ownRace(account, call.id).id}") }
        }
        post("/races/{id}/display-links") {
            call.guarded(data, options) { account ->
                call.createLink(account.id, "race:${data.ownRace(account, call.id).id}")
            }
        }
        get("/regattas/{id}/display-links") {
            call.guarded(data, options) { account -> call.listLinks("regatta:${data.ownRegatta(account, call.id)}") }
        }
        post("/regattas/{id}/display-links") {
            call.guarded(data, options) { account ->
                call.createLink(account.id, "regatta:${data.ownRegatta(account, call.id)}")
            }
        }
        delete("/display-links/{id}") {
            call.guarded(data, options) { account ->
                links[call.id]?.takeIf { it.owner == account.id } ?: notFound()
                links.remove(call.id)
                call.respondProto(DisplayLinkList())
            }
        }

        get("/races/{id}/results") {
            call.guarded(data, options) { account ->
                call.respondProto(RaceResults(data.results[data.ownRace(account, call.id).id].orEmpty()))
            }
        }
        get("/races/{id}/results.csv") {
            call.guarded(data, options) { account ->
                val race = data.ownRace(account, call.id)
                val csv = (listOf(SHEET_COLUMNS) + data.sheetOf(race)).joinToString("") { row ->
                    row.joinToString(",") {
                        if (it.contains(',') || it.contains('"')) "\"${it.replace("\"", "\"\"")}\""
                        else it
                    } + "\r\n"
                }
                call.download("results.csv", csv.toByteArray(), ContentType.Text.CSV)
            }
        }
        get("/races/{id}/results.pdf") {
            call.guarded(data, options) { account ->
                val race = data.ownRace(account, call.id)
                val lines = (listOf(SHEET_COLUMNS) + data.sheetOf(race)).map { row ->
                    row.zip(listOf(6, 5, 24, 10, 10, 9, 8)) { cell, width ->
                        cell.take(width - 1).padEnd(width)
                    }.joinToString("")
                }
                call.download("results.pdf", pdfOf(race.race.name, lines), ContentType.Application.Pdf)
            }
        }
    }
}

private val ApplicationCall.id: String get() = parameters["id"].orEmpty()

private fun StubData.ownRace(account: Account, id: String) = races[id]?.takeIf { it.owner == account.id } ?: notFound()

private fun StubData.ownRegatta(account: Account, id: String) =
    regattas[id]?.takeIf { it.owner == account.id }?.id ?: notFound()

private fun raceStarted(): Nothing = throw Refused(HttpStatusCode.Conflict, "race_started", "the race has started")

/** Refuses with `validation_failed` naming every field whose message is not null. */
private fun invalidUnless(vararg checks: Pair<String, String?>) {
    val errors = checks.mapNotNull { (field, message) -> message?.let { field to it } }.toMap()
    if (errors.isNotEmpty()) throw Refused(
        HttpStatusCode.UnprocessableEntity,
        "validation_failed",
        "validation failed",
        errors,
    )
}

/** The race the input describes, once its type is known and its fields pass. */
private fun validated(input: RaceInput): RegattaRace {
    if (input.race_type !in RACE_TYPES) throw Refused(
        HttpStatusCode.UnprocessableEntity,
        "invalid_race_type",
        "unknown race type",
    )
    invalidUnless(
        "name" to if (input.name.isBlank()) "can't be blank" else null,
        "duration_value" to if (
            input.race_type !in DERIVED_LENGTH && input.duration_value <= 0
        ) "must be greater than 0" else null,
        "legs" to if (input.race_type in LEG_TYPES && input.legs.isEmpty()) "needs at least one leg" else null,
        "team_size" to if (input.race_type in TEAM_TYPES && input.team_size < 1) "must be at least 1" else null,
    )
    return RegattaRace(
        name = input.name.trim(), race_type = input.race_type, duration_type = input.duration_type,
        duration_value = input.duration_value, split_value = input.split_value, scheduled_at = input.scheduled_at,
        legs = input.legs, team_size = input.team_size, team_scoring = input.team_scoring,
        elimination_rounds = input.elimination_rounds, elimination_seconds = input.elimination_seconds,
        eliminations_per_round = input.eliminations_per_round, pace_boat = input.pace_boat,
        battle_delta_m = input.battle_delta_m, time_cap_seconds = input.time_cap_seconds,
        counts_as_test = input.counts_as_test, handicap = input.handicap,
    )
}

/** What a restricted edit may not change: everything but the name and the start. */
private fun RegattaRace.core() = copy(
    name = "",
    scheduled_at = "",
    id = "",
    editable = "",
    deletable = false,
    entries = 0,
    step = "",
)

private val SHEET_COLUMNS = listOf("place", "lane", "name", "status", "time", "distance_m", "pace")

/** The result rows by place (unplaced last), each with the name of the entry in its lane. */
private fun StubData.sheetOf(race: StoredRace): List<List<String>> {
    val names = entriesOf(race.id).associate { it.entry.lane to it.entry.name }
    return results[race.id].orEmpty().sortedBy { if (it.place > 0) it.place else Int.MAX_VALUE }.map {
        listOf(
            if (it.place > 0) "${it.place}" else "", "${it.lane}", names[it.lane].orEmpty(), it.status,
            tenths(it.time_ms / 100), "%.0f".format(it.distance_m), tenths(it.pace_cs / 10L),
        )
    }
}

/** Tenths of a second as m:ss.t. */
private fun tenths(t: Long) = "%d:%02d.%d".format(t / 600, t % 600 / 10, t % 10)

private suspend fun ApplicationCall.download(name: String, bytes: ByteArray, type: ContentType) {
    response.header(
        HttpHeaders.ContentDisposition,
        ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, name).toString(),
    )
    respondBytes(bytes, type)
}

/** A one-page PDF: [title], then [lines] in a fixed-width font. */
private fun pdfOf(title: String, lines: List<String>): ByteArray {
    fun esc(s: String) = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    val text = buildString {
        append("BT /F1 16 Tf 50 790 Td (${esc(title)}) Tj ET\n")
        lines.forEachIndexed { i, line -> append("BT /F1 10 Tf 50 ${760 - i * 14} Td (${esc(line)}) Tj ET\n") }
    }
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] " +
            "/Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>",
        "<< /Length ${text.length} >>\nstream\n${text}endstream",
    )
    // One byte per character (ISO-8859-1), so string offsets are byte offsets.
    val pdf = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = pdf.length
    pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
    pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return pdf.toString().toByteArray(Charsets.ISO_8859_1)
}
