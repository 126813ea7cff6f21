/*
 * Exception that carries a numeric status code with its message.
 */
package net.lorvoro

class NookException(val status: Int, override val message: String) : Exception(message)
