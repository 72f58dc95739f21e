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

	boolean addCallback(TtsCallback callback) throws RemoteException;

	boolean removeCallback(TtsCallback callback) throws RemoteException;

	boolean hasCallback(TtsCallback callback) throws RemoteException;

	void registerCallback(TtsCallback callback) throws RemoteException;

	void unregisterCallback(TtsCallback callback) throws RemoteException;

	void setSpeed(int speed) throws RemoteException;

	void setVolume(int volume) throws RemoteException;

	void setPitch(int voiceCode) throws RemoteException;

	void setLanguage(String bookName) throws RemoteException;

	void setMuted(boolean isMuted) throws RemoteException;

	void setCallback(TtsCallback callback) throws RemoteException;

	int getState() throws RemoteException;

	boolean isCallbackActive(TtsCallback callback) throws RemoteException;


	abstract class Stub extends Binder implements TtsService {

		static final String DESCRIPTOR = "unnamed.TtsService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static TtsService asInterface(IBinder obj) {
			return obj == null ? null : (TtsService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

}
