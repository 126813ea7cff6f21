/*
 * Builds the desktop application's windows from three remembered flags: one for the library
 * window, one for the floating orb and one for the quick-capture panel. A single NookState,
 * started once when the composition first runs, is shared by the library window and the capture
 * panel. The tray menu, the orb and the close buttons only flip these flags, and Compose adds or
 * removes each Window as its flag changes. Quick capture, from the tray or the orb, opens the
 * panel and, when a user is present, passes the clipboard text to state.capture.
 */
package net.lorvoro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.SystemTray
import net.lorvoro.SharedContent

/** Desktop shell: main window + system tray + the floating quick-capture orb. */
internal object DesktopShell {
    /**
     * The remember calls keep the flags, scope, platform and state across recompositions, so the
     * NookState and its DesktopPlatform are built only once. The platform's callback flips the orb
     * flag. LaunchedEffect(Unit) keyed on a constant runs state.start a single time, not on every
     * redraw.
     */
    internal val content: @Composable ApplicationScope.() -> Unit = {
        var mainVisible by remember { mutableStateOf(true) }
        var floating by remember { mutableStateOf(false) }
        var captureVisible by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        val platform = remember { DesktopPlatform { floating = !floating } }
        val state = remember { NookState(platform, scope) }
        LaunchedEffect(Unit) { state.start() }

        // Closing the main window only hides it when a tray icon can bring it back;
        // otherwise the app exits.
        val traySupported = SystemTray.isSupported()
        if (traySupported) Tray(
            icon = NookTray,
            tooltip = "Nook · מקום לדברים שלך",
            onAction = { mainVisible = true },
            menu = {
                Item("פתיחת הספרייה") { mainVisible = true }
                Item("שמירה מהירה") {
                    // The panel opens even when nobody is signed in. The capture itself is skipped
                    // while state.user is null.
                    captureVisible = true
                    // readClipboard is called only when a user exists, so the clipboard is not
                    // read for a signed-out session.
                    state.user?.let { state.capture(SharedContent(platform.readClipboard())) }
                }
                CheckboxItem("בועה צפה", checked = floating, onCheckedChange = { floating = it })
                Separator()
                Item("יציאה") {
                    // The api is closed before exitApplication tears down the composition that
                    // owns the state.
                    state.api.close()
                    // This ends every window, including the orb and the capture panel.
                    exitApplication()
                }
            },
        )

        if (mainVisible) Window(
            onCloseRequest = { if (traySupported) mainVisible = false else exitApplication() },
            state = rememberWindowState(width = 1180.dp, height = 820.dp),
            title = "Nook · מקום לדברים שלך",
        ) { NookApp(state, showTopBar = !captureVisible) }

        // Floating orb — an always-on-top bubble at the right edge of the screen.
        // Drag it anywhere; click toggles the quick-capture panel.
        if (floating) Window(
            onCloseRequest = { floating = false },
            state = rememberWindowState(position = WindowPosition(Alignment.CenterEnd), width = 68.dp, height = 68.dp),
            title = "Nook capture",
            undecorated = true,
            transparent = true,
            resizable = false,
            alwaysOnTop = true,
        ) {
            // The orb window is undecorated and has no title bar, so this area is the only way to
            // drag it.
            WindowDraggableArea {
                // Inside the 68 dp window, 5 dp of padding leaves a 58 dp circle. The transparent
                // window keeps the corners around it invisible.
                Box(
                    Modifier.fillMaxSize().padding(5.dp).background(accent, CircleShape)
                        .clickable {
                            // Each click toggles the panel, so a second click closes it.
                            captureVisible = !captureVisible
                            // Capture runs only when a click opens the panel. A first click opens
                            // it and captures, and the next click closes it without capturing.
                            if (captureVisible && state.user != null) state.capture(SharedContent(platform.readClipboard()))
                        },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.BookmarkAdd, "שמירה מהירה", Modifier.size(28.dp), tint = background) }
            }
        }

        // Quick-capture panel, placed at the right edge like the orb.
        if (captureVisible) Window(
            onCloseRequest = { captureVisible = false },
            state = rememberWindowState(position = WindowPosition(Alignment.CenterEnd), width = 440.dp, height = 570.dp),
            title = "Nook · שמירה מהירה",
            resizable = false,
            alwaysOnTop = true,
        ) { NookApp(state, quickCapture = true) }
    }
}
