package app.caltetor.erg.desktop.chain

import app.caltetor.proto.v1.erg.ChainClaimResult
import app.caltetor.proto.v1.erg.ChainIn
import app.caltetor.proto.v1.erg.ChainOut
import app.caltetor.proto.v1.erg.RaceState
import kotlinx.coroutines.flow.StateFlow

/**
 * The chain-runner's link to the commander session.
 */
public interface ChainLink {
    /** Whether the link to the commander is up. */
    public val joined: StateFlow<Boolean>

    /** Open the link, delivering commander traffic to [onOut] and race state to [onState]. */
    public fun start(onOut: (ChainOut) -> Unit, onState: (RaceState) -> Unit)

    /** Claim the lanes. */
    public suspend fun claim(lanes: List<Int>): ChainClaimResult?

    /** Send chain-runner→commander traffic. */
    public suspend fun send(message: ChainIn): Sent

    /** Close the link. */
    public suspend fun stop()
}
