/*
 * Serializable input with a required name and a color that falls back to a fixed default string.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class CollectionRequest(
    val name: String,
    val color: String = "#b8ed8b",
)
