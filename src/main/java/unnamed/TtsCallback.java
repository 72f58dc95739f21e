package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface the TTS service calls back on. Clients live in the same process, so the
 * service holds the local Stub; callers are told apart by asBinder().
 */
public interface TtsCallback extends IInterface {

	void onOfflineVersionChecked(int versionInServer) throws RemoteException;

	void onOfflineResourcesUpdated(boolean updated, int versionInServer) throws RemoteException;

	void onSpeakBegin() throws RemoteException;

	void onSpeakProgress(int result, int beginId, int pos, String text) throws RemoteException;

	void onCompleted(boolean finished) throws RemoteException;

	void onStop() throws RemoteException;

	void onSettingsChanged() throws RemoteException;

	void onError() throws RemoteException;

	void onProgress(int speakRate) throws RemoteException;

	void onDone() throws RemoteException;


	abstract class Stub extends Binder implements TtsCallback {

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

}
