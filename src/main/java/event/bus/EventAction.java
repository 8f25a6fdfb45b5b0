/*
 * Callback that EventBroadcaster.dispatch applies to each registered listener in turn.
 */
package event.bus;

@FunctionalInterface
public interface EventAction<T>
{
    void accept(T listener);
}
