// Stand-in for com.android.vending.billing.IInAppBillingService, the Google Play in-app billing
// AIDL interface (no registry serves it), written out as the Java the AIDL compiler makes, with
// only the calls the app uses. The transaction codes keep Play's order (code 1, the unused
// isBillingSupported, is left out).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Play billing calls: product details, buy intent, owned purchases and consumption.
 */
public interface IInAppBillingService extends IInterface
{
	/**
	 * Base of a billing service binder: unmarshals calls for the implementation, and asInterface
	 * wraps a remote binder in a Proxy that marshals them.
	 */
	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService)
			{
				return (IInAppBillingService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getSkuDetails:
				{
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String type = data.readString();
					Bundle skusBundle = ReadBundle(data);
					Bundle result = this.getSkuDetails(apiVersion, packageName, type, skusBundle);
					reply.writeNoException();
					WriteBundle(reply, result);
					return true;
				}
				case TRANSACTION_getBuyIntent:
				{
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String sku = data.readString();
					String type = data.readString();
					String developerPayload = data.readString();
					Bundle result = this.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
					reply.writeNoException();
					WriteBundle(reply, result);
					return true;
				}
				case TRANSACTION_getPurchases:
				{
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String type = data.readString();
					String continuationToken = data.readString();
					Bundle result = this.getPurchases(apiVersion, packageName, type, continuationToken);
					reply.writeNoException();
					WriteBundle(reply, result);
					return true;
				}
				case TRANSACTION_consumePurchase:
				{
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String purchaseToken = data.readString();
					int result = this.consumePurchase(apiVersion, packageName, purchaseToken);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			}
			// Play's service also answers the isBillingSupported call on FIRST_CALL_TRANSACTION.
			// This stub has no case for that code, so super.onTransact handles it and returns
			// false.
			return super.onTransact(code, data, reply, flags);
		}

		static Bundle ReadBundle(Parcel parcel)
		{
			if (parcel.readInt() != 0)
			{
				return Bundle.CREATOR.createFromParcel(parcel);
			}
			return null;
		}

		static void WriteBundle(Parcel parcel, Bundle bundle)
		{
			if (bundle != null)
			{
				parcel.writeInt(1);
				bundle.writeToParcel(parcel, 0);
			}
			else
			{
				parcel.writeInt(0);
			}
		}

		private static class Proxy implements IInAppBillingService
		{
			private final IBinder remote;

			Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return remote;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(type);
					WriteBundle(data, skusBundle);
					remote.transact(TRANSACTION_getSkuDetails, data, reply, 0);
					reply.readException();
					return ReadBundle(reply);
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(sku);
					data.writeString(type);
					data.writeString(developerPayload);
					remote.transact(TRANSACTION_getBuyIntent, data, reply, 0);
					reply.readException();
					return ReadBundle(reply);
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(type);
					data.writeString(continuationToken);
					remote.transact(TRANSACTION_getPurchases, data, reply, 0);
					reply.readException();
					return ReadBundle(reply);
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(purchaseToken);
					remote.transact(TRANSACTION_consumePurchase, data, reply, 0);
					reply.readException();
					return reply.readInt();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	/**
	 * Bundle: "RESPONSE_CODE" int, "DETAILS_LIST" ArrayList of product JSON strings.
	 */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/**
	 * Bundle: "RESPONSE_CODE" int, "BUY_INTENT" PendingIntent (absent when the buy is refused).
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/**
	 * Bundle: "RESPONSE_CODE" int, "INAPP_PURCHASE_DATA_LIST" and "INAPP_DATA_SIGNATURE_LIST"
	 * parallel ArrayLists of strings.
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/**
	 * Returns the response code, 0 when the purchase was consumed.
	 */
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
