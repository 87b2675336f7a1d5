package app.caltetor.erg.desktop

import java.util.Properties

/** Facts the build writes into `build-info.properties`. */
object BuildInfo {
    private val properties = Properties().also { props ->
        BuildInfo::class.java.getResourceAsStream("/build-info.properties")?.use(props::load)
    }

    /** The release signing keys this build trusts (base64), from the `release.keys` Maven property. */
    val RELEASE_KEYS: List<String> =
        properties.getProperty("release.keys").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
}
