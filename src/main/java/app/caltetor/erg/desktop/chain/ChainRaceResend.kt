package app.caltetor.erg.desktop.chain

/** Runs the resend loop. */
internal suspend fun ChainRace.runResendLoop() {
    // Suspends until resendLoop returns; its failures reach this caller.
    resendLoop()
}
