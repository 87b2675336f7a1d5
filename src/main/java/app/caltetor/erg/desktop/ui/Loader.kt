package app.caltetor.erg.desktop.ui

/**
 * What a screen shows for one read. [value] is the live [Load] state; [ready]
 * is its unwrapped payload (null unless the state is [Load.Ready]).
 */
class Loader<T>(private val read: () -> Load<T>, private val again: () -> Unit) {
    val value: Load<T>
        get() = read()

    val ready: T?
        get() = (read() as? Load.Ready)?.value

    fun reload() = again()

    fun <R> map(f: (T) -> R): Loader<R> = Loader(
        {
            // Each read runs read and f again, so nothing is cached. Failed passes through
            // unchanged, and reload still calls the source's again.
            when (val v = read()) {
                is Load.Ready -> Load.Ready(f(v.value))
                Load.Loading -> Load.Loading
                is Load.Failed -> v
            }
        },
        again,
    )
}
