package unnamed;

/**
 * Callbacks of the TTS menu: speed, online voice, exit and offline voice.
 */
public interface ReadControllerListener {

	void onSpeedChanged(int speed);

	void onOnlineVoiceChanged(int onlineVoice);

	void onExit();

	void onOfflineVoiceChanged(int offlineVoice);
}
