// STAND-IN for a chain of PM5 ergs behind a USB dongle (written with the PM5 issue).
package app.caltetor.stubs.pm5

fun main() {
    error("the PM5 emulator is not written yet")
}
