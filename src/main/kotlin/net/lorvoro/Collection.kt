/*
 * Serializable record of a named, colored collection, whose count defaults to zero when not given.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class Collection(
    val id: String,
    val name: String,
    val color: String,
    val count: Int = 0,
)
