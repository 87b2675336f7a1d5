package app.caltetor.erg.desktop.update

/** Outcome of a spawned helper command. */
data class CommandResult(val exit: Int, val output: String)
