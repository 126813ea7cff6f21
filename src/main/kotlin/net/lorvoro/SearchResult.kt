package net.lorvoro

import kotlinx.serialization.Serializable

/**
 * Search response: a page of [items] plus the query metadata that goes with it.
 */
@Serializable
data class SearchResult(
    val items: List<Item>,
    /** Total number of hits. */
    val total: Int,
    /** Whether the query was run as a semantic search. */
    val semantic: Boolean,
    /** Query time, in milliseconds. */
    val elapsed_ms: Double,
)
