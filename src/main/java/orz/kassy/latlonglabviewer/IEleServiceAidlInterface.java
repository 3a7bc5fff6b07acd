/*
 * Lets a client, in another process or the same one, register and unregister a callback object
 * with the elevation download service over Binder IPC. The service side extends Stub and
 * implements the two methods. The client calls Stub.asInterface on the IBinder it got from binding
 * and receives either the local Stub itself or a Proxy. The Proxy writes the interface token and
 * the callback's binder into a Parcel and sends it with a transaction code, and Stub.onTransact
 * reads them back in the same order and dispatches to the matching method.
 */
package orz.kassy.latlonglabviewer;

public interface IEleServiceAidlInterface extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements orz.kassy.latlonglabviewer.IEleServiceAidlInterface {
        private static final java.lang.String DESCRIPTOR = "orz.kassy.latlonglabviewer.IEleServiceAidlInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an orz.kassy.latlonglabviewer.IEleServiceAidlInterface interface,
         * generating a proxy if needed.
         */
        public static orz.kassy.latlonglabviewer.IEleServiceAidlInterface asInterface(android.os.IBinder obj) {
            // A null binder maps to a null interface; within the same process queryLocalInterface
            // finds the Stub itself, so calls skip parceling entirely.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof orz.kassy.latlonglabviewer.IEleServiceAidlInterface))) {
                return ((orz.kassy.latlonglabviewer.IEleServiceAidlInterface) iin);
            }
            return new orz.kassy.latlonglabviewer.IEleServiceAidlInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches an incoming transaction by its code; each case checks the interface token
         * written by Proxy before reading arguments, and unknown codes fall through to Binder's
         * own handling.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers Binder's interface-descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(descriptor);
                    orz.kassy.latlonglabviewer.IEleServiceCallbackInterface _arg0;
                    // The callback arrives as a binder and is wrapped back into a callback
                    // interface; a null binder yields a null callback.
                    _arg0 = orz.kassy.latlonglabviewer.IEleServiceCallbackInterface.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(descriptor);
                    orz.kassy.latlonglabviewer.IEleServiceCallbackInterface _arg0;
                    _arg0 = orz.kassy.latlonglabviewer.IEleServiceCallbackInterface.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the interface: each call marshals its argument into a Parcel and blocks
         * on a synchronous transact, since flags are 0 rather than one-way.
         */
        private static class Proxy implements orz.kassy.latlonglabviewer.IEleServiceAidlInterface {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerCallback(orz.kassy.latlonglabviewer.IEleServiceCallbackInterface callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which onTransact turns back into
                    // null.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // Rethrows, on the caller's side, an exception the service wrote into the
                    // reply; on success the reply holds only the no-exception marker.
                    _reply.readException();
                } finally {
                    // Both parcels come from a shared pool and are returned in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(orz.kassy.latlonglabviewer.IEleServiceCallbackInterface callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION, and Proxy and onTransact must use the same value
         * for each method, or a call reaches the wrong case.
         */
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public void registerCallback(orz.kassy.latlonglabviewer.IEleServiceCallbackInterface callback) throws android.os.RemoteException;

    public void unregisterCallback(orz.kassy.latlonglabviewer.IEleServiceCallbackInterface callback) throws android.os.RemoteException;
}
