/*
 * Wraps the store's billing service binder so the app can set up billing, then buy, list and
 * consume in-app products. startSetup binds the service and sets mSetupDone from its
 * isBillingSupported answer. Each later operation checks that flag and claims mAsyncOperation, so
 * starting a second one before the first ends throws IllegalStateException. A purchase flow ends
 * in handleActivityResult, which must receive the activity's result. Inventory queries and
 * consumes run on an AsyncTask and end in onPostExecute. Purchase data reaches a listener or the
 * inventory only through verifiedPurchase.
 */
package cyvirel.aifargotof.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (API 3) through the store's billing service. One async operation (purchase flow,
 * inventory query, consume) runs at a time, and only once setup has succeeded. Every purchase must
 * verify against the app's public key, or it is refused.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_ERROR = -1000;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	private final Context mContext;
	private final String mSignatureBase64;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * True only after the bound service answered OK to isBillingSupported; dispose clears it.
	 */
	private boolean mSetupDone;
	/**
	 * Once set, finished background operations clear the busy flag but no longer call their
	 * listeners.
	 */
	private boolean mDisposed;
	/** The async operation in progress, or null. */
	private String mAsyncOperation;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mSignatureBase64 = base64PublicKey;
	}

	/** Binds the store's billing service and asks whether it supports in-app billing. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Unavailable is the default, so a null service is reported as BILLING_UNAVAILABLE
				// and leaves setup undone.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_ERROR;
				}
				// Any other answer, including the helper's own error code, leaves mSetupDone
				// false, so later operations throw.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, "Billing setup."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// A refused bind never calls back, so the failure is reported here, synchronously, before
		// startSetup returns.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service."));
		}
	}

	/** Unbinds the billing service; the helper can't be used afterwards. */
	public void dispose() {
		// Only a successful bind leaves a connection to release; a failed bind already set it to
		// null.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mSetupDone = false;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("Billing is not set up: can't run " + operation + ".");
		}
	}

	private void flagStartAsync(String operation) {
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't run " + operation + " while " + mAsyncOperation + " is in progress.");
		}
		mAsyncOperation = operation;
	}

	/**
	 * Called by finishPurchase and by each AsyncOperation's onPostExecute before their listeners
	 * run, so a listener may start the next operation.
	 */
	public void flagEndAsync() {
		mAsyncOperation = null;
	}

	/** Starts the store's buy intent; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		// Stored before the store call, so handleActivityResult can match the result and find the
		// listener.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		try {
			Bundle buyIntent = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntent.getInt(RESPONSE_CODE);
			// A refused buy intent ends the flow at once: the busy flag clears and the listener
			// gets no purchase.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				finishPurchase(new IabResult(response, "No buy intent."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
			// The store's screen answers through the activity's result with this request code; the
			// operation stays busy until handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			finishPurchase(new IabResult(IABHELPER_ERROR, e.toString()), null);
		}
	}

	/** Reports the purchase flow's result; returns false for another request code. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// RESULT_CANCELED maps to USER_CANCELED (1); any other non-OK result, or missing data,
		// maps to IABHELPER_ERROR (-1000); otherwise the store's RESPONSE_CODE extra is used,
		// taken as OK when absent.
		int response = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED
				: resultCode != Activity.RESULT_OK || data == null ? IABHELPER_ERROR
				: data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK) {
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			// An OK response whose purchase fails verification becomes
			// IABHELPER_VERIFICATION_FAILED (-1003), and the listener gets no purchase.
			response = purchase == null ? IABHELPER_VERIFICATION_FAILED : response;
		}
		finishPurchase(new IabResult(response, "Purchase."), purchase);
		return true;
	}

	private void finishPurchase(IabResult result, Purchase purchase) {
		flagEndAsync();
		if (mPurchaseListener != null) {
			mPurchaseListener.onIabPurchaseFinished(result, purchase);
		}
	}

	/** Lists the owned in-app purchases whose signatures verify. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Created before the task, so call() fills it on the background thread and report() hands
		// it over on the UI thread.
		final Inventory inventory = new Inventory();
		new AsyncOperation("queryInventory") {
			@Override
			IabResult call() throws RemoteException {
				Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
				int response = owned.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "No purchase list.");
				}
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists are paired by index; an entry that fails verification is dropped
				// rather than reported, so the result stays OK.
				for (int i = 0; i < data.size(); i++) {
					Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
					if (purchase != null) {
						inventory.addPurchase(purchase);
					}
				}
				return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory listed.");
			}

			@Override
			void report(IabResult result) {
				listener.onQueryInventoryFinished(result, inventory);
			}
		}.execute();
	}

	/** Consumes the purchase, so that its product can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new AsyncOperation("consume") {
			@Override
			IabResult call() throws RemoteException {
				int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				return new IabResult(response, "Consume.");
			}

			@Override
			void report(IabResult result) {
				listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}

	/** Calls the store off the UI thread; the operation ends and reports on the UI thread. */
	private abstract class AsyncOperation extends AsyncTask<Void, Void, IabResult> {
		/**
		 * Field initializers run before the constructor body, so the task keeps the service it was
		 * created with even if onServiceDisconnected later clears mService.
		 */
		final IInAppBillingService service = mService;

		AsyncOperation(String operation) {
			// Both checks run in the constructor on the caller's thread, so misuse throws where
			// the operation is started, not inside the task.
			checkSetupDone(operation);
			flagStartAsync(operation);
		}

		abstract IabResult call() throws RemoteException;

		abstract void report(IabResult result);

		@Override
		protected IabResult doInBackground(Void... params) {
			try {
				return call();
			} catch (RemoteException e) {
				return new IabResult(IABHELPER_ERROR, e.toString());
			}
		}

		@Override
		protected void onPostExecute(IabResult result) {
			flagEndAsync();
			if (!mDisposed) {
				report(result);
			}
		}
	}

	/** The purchase if its signature verifies (SHA1withRSA) against the public key, else null. */
	private Purchase verifiedPurchase(String purchaseData, String signature) {
		// Missing purchase data, signature or key count as failure without attempting
		// verification.
		if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
			return null;
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signed bytes are the purchase JSON exactly as received, in UTF-8; Purchase
			// parses it only once the signature holds.
			verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(purchaseData) : null;
		} catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
			return null;
		}
	}
}
