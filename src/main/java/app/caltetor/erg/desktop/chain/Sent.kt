package app.caltetor.erg.desktop.chain

/** The outcome of one write to one ERG. */
enum class Sent {
    /** The ERG acknowledged the write. */
    OK,
    /** The ERG answered and refused. */
    REFUSED,
    /** No answer at all: the ERG is unreachable. */
    NO_ANSWER,
}
