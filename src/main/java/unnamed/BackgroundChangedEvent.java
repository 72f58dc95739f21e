/*
 * Field-less EventBus event; PageWidget redraws with the current style when it arrives.
 */
package unnamed;

public class BackgroundChangedEvent {
}
