package net.lorvoro.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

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
