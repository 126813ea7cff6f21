package net.lorvoro

/**
 * Shared content: text and/or attachments.
 */
data class SharedContent(
    val text: String = "",
    val attachments: List<Attachment> = emptyList(),
)
