/*
 * Binds to a remote event-record service by its fixed component name and forwards add, remove and
 * update calls to it. The binder proxy is held in one static field, shared by the single instance
 * and the connection callback, and writes to it are guarded by the lock. Calls made while no proxy
 * is set are dropped without notice. A RemoteException clears the proxy, and after that calls are
 * dropped until onServiceConnected sets it again.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

//   used for client side app to bind ERService
public class ERServiceClient {

    private static ERServiceClient instance;
    private static final Object lock = new Object();
    private static EventRecordService service;
    private static final ServiceConnectionCallback connection = new ServiceConnectionCallback();
    private static final ComponentName serviceName = new ComponentName("com.sellevia.ers", "com.sellevia.ers.ERService");

    /**
     * Keeps the application context, not the caller's, so the client does not hold on to an
     * activity.
     */
    public static ERServiceClient getInstance(Context context) {
        if (instance == null)
            instance = new ERServiceClient(context.getApplicationContext());
        return instance;
    }

    /**
     * Asks to bind only when no proxy is set yet. The proxy arrives later through the callback, so
     * calls made right after construction may be dropped.
     */
    private ERServiceClient(Context context) {
        if (service == null)
            bindService(context);
    }

    /**
     * Returns true only when the system accepts the bind request. A thrown exception is logged and
     * gives false.
     */
    private boolean bindService(Context context) {
        Log.i("ERService","Trying to bind to ERService");
        //try to start service in background
        try {
            Intent intent = new Intent().setComponent(serviceName);
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
                return true;

        } catch (Exception e) {
            Log.e("ERService", "failed to bind to ERService");
        }
        return false;
    }

    public void addRecord(String type, String data){
        // The first check skips the lock when unbound. The second one, inside the lock, is needed
        // because a disconnect can clear the field between the two.
        if (service != null) {
            synchronized (lock) {
                try {
                    if (service != null)
                        service.addRecord(type, data);

                } catch (RemoteException ex) {
                    Log.e("ERService", "event RemoteException");
                    // Drops the broken proxy so later calls are skipped instead of failing again.
                    service = null;
                }
            }
        }
    }

    public void removeRecord(String type, String data){
        if (service != null) {
            synchronized (lock) {
                try {
                    if (service != null)
                        service.removeRecord(type, data);

                } catch (RemoteException ex) {
                    Log.e("ERService", "event RemoteException");
                    service = null;
                }
            }
        }
    }

    public void updateRecord(String type, String data){
        if (service != null) {
            synchronized (lock) {
                try {
                    if (service != null)
                        service.updateRecord(type, data);

                } catch (RemoteException ex) {
                    Log.e("ERService", "event RemoteException");
                    service = null;
                }
            }
        }
    }

    /**
     * Shared static callback that sets or clears the static proxy as the system connects or
     * disconnects the service.
     */
    static class ServiceConnectionCallback implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("ERService", "onServiceConnected");
            // A null binder leaves any earlier proxy in place.
            if (binder == null) {
                Log.i("ERService", "service == null");
                return;
            }
            if (service != null) {
                synchronized (lock) {
                    // asInterface turns the raw binder into the typed proxy used by the record
                    // methods.
                    service = EventRecordService.Stub.asInterface(binder);
                }
            } else {
                service = EventRecordService.Stub.asInterface(binder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("ERService", "onServiceDisconnected");
            if (service != null) {
                synchronized (lock) {
                    service = null;
                }
            }
        }
    }
}
