/*
 * The four access levels a callable member can report; CallableMember.visibility may also be null.
 */
package reflect2

enum class Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE
}
