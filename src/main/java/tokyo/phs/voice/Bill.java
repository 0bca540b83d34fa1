/*
 * Wraps the Google Play in-app billing service, API version 3, for a single product. SetUp binds
 * the service asynchronously, so the static mService is usable only after onServiceConnected
 * fires. Buy launches the Play purchase screen, whose outcome reaches the calling activity's
 * onActivityResult later. Use consumes owned purchases, KeySave records the unlock as an empty
 * file, and ShutDown unbinds what SetUp bound.
 */
package tokyo.phs.voice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Bill {
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;	// 既に購入済みのアイテム

	/**
	 * Null until the bind completes and again after a disconnect; Buy checks it and reports Play
	 * as unavailable when it is null.
	 */
	static IInAppBillingService mService;

	static ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	static void SetUp(Activity act) {
		mService = null;
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Pinning the Play Store package makes the intent explicit, which bindService requires on
		// newer Android versions.
		serviceIntent.setPackage("com.android.vending");
		act.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	static boolean Buy(Activity act) { // Bill
		boolean already=false;
		Bundle buyIntentBundle = null;
		PendingIntent pendingIntent = null;

		String pname = act.getPackageName();
		// Lifts the StrictMode thread policy for the calling thread so the synchronous binder
		// calls below are not flagged; the policy stays relaxed after Buy returns.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		C.l(mService+"");
		ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add("phase.voice.key");
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		if (mService != null) {
			Bundle skuDetails = null;
			try {
				skuDetails = mService.getSkuDetails(3, pname, "inapp", querySkus);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			if (skuDetails != null) {
				int response1 = skuDetails.getInt("RESPONSE_CODE");
				Toast.makeText(act,"RESPONSE_CODE-0："+response1,0).show();
				if (response1 == 0) {
					already = false;
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					for (String thisResponse : responseList) {
						JSONObject object;
						try {
							object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
							String title = object.getString("title");
							String description = object.getString("description");
							String price = object.getString("price");
							// Each detail entry gets its own buy intent; the last argument is a
							// developer payload string that Play echoes back in the purchase data.
							buyIntentBundle = mService.getBuyIntent(3, pname, sku, "inapp", "phaseDualPaneFmgBill");
							int respons = buyIntentBundle.getInt("RESPONSE_CODE");
							Toast.makeText(act,"RESPONSE_CODE-1："+respons,0).show();
							if(respons == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
								already = true;
							}
							pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
							// The request code is R.integer.BILL_REQUEST, and the three zeros are
							// the fill-in flag mask, flag values and extra flags; the outcome is
							// delivered to act's onActivityResult.
							act.startIntentSenderForResult(pendingIntent.getIntentSender(),R.integer.BILL_REQUEST, new Intent(), Integer.valueOf(0),	Integer.valueOf(0), Integer.valueOf(0));
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			M.Ctoast("GooglePlayを\n利用出来ません。");
		}
		// True only when a getBuyIntent reply was 7; it says nothing about whether the purchase
		// screen later succeeds.
		return (already);
	}

	static void Use(Activity act) {
		// 購入済みの消費
		try {
			Bundle ownedItems = mService.getPurchases(3, act.getPackageName() , "inapp", null);
			// プロダクトIDのリスト
			ArrayList<String> iids = null;
			ArrayList<String> idets = null;
			ArrayList<String> sigs = null;
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				iids = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				idets = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				sigs = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				// アイテムの数だけ消費
				for (int i = 0; i < idets.size(); i++) {
					String idt = idets.get(i);
					JSONObject jo = null;
					jo = new JSONObject(idt);
					// SKU
					String sku = jo.getString("productId");
					// TOKEN
					String token = jo.getString("purchaseToken");
					// 消費
					response=mService.consumePurchase(3, act.getPackageName(), token);
					if(response!=0){
						Toast.makeText(act,"消費エラー："+idt,1).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void ShutDown(Activity act) {
		if (mServiceConn != null) {
			act.unbindService(mServiceConn);
		}
	}

	/**
	 * The already flag only picks the message: false shows the already-purchased text, and true
	 * shows the thank-you text.
	 */
	static void KeySave(Activity act, boolean already) {
		String key = G.keyGen(act);
		// Key保存
		File exkey = new File(G.keypath);
		if (!exkey.exists()) {
			exkey.mkdirs();
		}
		C.l(G.keypath+key);
		FileOutputStream fos;
		try {
			// Nothing is written, because the empty file named by the generated key is the whole
			// record; since the path is G.keypath plus key, keypath must end with a separator, and
			// an IOException skips the message silently.
			fos = new FileOutputStream(G.keypath + key);
			fos.close();
			M.mesgDB(act,
					(already==false?"既にご購入済みです。":"ご購入、ありがとうございました。")+"\n\n"+
					"登録Keyを保存しました。\n次の起動時から機能制限が解除されます。"
					);
		} catch (IOException e) {
			// 保存失敗
		}

	}
}
