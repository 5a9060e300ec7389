package com.moe.pushlibrary.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id and the limit-ad-tracking setting from Google Play services' advertising
 * id service. Must be called off the main thread.
 */
final class AdvertisingIdClient {

	private AdvertisingIdClient() {
	}

	static final class AdInfo {
		private final String id;
		private final int limitAdTracking;

		AdInfo(String id, int limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		/** 1 if the user limits ad tracking, 0 otherwise. */
		public int isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}

	static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// The binder wait below blocks for up to 10 seconds, which the main thread must not do.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}
		// Capacity 1. The connection callback hands the binder over, and this thread waits for it
		// in poll.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				binders.offer(service);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			// Null when the advertising id service cannot be bound.
			return null;
		}
		try {
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null) {
				return null;
			}
			// Transaction 1 reads the id. Transaction 2, with 1 written into the request, reads
			// the limit setting.
			return new AdInfo(transact(binder, 1, false).readString(), transact(binder, 2, true).readInt());
		} finally {
			// Runs on every path after a successful bind, including a timeout or a remote
			// exception.
			context.unbindService(connection);
		}
	}

	private static Parcel transact(IBinder binder, int code, boolean withFlag) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
		if (withFlag) {
			data.writeInt(1);
		}
		binder.transact(code, data, reply, 0);
		// Throws here if the service answered with an exception, before the reply is read.
		reply.readException();
		data.recycle();
		return reply;
	}
}
