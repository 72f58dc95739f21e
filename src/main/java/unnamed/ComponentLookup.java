/*
 * Declares a lookup that returns the ViewNode for a given class.
 */
package unnamed;

public interface ComponentLookup {
    ViewNode findNode(Class<?> type);
}
