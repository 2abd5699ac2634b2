/*
 * Defines a Binder contract for a service that takes zip-file jobs, with a hand-written Stub and
 * Proxy in the AIDL pattern. A client gets an IUnZipService from Stub.asInterface: inside the
 * service's process this is the Stub implementation itself, and elsewhere it is a Proxy. The Proxy
 * writes the interface token and the arguments into a Parcel, calls transact with a per-method
 * code, then reads back an exception marker and any result. Binder delivers that Parcel to
 * Stub.onTransact, which checks the token, reads the arguments in the same order, calls the
 * abstract method and writes the reply. The Proxy write order, the transaction codes and the
 * onTransact read order must change together.
 */
package org.test.flashtest.serviceback.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Contract shared by the in-process Stub implementation and the Proxy, so callers use it the same
 * way whether the service runs in their process or another.
 */
public interface IUnZipService extends IInterface {
	
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements
			IUnZipService {

		private static class Proxy implements IUnZipService {
			/**
			 * Binder handed to asInterface; every transact goes through it, and asBinder returns
			 * it unchanged.
			 */
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public void cancelTask() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token lets enforceInterface in onTransact reject a Parcel meant for
					// another interface, so every Proxy method writes it before any argument.
					_data
							.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					// Flags 0 make the call synchronous, so this thread blocks until the service
					// side has filled _reply.
					this.remote.transact(TRANSACTION_cancelTask, _data, _reply, 0);
					// Rethrows an exception the service side wrote in place of writeNoException;
					// every method reads this marker before reading any result, which keeps later
					// reads at the right position.
					_reply.readException();
				} finally {
					// Recycling in finally returns both Parcels to the pool even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void updateNotice(int fid, String notice) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					// fid goes before notice, matching the readInt then readString in the
					// TRANSACTION_updateNotice case.
					_data.writeInt(fid);
					_data.writeString(notice);
					remote.transact(TRANSACTION_updateNotice, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}				
			}

			public void unregisterCallback(IUnZipCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data
							.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					// Only cb's binder crosses the process; the service side rewraps it through
					// IUnZipCallback.Stub.asInterface before calling unregisterCallback.
					_data.writeStrongInterface(cb);
					this.remote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void registerCallback(IUnZipCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					_data.writeStrongInterface(cb);
					remote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * The interface method declares no RemoteException, so a failed transaction is
			 * reported as false, the same value as a real negative answer.
			 */
			public boolean isPaused() {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data
							.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					this.remote.transact(TRANSACTION_isPaused, _data, _reply, 0);
					_reply.readException();
					// Booleans travel as ints: onTransact writes 1 or 0, and any nonzero value
					// reads as true.
					return _reply.readInt() != 0;
				} catch (RemoteException e) {
					return false;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void clearHistory() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data
							.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					this.remote.transact(TRANSACTION_clearHistory, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public List listErrors() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					this.remote.transact(TRANSACTION_listErrors, _data, _reply, 0);
					_reply.readException();
					// Elements are rebuilt with this class's loader, so they must be types that
					// loader can resolve.
					return _reply.readArrayList(this.getClass().getClassLoader());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * The four arguments go out in parameter order, and the int the service's extractEntry
			 * returns comes back after the exception marker.
			 */
			public int extractEntry(String zipFile, String zipPath, int zipPathType,
					String destFolder) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					_data.writeString(zipFile);
					_data.writeString(zipPath);
					_data.writeInt(zipPathType);
					_data.writeString(destFolder);
					this.remote.transact(TRANSACTION_extractEntry, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public List listFiles() {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data
							.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					this.remote.transact(TRANSACTION_listFiles, _data, _reply, 0);
					_reply.readException();
					return _reply
							.readArrayList(getClass().getClassLoader());
				} catch (RemoteException e) {
					return null;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Returns the remote binder, so this proxy can be written into another Parcel or
			 * compared by binder.
			 */
			public IBinder asBinder() {
				return remote;
			}

			public void setPriority(int priority) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data
							.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					_data.writeInt(priority);
					this.remote.transact(TRANSACTION_setPriority, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isFinished() {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data
							.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					this.remote.transact(TRANSACTION_isFinished, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} catch (RemoteException e) {
					return false;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
            public void cancelAllWorks() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
                    // No arguments and no result; only the exception marker is read back.
                    this.remote.transact(TRANSACTION_cancelAllWorks, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            /**
             * Unlike isPaused and isFinished, this lets a RemoteException propagate, because the
             * interface method declares it.
             */
            public boolean isRunning() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					this.remote.transact(TRANSACTION_isRunning, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void clearCache() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					this.remote.transact(TRANSACTION_clearCache, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				
			}

			/**
			 * Same reply layout as listErrors: the exception marker, then a list written by
			 * writeList.
			 */
			public List listTasks() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					this.remote.transact(TRANSACTION_listTasks, _data, _reply, 0);
					_reply.readException();
					return _reply.readArrayList(this.getClass().getClassLoader());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Nine values are written in parameter order, with fastMode sent as 1 or 0 and
			 * splitSize as a long. Any change to this sequence must be mirrored in the
			 * TRANSACTION_startUnzip case, or every later read on the service side shifts.
			 */
			public int startUnzip(String zipFile, String folder, List itemList,
					int cmd, String charset, String password, int level,
					long splitSize, boolean fastMode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					_data.writeString(zipFile);
					_data.writeString(folder);
					// writeList tags each element with its type, so items must be values a Parcel
					// can write, such as strings or Parcelables.
					_data.writeList(itemList);
					_data.writeInt(cmd);
					_data.writeString(charset);
					_data.writeString(password);
					_data.writeInt(level);
					_data.writeLong(splitSize);
					_data.writeInt(fastMode ? 1 : 0);
					this.remote.transact(TRANSACTION_startUnzip, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * fid1 is sent as a single int and reaches the service's removeTask unchanged.
			 */
			public void removeTask(int fid1) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
					_data.writeInt(fid1);
					this.remote.transact(TRANSACTION_removeTask, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}				
			}
		}

		/**
		 * Proxy passes these codes to transact(), and onTransact() switches on them.
		 * FIRST_CALL_TRANSACTION is 1, so isRunning is 1 and unregisterCallback is 17.
		 */
		static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 16;
		/**
		 * Each code must be unique and lie from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION.
		 * The offsets here run from 0 to 16 out of declaration order, so 17 is the next unused
		 * one.
		 */
		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_isPaused = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_clearHistory = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_listErrors = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_extractEntry = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_listFiles = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_setPriority = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_isFinished = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_cancelAllWorks = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_clearCache = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_listTasks = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_startUnzip = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_removeTask = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_cancelTask = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_updateNotice = IBinder.FIRST_CALL_TRANSACTION + 11;

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering this object under the descriptor is what lets queryLocalInterface in
			// asInterface return it directly within the same process.
			this.attachInterface(this,
					"org.test.flashtest.serviceback.interfaces.IUnZipService");
		}

		/**
		 * Cast an IBinder object into an
		 * org.test.flashtest.serviceback.interfaces.IUnZipService interface,
		 * generating a proxy if needed.
		 */
		public static IUnZipService asInterface(IBinder obj) {
			// A null binder yields a null interface rather than a Proxy around null.
			if (obj == null) {
				return null;
			}
			// When obj lives in this process, this returns the Stub registered by attachInterface,
			// so local callers skip Parcels entirely.
			IInterface iin = obj
					.queryLocalInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
			if (((iin != null) && (iin instanceof IUnZipService))) {
				return (IUnZipService) iin;
			}

			// Otherwise obj is a remote binder, and each call wraps it in a new Proxy.
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Runs in the service process for each incoming call. It returns true once a case has
		 * written the reply and hands any other code to Binder.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {

			// Only user-defined codes carry the token Proxy writes; system codes such as
			// INTERFACE_TRANSACTION lie outside 1..0xFFFFFF and are handled without it.
			// enforceInterface throws SecurityException when the token does not match.
			if ((code >= 1) && (code <= 0xFFFFFF)) { 
				data
						.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
			}

			switch (code) {

			// Answers descriptor queries from the Binder framework with the same string Proxy
			// writes as its token.
			case INTERFACE_TRANSACTION:
				reply
						.writeString("org.test.flashtest.serviceback.interfaces.IUnZipService");
				return true;
			case TRANSACTION_unregisterCallback:
				// The callback arrives as a binder and is turned back into an IUnZipCallback
				// before the implementation sees it.
				this.unregisterCallback(IUnZipCallback.Stub
								.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_registerCallback:
				this.registerCallback(IUnZipCallback.Stub
								.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_isPaused:
				boolean _result = this.isPaused();
				reply.writeNoException();
				// Marker first, then the result, matching readException followed by readInt in
				// Proxy.isPaused.
				reply.writeInt(((_result) ? 1 : 0));
				return true;
			case TRANSACTION_clearHistory:
				this.clearHistory();
				reply.writeNoException();
				return true;
			case TRANSACTION_listErrors:
				List _result2 = this.listErrors();
				reply.writeNoException();
				// writeList sends the elements in order; Proxy rebuilds them with readArrayList,
				// and a null list is sent as null.
				reply.writeList(_result2);				
				return true;
			case TRANSACTION_extractEntry:	
				// Java evaluates arguments left to right, so the reads run in the order Proxy
				// wrote them: zipFile, zipPath, zipPathType, destFolder.
				int __result = this.extractEntry(data.readString(),
						data.readString(), data.readInt(), data.readString());
				reply.writeNoException();
				reply.writeInt(__result);
				return true;
			case TRANSACTION_listFiles:
				List _result3 = this.listFiles();
				reply.writeNoException();
				reply.writeList(_result3);
				return true;
			case TRANSACTION_setPriority:
				this.setPriority(data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_isFinished:
				boolean _result4 = this.isFinished();
				reply.writeNoException();
				reply.writeInt(((_result4) ? 1 : 0));
				return true;
            case TRANSACTION_cancelAllWorks:
                this.cancelAllWorks();
                reply.writeNoException();
                return true;
			case TRANSACTION_isRunning:
				boolean _rArg = this.isRunning();
				reply.writeNoException();
				reply.writeInt(_rArg ? 1 : 0);
				return true;
			case TRANSACTION_clearCache:
				this.clearCache();
				reply.writeNoException();
				return true;
			case TRANSACTION_listTasks:
				List _rList = this.listTasks();
				reply.writeNoException();
				reply.writeList(_rList);
				return true;
			case TRANSACTION_startUnzip:
				// The same left-to-right rule makes these nine reads mirror Proxy.startUnzip; the
				// item list comes back as an ArrayList built with this class's loader, and the
				// final int becomes fastMode.
				int _rStart = this.startUnzip(data.readString(), data.readString(),
						data.readArrayList(this.getClass().getClassLoader()),
						data.readInt(), data.readString(), data.readString(),
						data.readInt(), data.readLong(), data.readInt() != 0);
				reply.writeNoException();
				reply.writeInt(_rStart);
				return true;
			case TRANSACTION_removeTask:
				this.removeTask(data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_cancelTask:
				this.cancelTask();
				reply.writeNoException();
				return true;
			case TRANSACTION_updateNotice:
				// Reads fid, then notice, the order Proxy.updateNotice writes them.
				this.updateNotice(data.readInt(), data.readString());
				reply.writeNoException();
				return true;				
			}
			// Unknown codes go to Binder, which handles its own standard codes and returns false
			// for the rest.
			return super.onTransact(code, data, reply, flags);
		}
	}
		
	public void cancelTask()
            throws RemoteException;
	
	public void updateNotice(int fid, String notice)
            throws RemoteException;
	
	public void unregisterCallback(IUnZipCallback cb)
			throws RemoteException;

	public void registerCallback(IUnZipCallback cb)
			throws RemoteException;

	/**
	 * Declared without RemoteException, as are listFiles and isFinished, so their Proxy versions
	 * turn a transport failure into false or null instead of throwing.
	 */
	public boolean isPaused();

	public void clearHistory()
			throws RemoteException;

	public List listErrors()
			throws RemoteException;

	public int extractEntry(String zipFile, String zipPath, int zipPathType,
			String destFolder) throws RemoteException;

	public List listFiles();

	public void setPriority(int priority) throws RemoteException;

	public boolean isFinished();

    public void cancelAllWorks() throws RemoteException;
    
    public boolean isRunning()
            throws RemoteException;

    public void clearCache()
            throws RemoteException;
    
    public List listTasks()
            throws RemoteException;

    /**
     * Proxy and onTransact both depend on this exact parameter order, so reordering parameters
     * here means changing both.
     */
    public int startUnzip(String zipFile, String folder, List itemList,
            int cmd, String charset, String password, int level,
            long splitSize, boolean fastMode)
            throws RemoteException;

    public void removeTask(int fid) throws RemoteException;
	
	/**
	 * Default implementation for IUnZipService.
	 */
	public static class Default implements IUnZipService {
		/** {@inheritDoc} */
		public void unregisterCallback(IUnZipCallback cb)
				throws RemoteException {
		}

		public void cancelTask()
                throws RemoteException {
		}

		public void updateNotice(int fid, String notice)
                throws RemoteException {
		}
		
		/** {@inheritDoc} */
		public void registerCallback(
				IUnZipCallback cb) throws RemoteException {
		}

		/** {@inheritDoc} */
		public boolean isPaused() {
			// Every query in Default answers false, 0 or null, and every command returns with no
			// effect. These match the values Proxy returns for a failed isPaused, isFinished or
			// listFiles.
			return false;
		}

		/** {@inheritDoc} */
		public void clearHistory() throws RemoteException {
		}

		/** {@inheritDoc} */
		public List listErrors()
				throws RemoteException {
			return null;
		}

		/** {@inheritDoc} */
		public int extractEntry(String zipFile, String zipPath, int zipPathType,
				String destFolder) throws RemoteException {
			return 0;
		}

		/** {@inheritDoc} */
		public List listFiles() {
			return null;
		}
		
		public void setPriority(int priority) throws RemoteException {
		}

		/** {@inheritDoc} */
		public boolean isFinished() {
			return false;
		}
		
        public void cancelAllWorks() throws RemoteException {}

        public boolean isRunning()
                throws RemoteException {
            return false;
        }

        public void clearCache()
                throws RemoteException {
        }
        
        public List listTasks()
                throws RemoteException {
            return null;
        }

        public int startUnzip(String zipFile, String folder, List itemList,
                int cmd, String charset, String password, int level,
                long splitSize, boolean fastMode)
                throws RemoteException {
            // Both startUnzip and extractEntry return 0 here, so by value alone a caller cannot
            // tell this from a service that really answered 0.
            return 0;
        }

        public void removeTask(int fid) throws RemoteException {}
		/** {@inheritDoc} */
		public IBinder asBinder() {
			// No binder backs Default, so writing it with writeStrongInterface sends a null
			// binder.
			return null;
		}
	}

}
