/*
 * Lists the host services the UI relies on: clipboard, links, floating window, token and server
 * storage, and saving attachments.
 */
package net.lorvoro.ui

import net.lorvoro.Attachment

interface Platform {
    val defaultServer: String
    val floatingAvailable: Boolean
    fun readClipboard(): String
    fun openUrl(url: String)
    fun showFloating()
    fun saveToken(token: String)
    fun loadToken(): String
    fun saveServer(url: String)
    fun loadServer(): String
    fun saveAttachment(attachment: Attachment)
}
