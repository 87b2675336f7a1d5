package app.caltetor.erg.desktop.chain

/** Claims the race whenever the link reports that it has joined. */
internal suspend fun ChainRace.watchJoined() {
    // False emissions are ignored; every true emission calls claim again.
    link.joined.collect { if (it) claim() }
}
