package app.caltetor.erg.desktop.ui

/** Reloads [loader]. */
internal fun reloadLoader(loader: Loader<*>) = loader.reload()
