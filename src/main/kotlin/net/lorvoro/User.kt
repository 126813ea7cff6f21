package net.lorvoro

import kotlinx.serialization.Serializable

/**
 * The signed-in account, as the server answers it in [AuthResponse] and from `me`.
 */
@Serializable
data class User(val id: String, val email: String, val name: String = "")
