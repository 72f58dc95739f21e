/*
 * Field-less EventBus event; PageWidget redraws the page with the current theme.
 */
package unnamed;

public class NightModeChangedEvent {
}
