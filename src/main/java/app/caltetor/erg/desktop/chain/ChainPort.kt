package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.Pm5Race

/**
 * Opens the byte transport to a PM5 over the dongle.
 */
public interface ChainPort {
    /** Open a duplex channel to this seat's erg. */
    public suspend fun open(): Pm5Race.Io
}
