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
        if (isNightMode())
            return instance.prefs.getInt("readBrightnessNight", -1);
        return instance.prefs.getInt("readBrightnessDay", -1);
    }

    public void setReadBrightness(int index) {
        if (isNightMode())
            instance.prefs.putInt("readBrightnessNight", index);
        else
            instance.prefs.putInt("readBrightnessDay", index);
    }

    public int getOfflineVoice() {
        return instance.prefs.getInt("offlineVoice", 2);
    }

    public void setOfflineVoice(int newSize) {
        instance.prefs.putInt("offlineVoice", newSize);
    }

    public int getOnlineVoice() {
        return instance.prefs.getInt("onlineVoice", 4);
    }

    public void setOnlineVoice(int newSize) {
        instance.prefs.putInt("onlineVoice", newSize);
    }

    public int getTtsSpeed() {
        return instance.prefs.getInt("ttsSpeed", 5);
    }

    public void setTtsSpeed(int newSize) {
        instance.prefs.putInt("ttsSpeed", newSize);
    }
}
