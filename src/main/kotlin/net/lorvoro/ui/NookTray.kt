package net.lorvoro.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/** The program's colour: the tray icon, the orb and the screen's buttons. */
internal val accent = Color(0xFFB8ED8B)

/** The ground that [accent] stands on, and the marks drawn over it. */
internal val background = Color(0xFF17201A)

internal object NookTray : Painter() {
    override val intrinsicSize = Size(32f, 32f)

    override fun DrawScope.onDraw() {
        drawCircle(accent)
        // Bar spans 36–64% of the width and 22–72% of the height. At 32×32 that is x 11.52–20.48
        // and y 7.04–23.04.
        drawRect(
            background,
            topLeft = Offset(size.width * 0.36f, size.height * 0.22f),
            size = Size(size.width * 0.28f, size.height * 0.50f),
        )
    }
}
