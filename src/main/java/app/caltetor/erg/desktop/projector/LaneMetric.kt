package app.caltetor.erg.desktop.projector

/** Which metric a live lane emphasises. */
enum class LaneMetric { Pace, Watts }
