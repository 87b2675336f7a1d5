/*
 * Checks how the server URL is chosen and normalised and which schemes and hosts it accepts.
 */
package app.caltetor.erg.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ServerUrlTest {
    @Test
    fun `env wins over the property, which wins over the default`() {
        // The first argument wins, with its trailing slash removed.
        assertEquals("https://a.example", resolveServerUrl("https://a.example/", "https://b.example"))
        // A blank first value is skipped; every trailing slash on the second is stripped.
        assertEquals("https://b.example", resolveServerUrl(" ", "https://b.example//"))
        assertEquals(DEFAULT_SERVER_URL, resolveServerUrl(null, null))
    }

    @Test
    fun `plain http passes only for loopback, other schemes never`() {
        assertEquals("http://127.0.0.1:8080", resolveServerUrl("http://127.0.0.1:8080/"))
        // The scheme is matched case-insensitively and returned as given.
        assertEquals("HTTP://localhost", resolveServerUrl("HTTP://localhost"))
        assertFailsWith<IllegalArgumentException> { resolveServerUrl("http://10.0.0.5:8080") }
        // The host here is a.example, with "localhost:x" only the user part, so it is not
        // loopback.
        assertFailsWith<IllegalArgumentException> { resolveServerUrl("http://localhost:x@a.example") }
        assertFailsWith<IllegalArgumentException> { resolveServerUrl("ftp://a.example") }
    }
}
