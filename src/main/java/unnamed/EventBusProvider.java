/*
 * Gives its own EventBus when set, and otherwise the process-wide default bus.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;

public class EventBusProvider {
    EventBus eventBus;

    public EventBus getEventBus() {
        return this.eventBus != null ? this.eventBus : EventBus.getDefault();
    }
}
