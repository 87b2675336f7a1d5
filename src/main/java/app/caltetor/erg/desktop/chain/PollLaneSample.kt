package app.caltetor.erg.desktop.chain

import app.caltetor.core.pm5.Pm5Race

/** Reads a lane's sample from its erg. */
internal suspend fun ChainRace.pollLaneSample(lane: ChainRace.Lane): Pm5Race.Sample? = lane.erg.poll()
