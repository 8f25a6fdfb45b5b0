/*
 * Combines Classifier and Annotated over a non-null T and adds nothing.
 */
package reflect2

interface Reflective<out T : Any> : Classifier, Annotated
