/*
 * Serializable result pairing a User with a token; decoding requires both fields.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val user: User, val token: String)
