/*
 * Binds to the Play Store in-app billing service when constructed and keeps the bound interface in
 * billingService, which serviceConnection sets and clears. Buying goes from buyOrShowPremium to
 * startPurchase, which gets a buy intent on a background task and launches it with request code
 * 1001; the host activity must pass that result to handleActivityResult, which checks the product
 * id, sets the stored premium flag and notifies the listener. restorePurchases asks the service
 * for owned items, refreshes the saved price and sets or clears the premium flag. Until the bind
 * completes, restoring does nothing and buying shows an error, which is why
 * restorePurchasesDelayed waits. unbind releases the connection.
 */
package com.beldario.appid413.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid413.R;
import com.beldario.appid413.callbacks.PlayerCallbacks;
import com.beldario.appid413.helper.FlurryUtil;
import com.beldario.appid413.helper.LogUtils;
import com.beldario.appid413.helper.Prefs;
import com.beldario.appid413.helper.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

	/**
	 * Null until onServiceConnected runs and again after a disconnect; while null,
	 * restorePurchases and loadPrice do nothing and startPurchase ends in its catch-all.
	 */
	private IInAppBillingService billingService;
	/**
	 * Optional; each notification first checks it for null.
	 */
	private PlayerCallbacks listener;
	/**
	 * Regular product id; it is the only id whose price loadPrice looks up.
	 */
	private String skuId = "offline_map_access413";
	/**
	 * Either this or skuId counts as premium when restoring and when validating a purchase.
	 */
	private String saleSkuId = "offline_map_access_sale";
	/**
	 * When true, pressing OK on the already-premium or error dialog finishes context, which must
	 * then be an Activity.
	 */
	private boolean finishOnClose = false;
	private Context context;

	public BillingHelper(Context context, boolean finishOnClose) {
		this.context = context;
		this.finishOnClose = finishOnClose;

		// bind
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// Binding is asynchronous, so billingService is still null when the constructor returns.
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public void setListener(PlayerCallbacks listener) {
		this.listener = listener;
	}

	public void unbind() {
		// Uses the same connection object passed to bindService; unbinding a connection that is
		// not bound throws IllegalArgumentException.
		context.unbindService(serviceConnection);
	}

	public void buyOrShowPremium(boolean isSale, int purchaseRequestCode) {
		// Relies on the stored flag, not the service, so a premium user gets the dialog even while
		// the service is unbound.
		if (Prefs.isPremium()) {
			showAlreadyPremiumDialog();
		} else {
			startPurchase(isSale, purchaseRequestCode);
		}
	}

	private void showAlreadyPremiumDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.you_already_premium));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finishOnClose) {
					((Activity) context).finish();
				}
			}
		});
		builder.show();
	}

	public void restorePurchases(AlertDialog dialog) {
		try {
			if (billingService != null) {
				// check price
				loadPrice();
				// Version 3 of the billing API, "inapp" items only, no continuation token, so only
				// the first page of owned items is read.
				Bundle bundle = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
				int responseCode = bundle.getInt("RESPONSE_CODE");
				// 0 is the billing API's success code; any other code, like a null service, leaves
				// the stored premium flag unchanged.
				if (responseCode == 0) {
					ArrayList<String> skuList = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					// Null lists show a toast and return without touching the premium flag.
					if (purchaseDataList == null) {
						Toast.makeText(context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
						return;
					} else if (skuList == null) {
						Toast.makeText(context, "ownedSkus is null", Toast.LENGTH_LONG).show();
						return;
					} else {
						// The service returns the two lists in parallel, so index i names the
						// product of purchase i; the first matching id ends the scan.
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String sku = skuList.get(i);
							if (sku != null && (sku.equals(skuId) || sku.equals(saleSkuId))) {
								Prefs.setPremium(1);
								Log.d("BillingHelper", "User is premium");
								if (listener != null) {
									listener.showBanner();
									listener.showWeb();
								}
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
								return;
							}
						}
						// Reached when no owned item matches, including an empty list, so a
						// refunded or missing purchase clears premium locally.
						Prefs.setPremium(0);
					}
				}
			}
		} catch (RemoteException e) {
			// Only remote failures are caught here; the stored flag is left as it was.
			Toast.makeText(context, "Billing RemoteException", Toast.LENGTH_LONG).show();

		}
	}

	private void loadPrice() {
		// Saves the display price of skuId; a malformed entry or a remote failure saves an empty
		// string, while a non-zero response code leaves the stored price unchanged.
		if (billingService != null) {
			ArrayList<String> ids = new ArrayList<String>();
			ids.add(skuId);
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", ids);
			try {
				Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
				LogUtils.debug("BillingHelper", "bundle: " + skuDetails);
				int response = skuDetails.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					if (responseList != null) {
						for (String thisResponse : responseList) {
							try {
								JSONObject object = new JSONObject(thisResponse);
								String id = object.getString("productId");
								String price = object.getString("price");
								LogUtils.debug("BillingHelper", "object: " + object);
								// Only the regular id is requested, so any other returned id is
								// ignored.
								if (id.equals(skuId)) {
									Prefs.savePrice(price);
								}
							} catch (Exception e) {
								LogUtils.debug("BillingHelper", "Exception: " + e.getMessage());
								Prefs.savePrice("");
							}
						}
					}
				}
			} catch (RemoteException e) {
				Prefs.savePrice("");
			}
		}
	}

	public void restorePurchasesDelayed() {
		// The Handler binds to the calling thread's Looper, so this must be called from a thread
		// that has one, normally the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				restorePurchases(null);
			}
		}, 1000);
	}

	private boolean isValidPurchase(int resultCode, Intent extras) {
		// A cancelled purchase (RESULT_CANCELED) or missing extras fails here and returns false.
		if (extras != null && resultCode == Activity.RESULT_OK) {
			String purchaseData = extras.getStringExtra("INAPP_PURCHASE_DATA");
			if (purchaseData != null) {
				LogUtils.debug("BillingHelper", "purchaseData: " + purchaseData);
				try {
					JSONObject json = new JSONObject(purchaseData);
					// getString throws JSONException when productId is absent, so a missing id
					// ends in the catch and returns false rather than reaching the null check.
					String productId = json.getString("productId");
					if (productId != null) {
						if (productId.equals(skuId) || productId.equals(saleSkuId)) {
							return true;
						}
					}
				} catch (JSONException e) {
					LogUtils.debug("BillingHelper", "JSONException: " + e.getLocalizedMessage());
					return false;
				}
			}
		}
		return false;
	}

	public void handleActivityResult(int resultCode, Intent extras) {
		// Any result that fails validation, including the user cancelling, shows the error dialog.
		if (isValidPurchase(resultCode, extras)) {
			Prefs.setPremium(1);
			if (listener != null) {
				listener.clearVideo();
				listener.showBanner();
				listener.showWeb();
				// Listener calls run in this fixed order, after the premium flag is already
				// stored.
				listener.pause();
				listener.reset();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.full_version_thanks));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// Not cancelable, so the dialog closes only through OK, which does nothing further.
			builder.setCancelable(false);
			builder.show();
		} else {
			showError("data is not valid");
		}
	}

	private void showError(String message) {
		Map<String, String> map = new HashMap<String, String>();
		String appId = new Settings().getAppId(context);
		// The message is the map key and the app id its value, so each error text becomes its own
		// event parameter.
		map.put(message, appId);
		FlurryUtil.logEvent("billing error", map);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Billing error: " + message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finishOnClose) {
					((Activity) context).finish();
				}
			}
		});
		// Not cancelable, so finishing the activity can only come from the OK button.
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * This instance is handed to both bindService and unbindService; Android matches the two calls
	 * by this object.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the binder so calls on billingService become IPC calls to the Play
			// Store.
			billingService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	private void startPurchase(final boolean saleOffer, final int requestCode) {
		// run in background thread
		AsyncTask<Void, Void, Integer> mTask = new AsyncTask<Void, Void, Integer>() {
			// Codes passed from doInBackground to onPurchaseResult; any value not 1 or 0 is
			// treated as already owned.
			private int resultInvalid = 0;
			private int resultSuccess = 1;
			private int resultAlreadyOwned = 2;

			protected Integer doInBackground(Void... params) {
				try {
					String itemId = skuId;
					if (saleOffer) {
						itemId = saleSkuId;
					}
					// The product id depends on saleOffer; a null billingService makes this throw
					// NullPointerException, which the catch-all turns into resultInvalid.
					Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), itemId, "inapp",
							"DEVELOPER_PAYLOAD_PLACEHOLDER");
					int response = buyIntentBundle.getInt("RESPONSE_CODE");
					if (response == 0) {
						// The purchase result comes back through the Activity's onActivityResult
						// with request code 1001, not through this task.
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
								Integer.valueOf(0));
						return resultSuccess;
					} else if (response == 7) {
						return resultAlreadyOwned;
					} else {
						return resultInvalid;
					}
				} catch (RemoteException e) {
					Log.d("BillingHelper", "RemoteException");
					return resultInvalid;
				} catch (IntentSender.SendIntentException e) {
					Log.d("BillingHelper", "SendIntentException");
					return resultInvalid;
				} catch (Exception e) {
					return resultInvalid;
				}
			}

			protected void onPurchaseResult(Integer purchaseResult) {
				// Comparing the Integer with an int unboxes it, so == compares values.
				if (purchaseResult == resultSuccess) {
					Log.d("BillingHelper", "Billing is success");
				} else if (purchaseResult == resultInvalid) {
					showError("Invalid buy");
				} else {
					showAlreadyPremiumDialog();
				}
			}

			@Override
			protected void onPostExecute(Integer purchaseResult) {
				onPurchaseResult(purchaseResult);
			}
		};
		// The thread pool keeps this task from waiting behind other AsyncTasks on the default
		// serial executor.
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}
}
