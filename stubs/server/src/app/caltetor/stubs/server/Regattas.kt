// STAND-IN for the caltetor server's regatta endpoints (see StubServer.kt): in memory, seeded.
package app.caltetor.stubs.server

import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaInput
import app.caltetor.proto.v1.erg.RegattaList
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.time.LocalDate

/** Steps before a race starts; a regatta with a race past them can no longer be deleted. */
private val NOT_STARTED = setOf("entries_open", "entries_closed")

/**
 * The signed-in account's regattas with their races: list (with the account's clubs), get, create,
 * update (an empty club keeps the club), delete (refused with `race_started` once a race has started).
 */
fun Route.regattaRoutes(data: StubData, options: Options) {
    route("/api/v1/erg/regattas") {
        get {
            call.guarded(data, options) { account ->
                val own = data.regattas.values.filter { it.owner == account.id }.sortedBy { it.startDate }
                call.respondProto(RegattaList(own.map { data.regattaView(it) }, account.clubs))
            }
        }
        post {
            call.guarded(data, options) { account ->
                val input = call.receiveProto(RegattaInput.ADAPTER)
                validate(input, account, creating = true)
                val regatta = StoredRegatta(
                    data.newId("g"),
                    account.id,
                    input.name.trim(),
                    input.start_date,
                    input.location.trim(),
                    input.club,
                    input.public_,
                )
                data.regattas[regatta.id] = regatta
                call.respondProto(data.regattaView(regatta), HttpStatusCode.Created)
            }
        }
        get("/{id}") {
            call.guarded(data, options) { account ->
                call.respondProto(data.regattaView(data.ownRegatta(call, account)))
            }
        }
        put("/{id}") {
            call.guarded(data, options) { account ->
                val regatta = data.ownRegatta(call, account)
                val input = call.receiveProto(RegattaInput.ADAPTER)
                validate(input, account, creating = false)
                regatta.name = input.name.trim()
                regatta.startDate = input.start_date
                regatta.location = input.location.trim()
                if (input.club.isNotBlank()) regatta.club = input.club
                regatta.public = input.public_
                call.respondProto(data.regattaView(regatta))
            }
        }
        delete("/{id}") {
            call.guarded(data, options) { account ->
                val regatta = data.ownRegatta(call, account)
                val races = data.racesOf(regatta.id)
                if (races.any { it.step !in NOT_STARTED }) {
                    throw Refused(HttpStatusCode.Conflict, "race_started", "a race of this regatta has started")
                }
                races.forEach { race ->
                    data.races.remove(race.id)
                    data.entries.values.removeIf { it.raceId == race.id }
                }
                data.regattas.remove(regatta.id)
                call.respond(HttpStatusCode.NoContent)
            }
        }
    }
}

fun StubData.regattaView(regatta: StoredRegatta) = Regatta(
    regatta.id, regatta.name, regatta.startDate, regatta.location, regatta.public, racesOf(regatta.id).map(::view),
)

private fun StubData.ownRegatta(call: ApplicationCall, account: Account): StoredRegatta =
    regattas[call.parameters["id"]]?.takeIf { it.owner == account.id } ?: notFound()

private fun validate(input: RegattaInput, account: Account, creating: Boolean) {
    val fields = buildMap {
        if (input.name.isBlank()) put("name", "can't be blank")
        if (runCatching { LocalDate.parse(input.start_date) }.isFailure) put("start_date", "is not a date")
        if (
            (creating || input.club.isNotBlank()) && input.club !in account.clubs
        ) put("club", "is not one of your clubs")
    }
    if (fields.isNotEmpty()) throw Refused(
        HttpStatusCode.UnprocessableEntity,
        "validation_failed",
        "invalid regatta",
        fields,
    )
}
