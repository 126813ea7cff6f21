/*
 * Either starts the desktop UI or, with --verify-server, runs a headless health check and exits.
 * launchNook opens a main window, an optional composer window and a tray menu, all driven by one
 * shared visibility flag.
 */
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
import kotlinx.coroutines.runBlocking
import net.lorvoro.Health
import net.lorvoro.NookApi

fun main(args: Array<String>) {
    if ("--verify-server" in args) {
        runBlocking {
            // A blank saved server falls back to defaultServer; the empty callback is enough
            // because nothing floats in this mode.
            val api = DesktopPlatform {}.run { NookApi(loadServer().ifBlank { defaultServer }) }
            try {
                val health: Health = api.health()
                // Throws IllegalStateException unless status is ok, semantic search is ready and
                // the device is cpu.
                check(health.status == "ok" && health.semantic_ready && health.device == "cpu")
                println("Nook packaged API verified: cpu ready")
            } finally {
                api.close()
            }
        }
        return
    }
    application(content = DesktopShell.content)
}

private fun launchNook() = application {
    var composerVisible by remember { mutableStateOf(false) }
    // The callback sets the same flag the tray checkbox toggles, so showFloating opens the second
    // window.
    val platform = remember { DesktopPlatform { composerVisible = true } }

    Window(
        onCloseRequest = ::exitApplication,
        title = "Nook",
        state = rememberWindowState(size = DpSize(640.dp, 720.dp)),
    ) { NookApp(platform) }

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
