/*
 * Field-less EventBus event; PageWidget lays out and redraws the current chapter on receipt.
 */
package unnamed;

public class FontSizeChangedEvent {
}
