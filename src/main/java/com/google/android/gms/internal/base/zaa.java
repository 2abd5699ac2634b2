/*
 * Wraps a remote IBinder and a descriptor string so subclasses can send transactions for that
 * interface. A subclass first calls obtainAndWriteInterfaceToken, writes its arguments into the
 * returned parcel, and then passes it with a code to one of the three transact helpers. The
 * helpers that wait for a reply call readException, so a failure reported by the remote side
 * surfaces here as an exception.
 */
package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy side of a binder interface; every request parcel starts with the token descriptor, and each call
 * recycles the request parcel itself.
 */
public class zaa implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected final Parcel obtainAndWriteInterfaceToken() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(descriptor);
        return obtain;
    }

    /**
     * Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is passed and the call returns without
     * waiting for the remote side.
     */
    protected final void transactOneway(int i, Parcel parcel) {
        try {
            try {
                remote.transact(i, parcel, null, 1);
            } finally {
                parcel.recycle();
            }
        } catch (Throwable thrown) {
            // passes the checked RemoteException on without declaring it
            throw rethrow$(thrown);
        }
    }

    /**
     * The returned reply belongs to the caller, who must recycle it after reading. On a
     * RuntimeException, including one raised by readException, the reply is recycled here before
     * the exception is rethrown.
     */
    protected final Parcel transactAndReadException(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            remote.transact(i, parcel, obtain, 0);
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Both parcels are recycled on every path here, so there is nothing for the caller to release.
     */
    protected final void transactAndReadExceptionReturnVoid(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            remote.transact(i, parcel, obtain, 0);
            obtain.readException();
        } finally {
            parcel.recycle();
            obtain.recycle();
        }
    }

    protected zaa(IBinder iBinder, String str) {
        this.remote = iBinder;
        this.descriptor = str;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    /**
     * The cast to T is unchecked and erased at runtime, so any Throwable passes through unchanged.
     * The RuntimeException return type lets callers write "throw rethrow$(...)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
