/*
 * Drives RegattaDialog for a new regatta against a ktor client on a MockEngine that decodes and
 * records each request body as a RegattaInput. A blank name gets a 422 ApiError carrying a field
 * error for name; any other name gets a 201 with regatta g9. The test checks that the dialog shows
 * both the field message and a general message. It then checks that the dialog saves once a name
 * is typed and what the last request held.
 */
package app.caltetor.erg.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.caltetor.core.design.CaltetorTheme
import app.caltetor.erg.desktop.api.RegattaApi
import app.caltetor.proto.v1.ApiError
import app.caltetor.proto.v1.erg.Regatta
import app.caltetor.proto.v1.erg.RegattaInput
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class RegattaDialogTest {
    @Test
    fun `a new regatta shows the server's field errors, then saves`() = runComposeUiTest {
        val sent = mutableListOf<RegattaInput>()
        // The cast requires every request body to be a ByteArrayContent; any other content type
        // throws here.
        val api = RegattaApi(HttpClient(MockEngine { request ->
            val input = RegattaInput.ADAPTER.decode((request.body as OutgoingContent.ByteArrayContent).bytes())
            sent += input
            if (input.name.isEmpty()) {
                respond(
                    ApiError(
                        "validation_failed",
                        "invalid",
                        listOf(ApiError.FieldError("name", "can't be blank")),
                    ).encode(),
                    HttpStatusCode.UnprocessableEntity,
                )
            } else {
                respond(Regatta(id = "g9", name = input.name).encode(), HttpStatusCode.Created)
            }
        }) {
            // With expectSuccess off, ktor returns the 422 response instead of throwing, so the
            // error body reaches RegattaApi.
            expectSuccess = false
            // Relative request paths resolve against this base URL.
            defaultRequest { url("http://127.0.0.1/") }
        })
        var saved: Regatta? = null
        setContent {
            CaltetorTheme(dark = false) {
                RegattaDialog(api, null, listOf("Riverside RC", "Lakeside BC"), {}, { saved = it })
            }
        }
        // The date is typed day-first without padding and must reach the server as an ISO date.
        onNode(hasSetTextAction() and hasText("Date")).performTextInput("16.1.2027")
        onNodeWithText("Save").performClick()
        // The server's message for name appears in the dialog.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("can't be blank")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Some fields are not valid. Check them and try again.").assertExists()

        onNode(hasSetTextAction() and hasText("Name")).performTextInput("Spring Sprint")
        onNodeWithText("Save").performClick()
        waitUntil(timeoutMillis = 5_000) { saved != null }
        assertEquals("g9", saved?.id)
        // The final request carries the name, the ISO date, an empty third field, the first name
        // from the passed list, and false.
        assertEquals(RegattaInput("Spring Sprint", "2027-01-16", "", "Riverside RC", false), sent.last())
    }
}
