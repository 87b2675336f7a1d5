/*
 * Picks how BigScreen.lanes sorts live lanes: by lane number, or by finish place.
 */
package app.caltetor.erg.desktop.projector

enum class LaneOrder { Lane, Place }
