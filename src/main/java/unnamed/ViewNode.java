/*
 * Declares a node in a view tree: its type, its child data and its parent node.
 */
package unnamed;

public interface ViewNode {
    Class<?> getType();
    NodeData[] getChildren();
    ViewNode getParent();
}
