/*
 * Converts units and reads display and status bar sizes, all in pixels, from a Context's
 * resources.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;

public class DisplayUtils {

    public static int spToPx(Context context, float sp) {
        // The cast truncates, so 10.7 px becomes 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimen, and the height is then
        // reported as 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
