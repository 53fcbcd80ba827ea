/*
 * Carries download and upload measurement results across processes over a binder, each call
 * passing a timestamp, an average throughput and a points value. Default does nothing; Stub is the
 * receiving side, decoding each transaction code from a Parcel and calling the matching method;
 * Proxy is the calling side, packing the arguments into a Parcel and sending them with transact.
 * asInterface picks between the local object and a Proxy, and both sides must use the same
 * descriptor and the same argument order.
 */
package com.pelnevel.appanalyzer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MeasurementListener extends android.os.IInterface {

    /**
     * Does nothing, and asBinder returns null, so it has no binder to hand to another process.
     */
    class Default implements MeasurementListener {
        @Override
        public void onDownloadMeasurement(long timestamp, long averageThroughputBps, double throughputPoints) throws RemoteException {

        }

        @Override
        public void onUploadMeasurement(long timestamp, long averageThroughputBps, double throughputPoints) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    void onDownloadMeasurement(long timestamp, long averageThroughputBps, double throughputPoints) throws RemoteException;

    void onUploadMeasurement(long timestamp, long averageThroughputBps, double throughputPoints) throws RemoteException;

    abstract class Stub extends Binder implements MeasurementListener {
        /**
         * Interface token that Proxy writes and enforceInterface checks; both sides must use the
         * same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.pelnevel.appanalyzer.MeasurementListener";
        /**
         * Both sides must agree on these codes, which count up from FIRST_CALL_TRANSACTION in
         * method order.
         */
        static final int TRANSACTION_onDownloadMeasurement = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onUploadMeasurement = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it for
            // same-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a com.pelnevel.appanalyzer.MeasurementListener interface,
         * generating a proxy if needed.
         */
        public static MeasurementListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A same-process binder yields the object itself, so calls skip parceling; otherwise a
            // Proxy wraps the remote binder. A null binder gives null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof MeasurementListener)) {
                return ((MeasurementListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's query for the interface descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onDownloadMeasurement: {
                    // Rejects the call if the caller's token differs from DESCRIPTOR; arguments
                    // are then read in the order Proxy writes them: timestamp,
                    // averageThroughputBps, throughputPoints.
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    double _arg2;
                    _arg2 = data.readDouble();
                    this.onDownloadMeasurement(_arg0, _arg1, _arg2);
                    // Writes the no-exception header that Proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onUploadMeasurement: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    double _arg2;
                    _arg2 = data.readDouble();
                    this.onUploadMeasurement(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Other codes go to Binder, which handles its own system transactions and
                    // reports the rest as unhandled.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements MeasurementListener {
            /**
             * Process-wide fallback used when transact reports the code was not handled; set at
             * most once through setDefaultImpl.
             */
            public static MeasurementListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onDownloadMeasurement(long timestamp, long averageThroughputBps, double throughputPoints)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    _data.writeLong(timestamp);
                    _data.writeLong(averageThroughputBps);
                    _data.writeDouble(throughputPoints);
                    // Flags 0 makes a blocking call that waits for the reply.
                    boolean _status = mRemote.transact(TRANSACTION_onDownloadMeasurement, _data, _reply, 0);
                    // false from transact means the remote side did not handle the code; the call
                    // then goes to the default implementation if one is set, otherwise on to
                    // readException.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onDownloadMeasurement(timestamp, averageThroughputBps, throughputPoints);
                        return;
                    }
                    // Rethrows any exception the remote side recorded in the reply.
                    _reply.readException();
                } finally {
                    // Both parcels return to the pool in finally, also on the early return and
                    // when an exception is thrown.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onUploadMeasurement(long timestamp, long averageThroughputBps, double throughputPoints)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    _data.writeLong(timestamp);
                    _data.writeLong(averageThroughputBps);
                    _data.writeDouble(throughputPoints);
                    boolean _status = mRemote.transact(TRANSACTION_onUploadMeasurement, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onUploadMeasurement(timestamp, averageThroughputBps, throughputPoints);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(MeasurementListener impl) {
            // Once a default is set, any further call throws, even with null; null on its own
            // returns false and sets nothing.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static MeasurementListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
