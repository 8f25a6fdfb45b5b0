package app.util.functional

/**
 * The name the function interfaces of app.function use for Kotlin's Function.
 */
typealias Invokable<R> = Function<R>
