/*
 * A process-wide wrapper over one SharedPreferences file, with a single shared editor that commits
 * after every put. init must run before any getter or setter: the object getInstance creates on
 * its own has no preferences set, and each accessor reads through the static instance rather than
 * this.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    private static volatile PreferenceStore instance;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public static PreferenceStore getInstance() {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore();
                }
            }
        }
        return instance;
    }

    private PreferenceStore() { }

    /**
     * Each call replaces the singleton, so references obtained earlier keep pointing at the old
     * object and its file.
     */
    public static void init(Context context, String prefName) {
        instance = new PreferenceStore();
        instance.preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        instance.editor = instance.preferences.edit();
    }

    public boolean getBoolean(String name, boolean defVal) {
        return instance.preferences.getBoolean(name, defVal);
    }

    public int getInt(String name, int defVal) {
        return instance.preferences.getInt(name, defVal);
    }

    public void putBoolean(String name, boolean value) {
        instance.editor.putBoolean(name, value);
        // commit writes to storage synchronously on the calling thread before returning.
        instance.editor.commit();
    }

    public void putInt(String name, int value) {
        instance.editor.putInt(name, value);
        instance.editor.commit();
    }
}
