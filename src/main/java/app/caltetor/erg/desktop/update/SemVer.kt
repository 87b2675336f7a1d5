/*
 * Decides whether a release version outranks the running one by semantic-version precedence: text
 * is parsed into three numeric core parts plus dot-separated pre-release identifiers, and build
 * metadata after '+' is dropped before parsing.
 */
package app.caltetor.erg.desktop.update

/** Semantic-version precedence (`MAJOR.MINOR.PATCH[-pre][+build]`). */
object SemVer {
    /** True when [candidate] ranks above [current]; a version that does not parse is never newer. */
    fun isNewer(candidate: String, current: String): Boolean {
        // A candidate that does not parse is never offered.
        val a = parse(candidate) ?: return false
        // If only the current version fails to parse, any parsable candidate counts as newer.
        val b = parse(current) ?: return true
        return compare(a, b) > 0
    }

    private class Version(val core: List<Long>, val pre: List<String>)

    private fun parse(text: String): Version? {
        val plain = text.trim().substringBefore('+')
        /**
         * The `return null` inside the lambda returns from parse itself, so "1.x.0" yields null;
         * "1.2" parses its parts but fails the size check below.
         */
        val core = plain.substringBefore('-').split('.').map { it.toLongOrNull() ?: return null }
        if (core.size != 3) return null
        /**
         * Everything after the first '-' is the pre-release, so "1.0.0-rc-1" gives the single
         * identifier "rc-1".
         */
        val pre = if ('-' in plain) plain.substringAfter('-').split('.') else emptyList()
        return Version(core, pre)
    }

    private fun compare(a: Version, b: Version): Int {
        for (i in 0..2) a.core[i].compareTo(b.core[i]).let { if (it != 0) return it }
        // A pre-release ranks below its release.
        if (a.pre.isEmpty() || b.pre.isEmpty()) return b.pre.size.compareTo(a.pre.size)
        for ((x, y) in a.pre.zip(b.pre)) {
            val nx = x.toLongOrNull()
            val ny = y.toLongOrNull()
            val c = when {
                nx != null && ny != null -> nx.compareTo(ny)
                // Numeric identifiers rank below alphanumeric ones.
                nx != null -> -1
                ny != null -> 1
                else -> x.compareTo(y)
            }
            if (c != 0) return c
        }
        // With an equal shared prefix the longer list ranks higher, so "alpha" < "alpha.1".
        return a.pre.size.compareTo(b.pre.size)
    }
}
