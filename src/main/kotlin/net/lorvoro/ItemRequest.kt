/*
 * Holds an item's fields for serialization; each field has a default, so a caller may set only
 * some.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class ItemRequest(
    val title: String = "",
    val content: String = "",
    val notes: String = "",
    val url: String? = null,
    val tags: List<String> = emptyList(),
    val collection_id: String? = null,
    val favorite: Boolean = false,
    val archived: Boolean = false,
)
