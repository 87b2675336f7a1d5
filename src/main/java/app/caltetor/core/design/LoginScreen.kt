/*
 * A Compose sign-in form that holds the typed email and password in remembered state and shows
 * appName, a title, both fields, the error text, the button and the footer in one column. The
 * button and the keyboard's Done action both call onSignIn with the trimmed email and the password
 * as typed, but only when ready is true. While isLoading is true, the fields and the button are
 * disabled.
 */
package app.caltetor.core.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.login_email
import app.caltetor.core.design.resources.login_password
import app.caltetor.core.design.resources.login_sign_in
import app.caltetor.core.design.resources.login_title
import org.jetbrains.compose.resources.stringResource

/** Email and password sign-in: the fields, the button, the [error] line and a [footer] below. */
@Composable
fun LoginScreen(
    appName: String,
    isLoading: Boolean,
    error: String?,
    footer: @Composable () -> Unit,
    onSignIn: (email: String, password: String) -> Unit,
) {
    // These values survive recomposition but not removal of the screen, so the fields start empty
    // each time the screen is shown anew.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The email must hold a non-space character, but the password only needs length. For example,
    // an email of "  " leaves the form not ready, while a password of " " counts.
    val ready = !isLoading && email.isNotBlank() && password.isNotEmpty()
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(appName, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
        Text(stringResource(Res.string.login_title), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            email, { email = it }, Modifier.fillMaxWidth(),
            enabled = !isLoading, singleLine = true,
            label = { Text(stringResource(Res.string.login_email)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        // The Done action checks ready itself, because a disabled button does not stop the
        // keyboard action from firing.
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(),
            enabled = !isLoading, singleLine = true,
            label = { Text(stringResource(Res.string.login_password)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (ready) onSignIn(email.trim(), password) }),
        )
        // The error line appears only when error is non-null, between the fields and the button.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        // Only the email is trimmed; the password is passed exactly as typed.
        Button({ onSignIn(email.trim(), password) }, Modifier.fillMaxWidth(), enabled = ready) {
            Text(stringResource(Res.string.login_sign_in))
        }
        footer()
    }
}
