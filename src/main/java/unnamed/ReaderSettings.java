/*
 * Typed getters and setters for reader and speech settings, each backed by a fixed key and default
 * in the PreferenceStore file. The store reference is captured once, on the first getInstance
 * call. PreferenceStore.init must therefore run before that call, and a later init does not reach
 * this object.
 */
package unnamed;

public class ReaderSettings {
    private static volatile ReaderSettings instance;
    private PreferenceStore prefs;

    public static ReaderSettings getInstance() {
        if (instance == null) {
            synchronized (ReaderSettings.class) {
                if (instance == null) {
                    instance = new ReaderSettings();
                    instance.prefs = PreferenceStore.getInstance();
                }
            }
        }
        return instance;
    }



    /*--- Getters & Setters ---*/

    public int getFontSize() {
        // Defaults apply until a value is saved: font size 20, background index 0, offline voice
        // 2, online voice 4 and speech speed 5.
        return instance.prefs.getInt("fontSize", 20);
    }

    public void setFontSize(int newSize) {
        instance.prefs.putInt("fontSize", newSize);
    }

    public boolean isNightMode() {
        return instance.prefs.getBoolean("nightMode", false);
    }

    public void setNightMode(boolean nightMode) {
        instance.prefs.putBoolean("nightMode", nightMode);
    }

    public int getReadBackgroundIndex() {
        return instance.prefs.getInt("readBackgroundIndex", 0);
    }

    public void setReadBackgroundIndex(int index) {
        instance.prefs.putInt("readBackgroundIndex", index);
    }

    public int getReadBrightness() {
        // Brightness is kept under separate day and night keys, so toggling night mode switches
        // which stored value is returned. Both keys default to -1.
        if (isNightMode())
            return instance.prefs.getInt("readBrightnessNight", -1);
        return instance.prefs.getInt("readBrightnessDay", -1);
    }

    public void setReadBrightness(int brightness) {
        // The value goes to the key for the current mode. For example, with night mode on, 80 is
        // written to readBrightnessNight and the day value is untouched.
        if (isNightMode())
            instance.prefs.putInt("readBrightnessNight", brightness);
        else
            instance.prefs.putInt("readBrightnessDay", brightness);
    }

    public int getOfflineVoice() {
        return instance.prefs.getInt("offlineVoice", 2);
    }

    public void setOfflineVoice(int offlineVoice) {
        instance.prefs.putInt("offlineVoice", offlineVoice);
    }

    public int getOnlineVoice() {
        return instance.prefs.getInt("onlineVoice", 4);
    }

    public void setOnlineVoice(int onlineVoice) {
        instance.prefs.putInt("onlineVoice", onlineVoice);
    }

    public int getTtsSpeed() {
        return instance.prefs.getInt("ttsSpeed", 5);
    }

    public void setTtsSpeed(int speed) {
        instance.prefs.putInt("ttsSpeed", speed);
    }
}
