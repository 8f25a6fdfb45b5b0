/*
 * Anything that exposes its list of annotations, including callable members and reflective types.
 */
package reflect2

interface Annotated {
    val annotations: List<Annotation>
}
