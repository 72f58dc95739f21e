/*
 * Abstract base whose subclasses share a public EventBusProvider field.
 */
package unnamed;

public abstract class BusAwareBase<T> {
    public EventBusProvider bus;

}
