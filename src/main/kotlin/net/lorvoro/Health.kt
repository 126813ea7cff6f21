/*
 * Serializable status record pairing a status string and device string with the semantic_ready
 * flag.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class Health(
    val status: String,
    val semantic_ready: Boolean,
    val device: String,
)
