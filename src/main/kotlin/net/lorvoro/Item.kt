/*
 * Holds one saved item as a serializable record whose omitted fields fall back to defaults, and
 * turns it into an ItemRequest through draft().
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class Item(
    val id: String,
    val title: String,
    val content: String = "",
    val notes: String = "",
    val url: String? = null,
    val platform: String = "text",
    val tags: List<String> = emptyList(),
    val collection_id: String? = null,
    val favorite: Boolean = false,
    val archived: Boolean = false,
    val created_at: String = "",
    val updated_at: String = "",
    val index_status: String = "pending",
    val score: Double? = null,
    val attachment_name: String? = null,
    val attachment_type: String? = null,
    val attachment_size: Long? = null
) {
    /**
     * Passes arguments by position, so their order must match ItemRequest's parameters; id,
     * platform, timestamps, index_status, score and attachment fields are left out.
     */
    fun draft() = ItemRequest(title, content, notes, url, tags, collection_id, favorite, archived)
}
