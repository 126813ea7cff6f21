package net.lorvoro

import kotlinx.serialization.Serializable

/**
 * Counts of the library's sections: all (not archived), favorites (not archived) and archived.
 * Every count defaults to 0, so `Stats()` stands for an empty library.
 */
@Serializable
data class Stats(val all: Int = 0, val favorites: Int = 0, val archived: Int = 0)
