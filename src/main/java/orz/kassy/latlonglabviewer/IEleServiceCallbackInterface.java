/*
 * Carries the download result from the elevation service back to a client over Binder IPC, through
 * a single onFinishDownload(int) call. The client implements Stub and passes it to
 * registerCallback, and the service holds whatever Stub.asInterface returned for it and calls
 * onFinishDownload with RESULT_SUCCESS or RESULT_FAILURE. The Proxy writes the interface token and
 * the int into a Parcel, and onTransact reads them back in that order before dispatching.
 */
package orz.kassy.latlonglabviewer;

public interface IEleServiceCallbackInterface extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements orz.kassy.latlonglabviewer.IEleServiceCallbackInterface {
        private static final java.lang.String DESCRIPTOR = "orz.kassy.latlonglabviewer.IEleServiceCallbackInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an orz.kassy.latlonglabviewer.IEleServiceCallbackInterface interface,
         * generating a proxy if needed.
         */
        public static orz.kassy.latlonglabviewer.IEleServiceCallbackInterface asInterface(android.os.IBinder obj) {
            // In the client's own process this returns the Stub itself, so onFinishDownload runs
            // directly without parceling.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof orz.kassy.latlonglabviewer.IEleServiceCallbackInterface))) {
                return ((orz.kassy.latlonglabviewer.IEleServiceCallbackInterface) iin);
            }
            return new orz.kassy.latlonglabviewer.IEleServiceCallbackInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                // Checks the token, then reads the single int result that Proxy.onFinishDownload
                // wrote.
                case TRANSACTION_onFinishDownload: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onFinishDownload(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements orz.kassy.latlonglabviewer.IEleServiceCallbackInterface {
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

            /**
             * Blocks the calling thread until the client's onFinishDownload returns, because the
             * transaction is not one-way; in the service that thread runs onPostExecute.
             */
            @Override
            public void onFinishDownload(int result) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    mRemote.transact(Stub.TRANSACTION_onFinishDownload, _data, _reply, 0);
                    // Rethrows an exception the client wrote into the reply; the service's
                    // onPostExecute catches RemoteException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * With only one call, its code is FIRST_CALL_TRANSACTION itself, and both sides must agree
         * on it.
         */
        static final int TRANSACTION_onFinishDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void onFinishDownload(int result) throws android.os.RemoteException;
}
