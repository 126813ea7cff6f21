/*
 * Serializable credentials payload; when name is absent, it decodes as an empty string.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(val email: String, val password: String, val name: String = "")
