/*
 * Wraps the Google Play In-App Billing service (IInAppBillingService, API version 3) behind static
 * calls from Unity and reports results as JSON strings sent to the on_native_iap_message handler
 * of a named Unity object. startService creates one shared instance that binds to the Play Store
 * billing service. Until that connection arrives and billing support is confirmed, the static
 * entry points return false. Product details are fetched on a worker thread and delivered on the
 * thread that asked for them. Purchases run through IAPActivity, whose delegate receives the
 * result, and restores page through owned items on the calling thread.
 */
package com.talvavia.ctengine.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.talvavia.ctengine.UnityBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAP
{
    // CONSTANTS

    public static final int IAP_BAD_RESPONSE = -1002;

    /**
     * Response codes the billing service returns under RESPONSE_CODE.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Billing service bundle keys
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Keys of the bundles and intent extras exchanged with the billing service.
     */
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

    /**
     * Product type passed to each billing call that takes one, when reached through the static
     * entry points.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";


    // MEMBERS

    private static IAP sharedInstance = null;

    /**
     * Name of the Unity object that receives every IAP message.
     */
    private String m_gameObject = null;
    private ServiceConnection m_serviceConnection = null;
    /**
     * Set when the service connects and cleared on disconnect; it also stays null when no billing
     * service was found.
     */
    private IInAppBillingService m_service = null;
    /**
     * Set only after isBillingSupported answers OK for in-app items, and never reset to false.
     */
    private boolean m_billingSupported = false;
    /**
     * Blocks overlapping product queries; set when a query starts and cleared after its result is
     * posted back.
     */
    private boolean m_requestingProductsInfo = false;

    // EXPOSED
    public static void startService(String gameObject) {
        // Only the first call creates the instance; later calls are ignored, even with a different
        // gameObject.
        if (sharedInstance == null) {
            sharedInstance = new IAP(gameObject);
        }
    }

    public static boolean permitsPurchases() {
        // False before startService, and also until the service has connected and confirmed
        // billing support.
        return sharedInstance != null ? sharedInstance.isServiceAvailable() : false;
    }

    public static boolean requestProductsInfo(String json) {

        // Rejects the request while billing is not ready; it is not queued.
        if (sharedInstance == null || !sharedInstance.isServiceAvailable()) {
            return false;
        }

        try {
            // Expects input such as {"skus":["a","b"]}; malformed JSON or a missing "skus" array
            // makes the call return false.
            JSONObject jsonObject = new JSONObject(json);
            JSONArray productIds = jsonObject.getJSONArray("skus");
            String[] skus = new String[productIds.length()];
            for (int i = 0; i < productIds.length(); i++) {
                skus[i] = productIds.getString(i);
            }
            // Also returns false while a previous product query is still running.
            return sharedInstance.requestProductsInfoAsync(ITEM_TYPE_INAPP, skus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean startPurchase(String sku, boolean consumable) {
        boolean ok = false;
        if (sharedInstance != null && sharedInstance.isServiceAvailable()) {
            // True means the purchase was attempted, not that it succeeded; the outcome arrives
            // later as a "purchase" message.
            ok = true;
            // 8989989 is the request code for the purchase flow; the delegate handles only results
            // that carry this same code.
            sharedInstance.startPurchase(sku, IAP.ITEM_TYPE_INAPP, 8989989, consumable, null);
        }
        return ok;
    }

    public static boolean restorePurchases() {
        boolean ok = false;
        if (sharedInstance != null && sharedInstance.isServiceAvailable()) {
            ok = true;
            // Runs synchronously on the calling thread and sends one message per owned item.
            sharedInstance.restorePurchases(IAP.ITEM_TYPE_INAPP);
        }
        return ok;
    }

    // INTERNALS
    public IAP(String gameObject)
    {
        m_gameObject = gameObject;
        // Binding starts at once, but the instance cannot be used until onServiceConnected has
        // run.
        startService();
    }

    /**
     * Every call uses the Unity activity as its context.
     */
    private Context context() {
        return UnityBridge.getActivity();
    }

    private void startService()
    {
        m_serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Runs after bindService connects and turns the binder into the billing interface.
                m_service = IInAppBillingService.Stub.asInterface(iBinder);
                String packageName = context().getPackageName();
                try {
                    // The 3 passed here and in the later service calls is the billing API version;
                    // a RemoteException leaves billing marked unsupported, so isServiceAvailable
                    // stays false.
                    int response = m_service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        m_billingSupported = true;
                    }
                }
                catch (RemoteException e) {
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Dropping the service makes isServiceAvailable return false, while
                // m_billingSupported keeps its last value.
                m_service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package aims the bind intent at the Play Store only.
        serviceIntent.setPackage("com.android.vending");
        // Binds only if some service resolves for the intent; otherwise nothing connects and
        // purchases stay unavailable.
        List<ResolveInfo> intentServices = context().getPackageManager().queryIntentServices(serviceIntent, 0);
        if (intentServices != null && !intentServices.isEmpty()) {
            context().bindService(serviceIntent, m_serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    protected boolean isServiceAvailable() {
        return m_service != null && m_billingSupported;
    }

    /**
     * Builds the payload for Unity: it always holds a "cancel" flag, then either an "error" object
     * (code 0 plus the text) or the value under the key, and an error takes precedence over the
     * value. For example, key "purchase" with value "gem_pack" and no error gives an object with
     * cancel false and purchase "gem_pack".
     */
    private String buildMessageWithKey(String key, Object value, boolean canceled, String error)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("cancel", canceled);
            if (error != null) {
                JSONObject jsonError = new JSONObject();
                jsonError.put("code", 0);
                jsonError.put("message", error);

                json.put("error", jsonError);
            }
            else if (value != null) {
                json.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    private void sendMessage(String message) {
        UnityBridge.sendMessage(m_gameObject, "on_native_iap_message", message);
    }


    private int requestProductsInfo(String productType, List<String> skus, JSONArray outProducts)
            throws RemoteException, JSONException
    {
        // An empty list makes no service call and adds nothing.
        if (skus.size() == 0) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        // Split the SKUs into packs of at most 20 per request
        ArrayList<ArrayList<String>> packs = new ArrayList<ArrayList<String>>();
        final int maxItemCountPerRequest = 20;
        // For 45 SKUs, n = 2 full packs of 20 and mod = 5, which gives packs of 20, 20 and 5.
        int n = skus.size() / maxItemCountPerRequest;
        int mod = skus.size() % maxItemCountPerRequest;
        for (int i = 0; i < n; ++i) {
            ArrayList<String> tempList = new ArrayList<String>();
            for (String s : skus.subList(i * maxItemCountPerRequest, i * maxItemCountPerRequest + maxItemCountPerRequest)) {
                tempList.add(s);
            }
            packs.add(tempList);
        }

        if (mod != 0) {
            ArrayList<String> tempList = new ArrayList<String>();
            for (String s : skus.subList(n * maxItemCountPerRequest, n * maxItemCountPerRequest + mod)) {
                tempList.add(s);
            }
            packs.add(tempList);
        }

        for (ArrayList<String> skuPartList : packs) {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(IAP.GET_SKU_DETAILS_ITEM_LIST, skuPartList);
            // Makes one blocking remote call per pack; the only caller here runs it on a worker
            // thread.
            Bundle skuDetails = m_service.getSkuDetails(3, context().getPackageName(), productType, querySkus);
            // A reply without a details list counts as failure. Its response code is returned, and
            // a missing or OK code becomes IAP_BAD_RESPONSE so it cannot be read as success.
            // Products from earlier packs remain in outProducts.
            if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                int responseCode = getResponseCodeFromBundle(skuDetails);
                if (responseCode == BILLING_RESPONSE_RESULT_OK) { return IAP_BAD_RESPONSE; }
                return responseCode;
            }

            ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            for (String thisResponse : responseList) {
                // Maps each service entry to the shape Unity expects: productId becomes sku, title
                // becomes name, and price and description are copied; a missing field throws
                // JSONException.
                JSONObject in = new JSONObject(thisResponse);
                JSONObject out = new JSONObject();
                out.put("sku", in.getString("productId"));
                out.put("price", in.get("price"));
                out.put("name", in.get("title"));
                out.put("description", in.get("description"));
                outProducts.put(out);
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    protected boolean requestProductsInfoAsync(final String productType, final String[] skus)
    {
        // Only one query runs at a time; a second call while one is in flight returns false and is
        // not queued.
        if (m_requestingProductsInfo) {
            return false;
        } else {
            m_requestingProductsInfo = true;
        }

        // Created on the calling thread, so it uses that thread's Looper; the result and the flag
        // reset are posted back to that thread.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                final JSONArray jsonArray = new JSONArray();
                String error = null;
                try {
                    ArrayList<String> skusList = new ArrayList<String>();
                    for (String str : skus) {
                        skusList.add(str);
                    }
                    requestProductsInfo(productType, skusList, jsonArray);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    error = "Remote exception while requesting products list.";
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = "JSON exception while decoding products list";
                }
                // Copied into a final local so the posted Runnable can read it.
                final String err = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Sends an object with cancel false and a "products_info" array, or an
                        // "error" object in place of the array after an exception.
                        String message = buildMessageWithKey("products_info", jsonArray, false, err);
                        sendMessage(message);

                        // Reset only after the message is sent, and on the posting thread, so a
                        // new query can start from then on.
                        m_requestingProductsInfo = false;
                    }
                });
            }
        });

        thread.start();
        return true;
    }

    protected void startPurchase(final String sku, String type, int requestCode,
                              final boolean consumable, String developerPayload)
    {
        try {
            // Asks the service for a buy intent; a non-OK response or a RemoteException ends the
            // call here without any message to Unity.
            Bundle buyIntentBundle = m_service.getBuyIntent(3, context().getPackageName(),
                    sku, type, developerPayload);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                final PendingIntent pendingIntent =
                        buyIntentBundle.getParcelable(IAP.RESPONSE_BUY_INTENT);
                Activity context = (Activity) context();
                final int finalRequestCode = requestCode;
                // The delegate runs inside IAPActivity: onStart opens the Play purchase screen,
                // and onActivityResult turns the result into a message.
                IAPActivity.IDelegate delegate = new IAPActivity.IDelegate() {
                    @Override
                    public void onStart(IAPActivity sender) {
                        try {
                            // Opens the purchase UI for a result; if sending fails, the helper
                            // activity closes and nothing is reported.
                            sender.startIntentSenderForResult(pendingIntent.getIntentSender(), finalRequestCode, new Intent(),
                                    0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                            sender.finish();
                        }
                    }

                    @Override
                    public boolean onActivityResult(IAPActivity sender, int requestCode, int resultCode, Intent intent) {
                        // Results with other request codes go to the activity's default handling.
                        if (finalRequestCode != requestCode) {
                            return false;
                        }

                        // A null intent sends no message, but the activity still finishes.
                        if (intent != null) {
                            int responseCode = getResponseCodeFromIntent(intent);
                            String purchaseData = intent.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                            String purchaseSignature = intent.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                            String itemSku = sender.sku();
                            String error = null;
                            // Only a user-cancel response code sets cancel; other failures report
                            // cancel false together with an error.
                            boolean canceled = responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED;
                            boolean dataOk = false;

                            // Success needs both RESULT_OK and an OK service code, and consumption
                            // follows only for items flagged consumable.
                            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                                // success
                                // consume purchase if item is consumable

                                if (sender.consumable()) {
                                    dataOk = true;
                                }
                            }
                            else {
                                error = "Purchase failed";
                            }

                            // Reports the sku passed to startPurchase; a success gives an object
                            // with cancel false and purchase set to that sku.
                            String message = buildMessageWithKey("purchase", sku, canceled, error);
                            sendMessage(message);

                            // Consumption happens after Unity has been told, so its outcome does
                            // not change the message already sent.
                            if (dataOk) {
                                consumePurchase(purchaseData);
                            }
                        }
                        sender.finish();
                        return true;
                    }
                };
                // The consumable flag is kept only for in-app items; the Arg reaches IAPActivity
                // through a static field.
                IAPActivity.startWithParentActivity(context, new IAPActivity.Arg(sku, consumable && type.equals(IAP.ITEM_TYPE_INAPP), delegate));
            }
        } catch (RemoteException ignored) {
        }
    }

    private int getResponseCodeFromBundle(Bundle bundle) {
        // A missing code counts as OK, Long values are narrowed to int, and any other type throws.
        Object obj = bundle.get(RESPONSE_CODE);
        if (obj == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        } else if (obj instanceof Long) {
            return (int) ((Long) obj).longValue();
        } else {
            throw new RuntimeException("Unexpected type for bundle response code: " + obj.getClass().getName());
        }
    }

    private int getResponseCodeFromIntent(Intent i) {
        // Reads RESPONSE_CODE from the intent extras with the same rules as
        // getResponseCodeFromBundle.
        Object obj = i.getExtras().get(RESPONSE_CODE);
        if (obj == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        } else if (obj instanceof Long) {
            return (int) ((Long) obj).longValue();
        } else {
            throw new RuntimeException("Unexpected type for intent response code: " + obj.getClass().getName());
        }
    }

    private boolean consumePurchase(String purchaseData) {
        try {
            JSONObject jo = new JSONObject(purchaseData);
            String productId = jo.optString("productId");
            // Takes the purchase token from "token" and falls back to "purchaseToken"; invalid
            // JSON or a remote failure returns false.
            String token = jo.optString("token", jo.optString("purchaseToken"));

            int response = m_service.consumePurchase(3, context().getPackageName(), token);
            // Returns true only when the service confirms the consume with OK.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void restorePurchases(String productType)
    {
        // Runs on the caller's thread and makes one blocking getPurchases call per page.
        Context context = UnityBridge.getActivity();
        String continueToken = null;
        try {
            do {
                Bundle ownedItems = m_service.getPurchases(3, context.getPackageName(), productType, continueToken);

                // A non-OK code or a missing list stops the restore silently; messages already
                // sent for earlier pages stand.
                if (getResponseCodeFromBundle(ownedItems) != BILLING_RESPONSE_RESULT_OK) {
                    return;
                }
                if (!(ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) &&
                        ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) &&
                        ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))) {
                    return;
                }
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

                // Reads the three lists at the same index; each owned sku goes in its own message,
                // with cancel false and "purchase_restore" set to a one-element array holding that
                // sku.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);

                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(sku);
                    String message = buildMessageWithKey("purchase_restore", jsonArray, false, null);
                    sendMessage(message);
                }
                // The loop continues while the service returns a non-empty continuation token;
                // null or empty ends it.
                continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
