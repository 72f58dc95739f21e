/*
 * Static switches for immersive display mode, shared process-wide.
 */
package unnamed;

public class AppConfig {
    public static boolean immersiveEnabled = true;
    public static boolean stickyImmersive = true;
}
