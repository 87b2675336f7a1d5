package app.caltetor.erg.desktop.ui

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Local date and time parsing and display helpers for the desktop UI.
 */
object Dates {

    // Input date: d.M.uuuu (German dotted form)
    private val dotted = DateTimeFormatter.ofPattern("d.M.uuuu")

    // Output date: dd.MM.uuuu (German dotted form, zero-padded)
    private val dottedOut = DateTimeFormatter.ofPattern("dd.MM.uuuu")

    // Input time: H:mm ; output time: HH:mm
    private val time = DateTimeFormatter.ofPattern("H:mm")
    /**
     * HH pads the hour on output, so 9:05 shows as 09:05, while input H also accepts 9:05.
     */
    private val timeOut = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Accepts the dotted form and a raw ISO `yyyy-MM-dd`.
     * Trims first; empty or unparseable input gives null.
     */
    fun parseDate(text: String): LocalDate? {
        val t = text.trim()
        if (t.isEmpty()) return null
        return try {
            // A dot selects the dotted pattern and anything else is read as ISO. The default smart
            // resolver clamps day overflow, so 31.2.2024 becomes 29.02.2024 rather than null.
            if (t.contains('.')) LocalDate.parse(t, dotted) else LocalDate.parse(t)
        } catch (e: DateTimeParseException) {
            null
        }
    }

    /**
     * Parses a 24h time, accepting a dot as separator (`9.00` → `9:00`).
     * Empty or unparseable input gives null.
     */
    fun parseTime(text: String): LocalTime? {
        // Swapping dots lets 9.00 parse like 9:00. Minutes still need two digits, so 9:5 gives
        // null.
        val t = text.trim().replace('.', ':')
        if (t.isEmpty()) return null
        return try {
            LocalTime.parse(t, time)
        } catch (e: DateTimeParseException) {
            null
        }
    }

    /**
     * German locale formats the date as dd.MM.uuuu; any other locale
     * gets the ISO form.
     */
    fun formatDate(date: LocalDate, locale: Locale = Locale.getDefault()): String =
        if (locale.language == "de") date.format(dottedOut) else date.toString()

    /** 24h HH:mm. */
    fun formatTime(t: LocalTime): String = t.format(timeOut)

    /**
     * Formats an ISO `yyyy-MM-dd` date for the locale. Falls back to the
     * raw input when it cannot be parsed; blank gives "".
     */
    fun showIsoDate(iso: String, locale: Locale = Locale.getDefault()): String {
        if (iso.isBlank()) return ""
        // runCatching catches every exception, not just parse errors, so any failure shows the
        // input as typed.
        return runCatching {
            formatDate(LocalDate.parse(iso), locale)
        }.getOrDefault(iso)
    }

    /**
     * An ISO instant in the given zone. Returns null for a blank or
     * unparseable instant.
     */
    fun localOf(iso: String, zone: ZoneId = ZoneId.systemDefault()): ZonedDateTime? {
        if (iso.isBlank()) return null
        return runCatching {
            Instant.parse(iso).atZone(zone)
        }.getOrNull()
    }

    /**
     * Builds an ISO instant from a local date and time, read as wall-clock
     * time in the given zone.
     */
    fun isoInstant(date: LocalDate, t: LocalTime, zone: ZoneId = ZoneId.systemDefault()): String =
        ZonedDateTime.of(date, t, zone).toInstant().toString()

    /**
     * An ISO instant in the given zone, shown as `<locale date> <HH:mm>`.
     * Empty string when the instant is blank or unparseable.
     */
    fun showInstant(
        iso: String,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        val local = localOf(iso, zone) ?: return ""
        return "${formatDate(local.toLocalDate(), locale)} ${formatTime(local.toLocalTime())}"
    }

    /** `HH:mm` of an instant in the given zone (blank or unparseable → ""). */
    fun showTime(iso: String, zone: ZoneId = ZoneId.systemDefault()): String =
        localOf(iso, zone)?.toLocalTime()?.let { formatTime(it) } ?: ""

}
