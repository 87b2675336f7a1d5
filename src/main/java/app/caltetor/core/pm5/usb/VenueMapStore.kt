package app.caltetor.core.pm5.usb

import app.caltetor.core.pm5.VenueMap
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/** Venue maps kept in [dir], one `<venue>.venue` file each, one `lane address serial` line per erg. */
class VenueMapStore(private val dir: Path) {
    fun list(): List<VenueMap> {
        if (!Files.isDirectory(dir)) return emptyList()
        return Files.list(dir).use { files ->
            files.filter { it.name.endsWith(EXT) }.map { file ->
                val ergs = Files.readAllLines(file).mapNotNull { line ->
                    val (lane, address, serial) = line.split(' ').takeIf { it.size == 3 } ?: return@mapNotNull null
                    VenueMap.Erg(lane.toInt(), address.toInt(), serial)
                }
                VenueMap(URLDecoder.decode(file.name.removeSuffix(EXT), Charsets.UTF_8), ergs)
            }.toList()
        }.sortedBy { it.venue }
    }

    fun save(map: VenueMap) {
        Files.createDirectories(dir)
        val lines = map.ergs.joinToString("") { "${it.lane} ${it.address} ${it.serial}\n" }
        Files.writeString(dir.resolve(URLEncoder.encode(map.venue, Charsets.UTF_8) + EXT), lines)
    }

    private companion object {
        const val EXT = ".venue"
    }
}
