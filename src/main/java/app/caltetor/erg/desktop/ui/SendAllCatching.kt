package app.caltetor.erg.desktop.ui

import app.caltetor.erg.desktop.chain.ResultResender

/** Runs a result resend, catching any failure into the returned [Result]. */
internal suspend fun sendAllCatching(resender: ResultResender): Result<Int> =
    runCatching { resender.sendAll() }
