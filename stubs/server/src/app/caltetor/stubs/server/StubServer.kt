// STAND-IN for the caltetor server and its release server, for running and testing the desktop app
// on a machine without them. Not the real service: it keeps everything in memory, seeded from
// stubs/server/seed.json, and listens on 127.0.0.1 only.
package app.caltetor.stubs.server

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.nio.file.Path

/** Start options: `[port] [--min-version X.Y.Z] [--seed FILE]` plus those the parts read. */
class Options(args: Array<String>) {
    private val named = args.toList().windowed(2).filter { it[0].startsWith("--") }.associate { it[0] to it[1] }
    val port: Int = args.firstOrNull()?.toIntOrNull() ?: 8080
    val minVersion: String = named["--min-version"] ?: "1.0.0"
    val seed: Path = Path.of(named["--seed"] ?: "stubs/server/seed.json")
    operator fun get(name: String): String? = named[name]
}

fun main(args: Array<String>) {
    val options = Options(args)
    val data = StubData.load(options.seed)
    embeddedServer(CIO, port = options.port, host = "127.0.0.1") { stub(data, options) }.start(wait = true)
}

fun Application.stub(data: StubData, options: Options) {
    install(WebSockets)
    routing {
        authRoutes(data, options)
        raceSocketRoutes(data, options)
        raceRoutes(data, options)
        regattaRoutes(data, options)
        releaseRoutes(options)
    }
}
