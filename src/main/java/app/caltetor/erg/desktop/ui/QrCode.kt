package app.caltetor.erg.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import kotlin.math.floor
import qrcode.raw.ErrorCorrectionLevel
import qrcode.raw.QRCodeProcessor

/** Quiet zone around the code, in modules. */
private const val QUIET_ZONE = 4

/**
 * The code's module grid: one array per row, true where a module is dark.
 */
fun qrModules(text: String): List<BooleanArray> {
	val code = QRCodeProcessor(text, ErrorCorrectionLevel.MEDIUM)
	return code.encode().map { row ->
		BooleanArray(row.size) { i -> row[i].dark }
	}
}

/**
 * A QR code drawn by hand on a canvas: dark modules in black on a white background, with a
 * quiet zone around the code.
 */
@Composable
fun QrCode(
	text: String,
	size: Dp,
	description: String,
	modifier: Modifier = Modifier,
) {
	// Keyed on text, so the grid is encoded again only when the text changes, not on every redraw.
	val modules = remember(text) { qrModules(text) }
	Canvas(
		modifier
			.size(size)
			.semantics { contentDescription = description },
	) {
		// The quiet zone counts on both sides, so a 25-module grid needs 33 cells.
		val count = modules.size + QUIET_ZONE * 2
		// Whole-pixel cells keep the module edges sharp.
		val cell = floor(this.size.minDimension / count).coerceAtLeast(1f)
		// Centres the cells within the shorter side, then skips the quiet zone. For example, 200
		// px and 33 cells give 6 px cells and an origin of 1 + 24 = 25 px. Both axes share this
		// origin.
		val origin = (this.size.minDimension - cell * count) / 2 + cell * QUIET_ZONE
		// Fills the whole canvas, quiet zone included, before the dark modules are painted over
		// it.
		drawRect(Color.White)
		modules.forEachIndexed { row, line ->
			line.forEachIndexed { column, dark ->
				if (dark) {
					drawRect(
						Color.Black,
						topLeft = Offset(origin + column * cell, origin + row * cell),
						size = Size(cell, cell),
					)
				}
			}
		}
	}
}
