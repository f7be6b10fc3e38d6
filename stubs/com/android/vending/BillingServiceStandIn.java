// Stand-in for Google Play's billing service, which can't be had here. It answers IAP's calls from a
// listing of products that its caller gives. Its buy screen answers unpaid: only a test's own call to
// payNextPurchase() makes a purchase go through.
package com.android.vending;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
    private final Context m_context;
    private final Map<String, JSONObject> m_listing = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> m_owned = new LinkedHashMap<String, JSONObject>();
    private final KeyPair m_keys;
    private boolean m_payNext = false;
    private int m_purchaseCount = 0;

    public BillingServiceStandIn(Context context) throws GeneralSecurityException
    {
        m_context = context;
        // Signs with an RSA key pair made for each instance, whereas Play signs with the key tied
        // to the app's developer account.
        m_keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public void addProduct(String sku, String price, String title, String description) throws JSONException
    {
        JSONObject product = new JSONObject();
        product.put("productId", sku);
        product.put("price", price);
        product.put("title", title);
        product.put("description", description);
        m_listing.put(sku, product);
    }

    // Test's call only: the next buy screen answers paid.
    public void payNextPurchase()
    {
        m_payNext = true;
    }

    // What the buy screen that buyIntent opened answers: fills data and returns the activity's result code.
    public int answerBuyScreen(Intent buyIntent, Intent data) throws JSONException
    {
        if (!m_payNext) {
            data.putExtra("RESPONSE_CODE", 1);
            return Activity.RESULT_CANCELED;
        }
        m_payNext = false;
        String sku = buyIntent.getStringExtra("productId");
        // The purchase holds only productId and a counting purchaseToken; Play's purchase data
        // also carries fields such as orderId, packageName, purchaseTime, purchaseState and
        // developerPayload.
        JSONObject purchase = new JSONObject();
        purchase.put("productId", sku);
        purchase.put("purchaseToken", sku + ":" + (++m_purchaseCount));
        m_owned.put(sku, purchase);

        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
        return Activity.RESULT_OK;
    }

    private String sign(String data)
    {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(m_keys.getPrivate());
            signature.update(data.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        // Takes any number of SKUs in one call, whereas Play's service accepts at most 20 per
        // request.
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (m_listing.containsKey(sku)) {
                details.add(m_listing.get(sku).toString());
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle bundle = new Bundle();
        if (!m_listing.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 4);
        }
        else if (m_owned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 7);
        }
        else {
            Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE");
            buyScreen.setPackage("com.android.vending");
            buyScreen.putExtra("productId", sku);
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(m_context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        }
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        // Ignores type and continuationToken and returns every owned item at once, without the
        // continuation token Play adds when the list is long.
        ArrayList<String> dataList = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : m_owned.values()) {
            dataList.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(m_owned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Map.Entry<String, JSONObject> owned : m_owned.entrySet()) {
            if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
                m_owned.remove(owned.getKey());
                return 0;
            }
        }
        return 8;
    }

    /**
     * This method and the four below throw UnsupportedOperationException where Play's service
     * gives an answer.
     */
    @Override
    public int stub(int apiVersion, String packageName, String type)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                            String newSku, String type, String developerPayload)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams)
    {
        throw new UnsupportedOperationException();
    }
}
