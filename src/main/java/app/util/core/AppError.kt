/*
 * Declares AppError, an Error subclass that carries only a message.
 */
package app.util.core

class AppError(message: String) : Error(message)
