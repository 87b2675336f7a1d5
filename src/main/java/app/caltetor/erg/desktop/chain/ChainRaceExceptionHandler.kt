/*
 * Because it registers under the CoroutineExceptionHandler key, a coroutine context that holds it
 * passes each uncaught exception to race.fail.
 */
package app.caltetor.erg.desktop.chain

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/** Turns uncaught coroutine failures into a race failure. */
internal class ChainRaceExceptionHandler(
    private val race: ChainRace,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Uses the exception's class name when the message is null.
        race.fail(exception.message ?: exception::class.simpleName)
    }
}
