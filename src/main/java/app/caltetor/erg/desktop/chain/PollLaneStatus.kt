package app.caltetor.erg.desktop.chain

import app.caltetor.proto.v1.erg.BoatInfo

/** Sends the lane's status fields from the boat info to its erg. */
internal suspend fun ChainRace.pollLaneStatus(lane: ChainRace.Lane, info: BoatInfo) {
    // Only this lane's fields are taken from the shared boat info.
    lane.erg.status(ChainMessages.field(info, lane.lane))
}
