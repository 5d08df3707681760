/*
 * Defines a Binder IPC contract with one call that returns a ticket string. The stub runs on the
 * serving side: it answers code 1 by calling the implementation and writing the string back. The
 * proxy runs on the calling side: it writes the interface token, sends code 1 and reads the reply.
 * asInterface returns the local object when the binder is in the same process and a proxy
 * otherwise. Both sides must agree on the descriptor and the code.
 */
package com.baidu.bpit.uuap.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HiAuthService extends IInterface {

    public static abstract class HiAuthServiceStub extends Binder implements HiAuthService {

        private static final String DESCRIPTOR = "com.baidu.bpit.uuap.aidl.IHiAuthService";
        static final int TRANSACTION_getNewHiCipherTicket = 1;

        /**
         * queryLocalInterface finds an object only if attachInterface registered it under this
         * descriptor in this process. In that case calls skip parcel marshalling entirely.
         */
        public static HiAuthService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof HiAuthService)) {
                return new HiAuthServiceProxy(binder);
            } else {
                return (HiAuthService) iInterface;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2)
                throws RemoteException {
            switch (i) {
                // This value must equal TRANSACTION_getNewHiCipherTicket, which the proxy sends.
                case 1:
                    // Rejects any parcel that does not begin with the token the proxy writes
                    // through writeInterfaceToken.
                    parcel.enforceInterface(DESCRIPTOR);
                    String newHiCipherTicket = getNewHiCipherTicket();
                    // The no-exception marker must precede the string, because the proxy calls
                    // readException before readString.
                    parcel2.writeNoException();
                    parcel2.writeString(newHiCipherTicket);
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    parcel2.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        public HiAuthServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        private static class HiAuthServiceProxy implements HiAuthService {

            private IBinder mRemote;

            HiAuthServiceProxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getNewHiCipherTicket() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking two-way call. readException rethrows any
                    // exception the remote side wrote, and both parcels return to the pool in
                    // finally.
                    mRemote.transact(TRANSACTION_getNewHiCipherTicket, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    String getNewHiCipherTicket() throws RemoteException;
}
