package app.util.functional

/**
 * Unchecked exception that carries only a message, which may be null.
 */
internal class StateException(message: String?) : RuntimeException(message)
