/*
 * A callable member typed by V that adds no members of its own.
 */
package reflect2

interface Property2<out V : Any?> : CallableMember<V>
