package app.caltetor.erg.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray

private fun SemanticsPropertyReceiver.navItemSelected(active: Boolean) { selected = active }

// Draws a thin brand-coloured bar along the left edge of the active item.
private fun DrawScope.navItemIndicator(active: Boolean, brand: Color) {
    // The bar is 2dp wide in pixels at the current density and runs the full height.
    if (active) drawRect(color = brand, topLeft = Offset.Zero, size = size.copy(width = 2.dp.toPx()))
}

// Index of the matching route type, linking the type-switch call site on first use.
private fun routeIndex(value: Any?, restart: Int): Int {
    // Slot 0 holds the linked call site and slot 1 the bootstrap handle. A failed link is cached
    // too, so every later call rethrows the same error.
    var linked = BootstrapCell.cells.get(0)
    if (linked == null) try {
        // typeSwitch returns the first label index at or after restart that matches: Regatta gives
        // 0, Race 1, any other type 2 (the label count), and null gives -1.
        val site = BootstrapCell.site(switchHandle(), MethodHandles.lookup(), "typeSwitch", routeIndexType(), Route.Regatta::class.java, Route.Race::class.java)
        linked = BootstrapCell.keep(0, site, null)
    } catch (error: LinkageError) {
        linked = BootstrapCell.keep(0, null, error)
    }
    try {
        // invokeExact needs the exact (Object, int)int type from routeIndexType, so both arguments
        // and the Int cast must keep these types.
        return (linked!!.get() as CallSite).target.invokeExact(value, restart) as Int
    } catch (thrown: Throwable) {
        throw BootstrapCell.pass(thrown)
    }
}

private fun switchHandle(): MethodHandle {
    var linked = BootstrapCell.cells.get(1)
    if (linked == null) try {
        linked = BootstrapCell.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", lookupType()), null)
    } catch (error: ReflectiveOperationException) { linked = BootstrapCell.keep(1, null, BootstrapCell.failure(error)) } catch (error: LinkageError) { linked = BootstrapCell.keep(1, null, error) }
    return linked!!.get() as MethodHandle
}

private fun lookupType(): MethodType {
    // Matches the bootstrap signature (Lookup, String, MethodType, Object...).
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java)
    return MethodType.methodType(CallSite::class.java, *parameters)
}

private fun routeIndexType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, Integer.TYPE)
    return MethodType.methodType(Integer.TYPE, *parameters)
}

// Lazily linked value, or the linkage error to rethrow on every use.
private class BootstrapCell private constructor(private val value: Any?, private val error: LinkageError?) {
    fun get(): Any? {
        if (error != null) throw error
        return value
    }

    companion object {
        val cells = AtomicReferenceArray<BootstrapCell>(2)

        // The first stored cell wins; later callers get the same one.
        fun keep(cell: Int, value: Any?, error: LinkageError?): BootstrapCell {
            cells.compareAndSet(cell, null, BootstrapCell(value, error))
            return cells.get(cell)
        }

        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
            try {
                val made = bootstrap.invokeWithArguments(*arguments)
                if (made !is CallSite) {
                    throw ClassCastException()
                }
                // arguments[2] is the requested invocation type. A site whose target type differs
                // cannot be invoked with it.
                if (made.target.type() != arguments[2]) {
                    throw WrongMethodTypeException()
                }
                return made
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                    throw BootstrapMethodError()
                }
                return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        /**
         * Maps each reflective exception to the matching linkage error. A cause that is already a
         * LinkageError is returned as is.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            if (cause is LinkageError) {
                return cause
            }
            var error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) {
                error = IllegalAccessError(thrown.message)
            }
            if (thrown is NoSuchMethodException) {
                error = NoSuchMethodError(thrown.message)
            }
            if (thrown is NoSuchFieldException) {
                error = NoSuchFieldError(thrown.message)
            }
            error.initCause(thrown.cause ?: thrown)
            return error
        }

        fun pass(thrown: Throwable): RuntimeException {
            // Rethrows the original throwable unchanged and never returns. The return type only
            // lets callers write throw pass(...).
            throw thrown
        }
    }
}
