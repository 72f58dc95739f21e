/*
 * Reads a boolean Android system property by reflection. It loads android.os.SystemProperties
 * through the context's class loader and calls its static getBoolean(String, boolean).
 */
package unnamed;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemPropertiesReader {

    public static Boolean getSystemBoolean(Context ctx, String prop, boolean defaultValue) {

        Boolean ret = defaultValue;
        try {

            ClassLoader cl = ctx.getClassLoader();
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            Class<?>[] paramTypes = {String.class, boolean.class};
            Method getBoolean = SystemProperties.getMethod("getBoolean", paramTypes);

            //Parameters
            Object[] params = {prop, defaultValue};
            ret = (Boolean) getBoolean.invoke(SystemProperties, params);


        } catch (IllegalArgumentException iAE) {
            // An IllegalArgumentException is rethrown; any other exception leaves ret at
            // defaultValue.
            throw iAE;
        } catch (Exception e) {
            // fall back to the default value
        }
        return ret;
    }

}
