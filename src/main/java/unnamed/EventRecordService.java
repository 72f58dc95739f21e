/*
 * Declares four remote calls, each taking a package-name string and a date string, with one call
 * also taking a long. Stub decodes incoming transactions and dispatches them to the implementing
 * methods, while Proxy encodes the same calls for a binder in another process. Each Proxy method
 * writes the interface token and then its arguments in a fixed order, and onTransact checks the
 * token and reads them back in that order, so the two sequences must stay in step. The transaction
 * constants link each Proxy method to its case in onTransact.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EventRecordService extends IInterface {
	
	void addRecord(String sharedPrePackageName, String date) throws RemoteException;
	
	void removeRecord(String sharedPrePackageName, String date) throws RemoteException;
	
	void updateRecord(String sharedPrePackageName, String date) throws RemoteException;
	
	void addRecordWithTime(String sharedPrePackageName, String date, long minElapsed) throws RemoteException;
	
	
	abstract class Stub extends Binder implements EventRecordService {

		/**
		 * A null binder yields null; a binder in the same process that registered under this
		 * descriptor is returned directly, so calls skip parceling; any other binder is wrapped in
		 * a Proxy.
		 */
		public static EventRecordService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iface = obj.queryLocalInterface("android.app.IEventRecordService");
			if (iface != null && iface instanceof EventRecordService) {
				return (EventRecordService) iface;
			}
			return new EventRecordService.Stub.Proxy(obj);
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// This answers descriptor queries with the same string that Proxy writes as its token,
			// and enforceInterface fails calls whose token differs.
			case INTERFACE_TRANSACTION: {
				reply.writeString("android.app.IEventRecordService");
				return true;
			}
			case TRANSACTION_add_record: {
				data.enforceInterface("android.app.IEventRecordService");
				
				// Java evaluates arguments left to right, so the first readString gives the
				// package name and the second the date, matching the order Proxy writes them.
				addRecord(data.readString(), data.readString());
				// Writing no exception makes the caller's readException return normally.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_remove_record: {
				data.enforceInterface("android.app.IEventRecordService");
				
				removeRecord(data.readString(), data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_update_record: {
				data.enforceInterface("android.app.IEventRecordService");
				
				updateRecord(data.readString(), data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_add_record_timestamp: {
				data.enforceInterface("android.app.IEventRecordService");
				
				// The long is read last because Proxy writes it after both strings.
				addRecordWithTime(data.readString(), data.readString(), data.readLong());
				reply.writeNoException();
				return true;
			}
			}
			
			// Codes not handled above go to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		
		/**
		 * Wraps a binder from another process and turns each interface call into a blocking
		 * transaction.
		 */
		static class Proxy implements EventRecordService {
			
			private IBinder remote;
			
			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void addRecord(String sharedPrePackageName, String date)
					throws RemoteException {
				// Both parcels come from a pool and are recycled in the finally block even when
				// transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("android.app.IEventRecordService");
					data.writeString(sharedPrePackageName);
					data.writeString(date);
					// Flag 0 makes this a two-way call that waits for the reply before
					// readException runs.
					remote.transact(TRANSACTION_add_record, data, reply, 0);
					// Rethrows any exception the service wrote into the reply.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
			}

			@Override
			public void removeRecord(String sharedPrePackageName, String date)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("android.app.IEventRecordService");
					data.writeString(sharedPrePackageName);
					data.writeString(date);
					remote.transact(TRANSACTION_remove_record, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
			}

			@Override
			public void updateRecord(String sharedPrePackageName, String date)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("android.app.IEventRecordService");
					data.writeString(sharedPrePackageName);
					data.writeString(date);
					remote.transact(TRANSACTION_update_record, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
			}

			@Override
			public void addRecordWithTime(String sharedPrePackageName,
					String date, long minElapsed) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try {
					data.writeInterfaceToken("android.app.IEventRecordService");
					data.writeString(sharedPrePackageName);
					data.writeString(date);
					data.writeLong(minElapsed);
					remote.transact(TRANSACTION_add_record_timestamp, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
			}
			
		}

	// Binder transaction codes, one per interface method
	static final int TRANSACTION_add_record				= (IBinder.FIRST_CALL_TRANSACTION + 0);
	/**
	 * Each code is its offset from FIRST_CALL_TRANSACTION, and both sides rely on these values, so
	 * changing one changes which method a peer built against the old values reaches.
	 */
	static final int TRANSACTION_remove_record			= (IBinder.FIRST_CALL_TRANSACTION + 1);
	static final int TRANSACTION_update_record			= (IBinder.FIRST_CALL_TRANSACTION + 2);
	static final int TRANSACTION_add_record_timestamp	= (IBinder.FIRST_CALL_TRANSACTION + 3);
	}

}
