/*
 * Receiving side of a binder interface: it registers itself under a descriptor and routes incoming
 * transactions to dispatchTransaction, which subclasses override to decode the request and write
 * the reply.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zab extends Binder implements IInterface {

    protected boolean dispatchTransaction(
            int i,
            Parcel parcel,
            Parcel parcel2,
            int i2
    ) {
        throw null;
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Codes above 16777215 (IBinder.LAST_CALL_TRANSACTION) are system transactions; Binder
        // gets them first, and unhandled ones fall through to dispatchTransaction.
        if (i > 16777215) {
            if (super.onTransact(i, parcel, parcel2, i2)) {
                return true;
            }
        } else {
            // enforceInterface throws SecurityException when the token at the head of the parcel
            // differs from this descriptor, so requests written for another interface never reach
            // dispatchTransaction.
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(i, parcel, parcel2, i2);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected zab(String str) {
        // After this call, queryLocalInterface(str) returns this object and getInterfaceDescriptor
        // returns str, which onTransact checks incoming calls against.
        attachInterface(this, str);
    }
}
