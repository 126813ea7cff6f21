/*
 * Keeps an in-memory file as its name, MIME type and raw bytes.
 */
package net.lorvoro

data class Attachment(val name: String, val mime: String, val bytes: ByteArray)
