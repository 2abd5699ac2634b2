/*
 * Defines the callback through which extraction progress and results are reported across a Binder
 * connection. Stub is what a receiver extends: onTransact unpacks each incoming transaction code
 * into a call on the matching method. Proxy is what a sender holds: each method writes the
 * interface token and its arguments into a Parcel, sends it with transact and rethrows any
 * exception the receiver reported. The write order in each Proxy method must match the read order
 * in the matching onTransact case, and both sides must agree on the TRANSACTION_ codes. Default is
 * an implementation whose methods do nothing.
 */
package org.test.flashtest.serviceback.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUnZipCallback extends IInterface {
	void onFileStart(String fileName, int workId) throws RemoteException;

	void onFileError(String fileName, int workId) throws RemoteException;

	void onProgress(int id, long currentSize, long totalSize, long currentCount, long totalCount, int errorCode) throws RemoteException;

	void onSetProgress(int currentWork, int id) throws RemoteException;

	void onComplete(int workId, int resultCode, String message) throws RemoteException;

	void onStateChanged(int currentWork) throws RemoteException;

	public static abstract class Stub extends Binder implements IUnZipCallback {
		/**
		 * The interface token written by every Proxy call and checked by onTransact; both
		 * processes must use the same string.
		 */
		private static final String DESCRIPTOR = "org.test.flashtest.serviceback.interfaces.IUnZipCallback";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IUnZipCallback interface, generating a proxy if needed.
		 */
		public static org.test.flashtest.serviceback.interfaces.IUnZipCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface returns the Stub itself when the binder lives in this process,
			// so calls go straight to it without marshalling; otherwise a Proxy wraps the remote
			// binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof org.test.flashtest.serviceback.interfaces.IUnZipCallback))) {
				return ((org.test.flashtest.serviceback.interfaces.IUnZipCallback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// every user call transaction carries the interface token
			if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
				// enforceInterface throws a SecurityException when the caller's token differs from
				// DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
				// INTERFACE_TRANSACTION lies outside the user call range, so it is answered with
				// the descriptor without a token check.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onFileStart:
					// Arguments are read in the order Proxy.onFileStart writes them: the string
					// first, then the int.
					String _arg0_onfilestart = data.readString();
					int _arg1_onbegin = data.readInt();
					this.onFileStart(_arg0_onfilestart, _arg1_onbegin);
					// writeNoException marks success so the Proxy's readException returns
					// normally.
					reply.writeNoException();
					return true;
				case TRANSACTION_onFileError:
					String _arg0_onfileerror = data.readString();
					int _arg1_onfileerror = data.readInt();
					this.onFileError(_arg0_onfileerror, _arg1_onfileerror);
					reply.writeNoException();
					return true;
				case TRANSACTION_onProgress:
					// Six values arrive in Proxy.onProgress order: id, the two sizes, the two
					// counts, then the error code; a mismatch would silently shift values between
					// parameters.
					int _arg0_onprogress = data.readInt();
					long _arg1_onprogress = data.readLong();
					long _arg2_onprogress = data.readLong();
					long _arg3_onprogress = data.readLong();
					long _arg4_onprogress = data.readLong();
					int _arg5_onprogress = data.readInt();
					this.onProgress(_arg0_onprogress, _arg1_onprogress, _arg2_onprogress, _arg3_onprogress, _arg4_onprogress, _arg5_onprogress);
					reply.writeNoException();
					return true;
				case TRANSACTION_onSetProgress:
					int _arg0_onsetprogress = data.readInt();
					int _arg1_onsetprogress = data.readInt();
					this.onSetProgress(_arg0_onsetprogress, _arg1_onsetprogress);
					reply.writeNoException();
					return true;
				case TRANSACTION_onStateChanged:
					int _arg0_onstatechanged = data.readInt();
					this.onStateChanged(_arg0_onstatechanged);
					reply.writeNoException();
					return true;
				case TRANSACTION_onComplete:
					int _arg0_oncomplete = data.readInt();
					int _arg1_oncomplete = data.readInt();
					String _arg2_oncomplete = data.readString();
					this.onComplete(_arg0_oncomplete, _arg1_oncomplete, _arg2_oncomplete);
					reply.writeNoException();
					return true;
			}
			// Codes not handled here go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION; renumbering one breaks any peer
		 * still using the old numbers.
		 */
		static final int TRANSACTION_onFileStart		= (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onFileError		= (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onProgress			= (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onSetProgress		= (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onStateChanged		= (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_onComplete			= (IBinder.FIRST_CALL_TRANSACTION + 5);

		/** A proxy for the IUnZipCallback interface. */
		private static class Proxy implements org.test.flashtest.serviceback.interfaces.IUnZipCallback {
			/**
			 * Remote binder that every call is sent through; asBinder returns it so the proxy can
			 * be passed on.
			 */
			private IBinder remote;

			/**
			 * Construct the proxy using the default remote handle.
			 */
			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public void onFileStart(String path, int workId) throws RemoteException {
				// Parcels come from the shared pool and are recycled in finally, even when
				// transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(path);
					data.writeInt(workId);
					// Flags 0 makes this a blocking two-way call: the sender waits until the
					// receiver's onFileStart returns.
					this.remote.transact(TRANSACTION_onFileStart, data, reply, 0);
					// readException rethrows on this side any exception the receiver recorded in
					// the reply.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onFileError(String path, int workId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(path);
					data.writeInt(workId);
					this.remote.transact(TRANSACTION_onFileError, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onProgress(int id, long currentSize, long totalSize, long currentCount, long totalCount, int errorCode)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(id);
					data.writeLong(currentSize);
					data.writeLong(totalSize);
					data.writeLong(currentCount);
					data.writeLong(totalCount);
					data.writeInt(errorCode);
					// Also blocking, so the calling thread waits for the receiver to handle each
					// progress report.
					this.remote.transact(TRANSACTION_onProgress, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onSetProgress(int currentWork, int workTotal) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(currentWork);
					data.writeInt(workTotal);
					this.remote.transact(TRANSACTION_onSetProgress, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onStateChanged(int status) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(status);
					this.remote.transact(TRANSACTION_onStateChanged, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onComplete(int id, int status, String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(id);
					data.writeInt(status);
					// The message string comes last, after the two ints, matching the reads in the
					// onComplete case.
					data.writeString(message);
					this.remote.transact(TRANSACTION_onComplete, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

		}
	}

	/** Default implementation of IUnZipCallback that does nothing. */
	public static class Default implements IUnZipCallback {
		@Override
		public void onFileStart(String fileName, int workId) {
		}

		@Override
		public void onFileError(String fileName, int workId) {
		}

		@Override
		public void onProgress(int id, long currentSize, long totalSize, long currentCount, long totalCount, int errorCode) {
		}

		@Override
		public void onSetProgress(int currentWork, int id) {
		}

		@Override
		public void onComplete(int workId, int resultCode, String message) {
		}

		@Override
		public void onStateChanged(int currentWork) {
		}

		@Override
		public IBinder asBinder() {
			// No binder stands behind this object, so it has none to return.
			return null;
		}
	}
}
