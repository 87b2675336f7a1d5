/*
 * Carries out one RaceCommand for the race, tied to the time in at.
 */
package app.caltetor.erg.desktop.chain

import app.caltetor.proto.v1.erg.RaceCommand

internal class ChainRaceOutCommand(
    private val race: ChainRace,
    private val command: RaceCommand,
    private val at: Long,
) {
    suspend operator fun invoke() {
        // A start command passes at to race.start to handle; any other command first waits on the
        // hardware until at, then goes to race.command.
        if (command.command == "start") race.start(at, command)
        else {
            race.hardware.waitUntil(at)
            race.command(command)
        }
    }
}
