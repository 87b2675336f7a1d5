package app.caltetor.erg.desktop.chain

/** Handles inbox events one at a time until the channel closes. */
internal suspend fun ChainRace.drainInbox() {
    // Each event finishes before the next is taken; returns once inbox closes.
    for (event in inbox) handle(event)
}
