/*
 * Exposes the race's onOut method as a callback for ChainOut messages.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.proto.v1.erg.ChainOut

internal fun ChainRace.outHandler(): (ChainOut) -> Unit = ::onOut
