/*
 * Implements Platform for the desktop with AWT and Swing. The server address persists in user
 * preferences, while the token lives only in memory.
 */
package net.lorvoro.ui

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.net.URI
import java.util.prefs.Preferences
import net.lorvoro.Attachment

class DesktopPlatform(private val float: () -> Unit) : Platform {
    private val settings = Preferences.userRoot().node("net/lorvoro/settings")
    /**
     * Starts empty and is never written out, so loadToken returns an empty string after a restart.
     */
    private var session = ""
    override val defaultServer = "https://server.example"
    override val floatingAvailable = true
    /**
     * Any failure, including clipboard content that is not text, yields an empty string.
     */
    override fun readClipboard() = runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String }.getOrDefault("")
    override fun openUrl(url: String) {
        // Only http and https links open; bad URIs and browse errors are silently dropped.
        runCatching { if (URI(url).scheme in listOf("http", "https")) Desktop.getDesktop().browse(URI(url)) }
    }
    override fun showFloating() = float()
    override fun saveToken(token: String) { session = token }
    override fun loadToken() = session
    override fun saveServer(url: String) { settings.put("server", url) }
    override fun loadServer() = settings.get("server", "")
    override fun saveAttachment(attachment: Attachment) {
        val picker = javax.swing.JFileChooser()
        picker.selectedFile = java.io.File(attachment.name)
        // Nothing is written unless the user approves; an existing file at the chosen path is
        // overwritten.
        if (picker.showSaveDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) {
            java.nio.file.Files.write(picker.selectedFile.toPath(), attachment.bytes)
        }
    }
}
