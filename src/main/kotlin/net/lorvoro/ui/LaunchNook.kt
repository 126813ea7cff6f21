package net.lorvoro.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

/**
 * A smaller shell than the one [main] starts: one window a [NookApp] with its own session, and a
 * tray that shows the composer. It lives apart from Main.kt so that the Compose compiler names
 * none of its classes `ComposableSingletons$MainKt`, the name of the full shell.
 */
private fun launchNook() = application {
    var composerVisible by remember { mutableStateOf(false) }
    // remember keeps one platform across recompositions. Its float callback opens the composer
    // window.
    val platform = remember { DesktopPlatform { composerVisible = true } }

    Window(
        onCloseRequest = ::exitApplication,
        title = "Nook",
        state = rememberWindowState(size = DpSize(640.dp, 720.dp)),
    ) { NookApp(platform) }

    // Closing this window only hides it, while closing the main window exits the app.
    if (composerVisible) {
        Window(onCloseRequest = { composerVisible = false }, title = "Nook") {
            NookApp(platform)
        }
    }

    Tray(
        icon = NookTray,
        tooltip = "Nook",
        menu = {
            CheckboxItem("Show Composer", composerVisible) { composerVisible = it }
            Item("Quit Nook", onClick = ::exitApplication)
        },
    )
}
