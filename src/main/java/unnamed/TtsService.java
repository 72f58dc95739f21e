/*
 * Controls speech. speak, stop, pause and resume take the caller's TtsCallback, which tells
 * callers apart, and the setters change speed, voice, speaker, book title and foreground state.
 * Stub attaches itself under its descriptor, so asInterface only yields a TtsService for a binder
 * object created in the same process.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of SelleviaTtsService. The service runs in the app's own process, so callers
 * get the local Stub back from asInterface.
 */
public interface TtsService extends IInterface {

	boolean speak(String text, int queuemode, TtsCallback callback) throws RemoteException;

	boolean stop(TtsCallback callback) throws RemoteException;

	boolean pause(TtsCallback callback) throws RemoteException;

	boolean resume(TtsCallback callback) throws RemoteException;

	void registerCallback(TtsCallback callback) throws RemoteException;

	void unregisterCallback(TtsCallback callback) throws RemoteException;

	void setSpeed(int speed) throws RemoteException;

	void setOfflineVoice(int offlineVoice) throws RemoteException;

	void setSpeaker(int voiceCode) throws RemoteException;

	void setBookName(String bookName) throws RemoteException;

	void setForeground(boolean foreground) throws RemoteException;

	void checkOfflineUpdate(TtsCallback callback) throws RemoteException;

	int getOfflineVersion() throws RemoteException;

	boolean isCallbackActive(TtsCallback callback) throws RemoteException;


	abstract class Stub extends Binder implements TtsService {

		static final String DESCRIPTOR = "unnamed.TtsService";

		public Stub() {
			// Attaches this object under DESCRIPTOR so that asInterface can find it.
			attachInterface(this, DESCRIPTOR);
		}

		public static TtsService asInterface(IBinder obj) {
			// queryLocalInterface returns the object attached under DESCRIPTOR. A binder from
			// another process gives null here, not a proxy.
			return obj == null ? null : (TtsService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

}
