/*
 * Lets an object accept one listener of the given type.
 */
package app.file;

public interface ListenerRegistrar<Listener> {

    void setListener(Listener listener);

}
