/*
 * Key that pairs a target object with a NodeData entry. Two keys are equal when they hold the same
 * target instance and equal nodes. The hash adds the target's hash to that of node.key.
 */
package unnamed;

final class TargetKey {
    final Object target;
    final NodeData node;
    /**
     * Starts true. Volatile, so a change made on one thread is seen by other threads.
     */
    volatile boolean active;

    TargetKey(Object target, NodeData node) {
        this.target = target;
        this.node = node;
        this.active = true;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TargetKey) {
            TargetKey other = (TargetKey) o;
            return this.target == other.target && this.node.equals(other.node);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return target.hashCode() + node.key.hashCode();
    }
}
