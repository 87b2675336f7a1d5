// STAND-IN for the caltetor server's storage (see StubServer.kt): accounts, regattas, races,
// entries, athletes and display links in memory, seeded from stubs/server/seed.json.
package app.caltetor.stubs.server

import app.caltetor.proto.v1.erg.AthleteOption
import app.caltetor.proto.v1.erg.Entry
import app.caltetor.proto.v1.erg.RegattaRace
import app.caltetor.proto.v1.erg.ResultRow
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Account(val id: String, val email: String, val password: String, val name: String, val clubs: List<String>)

class StoredRegatta(
    val id: String,
    val owner: String,
    var name: String,
    var startDate: String,
    var location: String,
    var club: String,
    var public: Boolean,
)

/** A race: its proto as the app sees it, the regatta it belongs to (null: no regatta) and its step. */
class StoredRace(
    val id: String,
    val owner: String,
    val regattaId: String?,
    var race: RegattaRace,
    var step: String = "entries_open",
)

class StoredEntry(val raceId: String, val userId: String, var entry: Entry)

/** Everything the stand-in keeps, in memory. */
class StubData(
    val accounts: List<Account>,
    val athletes: List<AthleteOption>,
    val affiliations: Map<String, String>,
) {
    val regattas = ConcurrentHashMap<String, StoredRegatta>()
    val races = ConcurrentHashMap<String, StoredRace>()
    val entries = ConcurrentHashMap<String, StoredEntry>()
    val results = ConcurrentHashMap<String, List<ResultRow>>()

    /** access token → account id; refresh token → account id; one-time sign-in code → (account, challenge). */
    val accessTokens = ConcurrentHashMap<String, String>()
    val refreshTokens = ConcurrentHashMap<String, String>()
    val appCodes = ConcurrentHashMap<String, Pair<String, String>>()

    fun accountFor(accessToken: String): Account? =
        accessTokens[accessToken]?.let { id -> accounts.firstOrNull { it.id == id } }

    fun newId(prefix: String) = prefix + UUID.randomUUID().toString().substring(0, 8)

    fun racesOf(regattaId: String) = races.values.filter { it.regattaId == regattaId }.sortedBy { it.race.scheduled_at }

    fun entriesOf(raceId: String) = entries.values.filter { it.raceId == raceId }.sortedBy { it.entry.lane }

    /** The race as the app sees it, with its entry count, step and what its step lets change. */
    fun view(race: StoredRace): RegattaRace = race.race.copy(
        id = race.id, entries = entriesOf(race.id).size, step = race.step,
        editable = editableAt(race.step), deletable = race.step in OPEN_STEPS,
    )

    fun addEntry(raceId: String, userId: String, entry: Entry): StoredEntry {
        val lane = (entriesOf(raceId).maxOfOrNull { it.entry.lane } ?: 0) + 1
        val stored = StoredEntry(raceId, userId, entry.copy(id = entry.id.ifEmpty { newId("e") }, lane = lane))
        entries[stored.entry.id] = stored
        return stored
    }

    companion object {
        fun load(file: Path): StubData {
            val root = Json.parseToJsonElement(Files.readString(file)).jsonObject
            val accounts = root.list("accounts").map {
                Account(
                    it.str("id"),
                    it.str("email"),
                    it.str("password"),
                    it.str("name"),
                    it["clubs"]?.jsonArray?.map { c -> c.jsonPrimitive.content }.orEmpty(),
                )
            }
            val athletes = root.list("athletes")
            val data = StubData(
                accounts,
                athletes.map { AthleteOption(it.str("user_id"), it.str("name")) },
                athletes.associate { it.str("user_id") to it.str("affiliation") },
            )
            for (g in root.list("regattas")) {
                val regatta = StoredRegatta(
                    g.str("id"),
                    g.str("owner"),
                    g.str("name"),
                    g.str("start_date"),
                    g.str("location"),
                    g.str("club"),
                    g["public"]?.jsonPrimitive?.boolean ?: false,
                )
                data.regattas[regatta.id] = regatta
                g.list("races").forEach { data.seedRace(it, regatta.owner, regatta.id) }
            }
            root.list("other_races").forEach { data.seedRace(it, it.str("owner"), null) }
            return data
        }

        private fun StubData.seedRace(r: JsonObject, owner: String, regattaId: String?) {
            val race = RegattaRace(
                name = r.str("name"),
                race_type = r.str("race_type"),
                duration_type = r.str("duration_type"),
                duration_value = r["duration_value"]?.jsonPrimitive?.int ?: 0,
                split_value = r["split_value"]?.jsonPrimitive?.int ?: 0,
                scheduled_at = r.str("scheduled_at"),
                deletable = true,
            )
            races[r.str("id")] = StoredRace(r.str("id"), owner, regattaId, race)
            for (e in r.list("entries")) {
                val userId = e.str("user_id")
                val name = athletes.firstOrNull { it.user_id == userId }?.name ?: e.str("guest_name")
                addEntry(
                    r.str("id"),
                    userId,
                    Entry(
                        name = name,
                        affiliation = affiliations[userId] ?: e.str("affiliation"),
                        status = e.str("status").ifEmpty { "entered" },
                    ),
                )
            }
            r.list("results").takeIf { it.isNotEmpty() }?.let { results[r.str("id")] = it.map(::resultRowOf) }
        }

        private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()
        private fun JsonObject.list(key: String) = this[key]?.jsonArray?.map { it.jsonObject } ?: emptyList()
    }
}
