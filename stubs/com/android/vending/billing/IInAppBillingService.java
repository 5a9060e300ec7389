// Stand-in for Google Play billing's AIDL interface (not served), with the Stub and Proxy an AIDL
// compiler makes, for the calls the app makes: SKU details, the buy intent and consuming.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /**
         * Codes here count from FIRST_CALL_TRANSACTION in this interface's order; the Play billing
         * interface declares isBillingSupported first and getPurchases between getBuyIntent and
         * consumePurchase, so its codes differ and this Proxy would not match the real service.
         */
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_getSkuDetails: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getSkuDetails(data.readInt(), data.readString(),
                            data.readString(), data.readBundle(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeBundle(result);
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getBuyIntent(data.readInt(), data.readString(),
                            data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeBundle(result);
                    return true;
                }
                case TRANSACTION_consumePurchase: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = consumePurchase(data.readInt(), data.readString(),
                            data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                    Bundle skusBundle) throws RemoteException {
                Parcel data = start();
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(type);
                data.writeBundle(skusBundle);
                return call(TRANSACTION_getSkuDetails, data).readBundle(getClass().getClassLoader());
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                    String type, String developerPayload) throws RemoteException {
                Parcel data = start();
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return call(TRANSACTION_getBuyIntent, data).readBundle(getClass().getClassLoader());
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
                    throws RemoteException {
                Parcel data = start();
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(purchaseToken);
                return call(TRANSACTION_consumePurchase, data).readInt();
            }
        }
    }
}
