/*
 * Tests IAP in Robolectric against the BillingServiceStandIn store, which startWithStore installs
 * with two products before starting IAP for game object Shop and idling the main looper. IAP's
 * answers arrive as log lines under tag Unity, found by exact match in received or through
 * awaitMessage. answerPurchase runs the IAPActivity that a purchase started and feeds it the
 * store's buy-screen answer.
 */
package com.talvavia.ctengine.purchase;

import static android.os.Looper.getMainLooper;
import static com.talvavia.ctengine.UnityHostExample.answerPurchase;
import static com.talvavia.ctengine.UnityHostExample.awaitMessage;
import static com.talvavia.ctengine.UnityHostExample.installStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IAPTest
{
    private BillingServiceStandIn m_store;

    @Before
    public void setUp() throws Exception
    {
        // IAP keeps state in a static sharedInstance field; nulling it by reflection makes each
        // test begin as if startService had never run, and lets a test call setUp again midway.
        Field shared = IAP.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
    }

    private void startWithStore() throws Exception
    {
        m_store = installStore();
        m_store.addProduct("coins_100", "$0.99", "100 coins", "A bag of coins");
        m_store.addProduct("no_ads", "$2.99", "No ads", "Removes the ads");
        IAP.startService("Shop");
        shadowOf(getMainLooper()).idle();
    }

    private static boolean received(String message)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Compares the whole line, including game object and method as UnityPlayer logs them,
            // so a message with extra fields does not count as received.
            if (item.msg.equals("Shop.on_native_iap_message(" + message + ")")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void permitsPurchasesOnlyWithTheStore() throws Exception
    {
        // No store is installed yet, so purchases stay off. setUp then clears IAP so that the
        // second start, made with the store, is not hidden by the first.
        IAP.startService("Shop");
        shadowOf(getMainLooper()).idle();
        assertFalse(IAP.permitsPurchases());

        setUp();
        startWithStore();
        assertTrue(IAP.permitsPurchases());
    }

    @Test
    public void callsBeforeStartServiceReturnFalse()
    {
        assertFalse(IAP.permitsPurchases());
        assertFalse(IAP.requestProductsInfo("{\"skus\":[\"coins_100\"]}"));
        assertFalse(IAP.startPurchase("coins_100", true));
        assertFalse(IAP.restorePurchases());
    }

    @Test
    public void productInfoNamesSkuNamePriceAndDescription() throws Exception
    {
        startWithStore();
        assertTrue(IAP.requestProductsInfo("{\"skus\":[\"coins_100\"]}"));
        assertEquals("Shop.on_native_iap_message({\"cancel\":false,\"products_info\":[{\"sku\":\"coins_100\","
                + "\"price\":\"$0.99\",\"name\":\"100 coins\",\"description\":\"A bag of coins\"}]})",
                awaitMessage("products_info"));
    }

    @Test
    public void productInfoReturnsAllOfMoreThanTwentySkus() throws Exception
    {
        startWithStore();
        StringBuilder skus = new StringBuilder("coins_100");
        // i runs from 1 to 44, so 44 items plus coins_100 make 45 SKUs, well over twenty. The
        // assertions check the count and that the 45th entry, index 44, is still item_44.
        for (int i = 1; i < 45; i++) {
            m_store.addProduct("item_" + i, "$1", "Item " + i, "An item");
            skus.append(",item_").append(i);
        }
        assertTrue(IAP.requestProductsInfo("{\"skus\":[" + skus + "]}"));
        String message = awaitMessage("products_info");
        JSONObject json = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
        assertEquals(45, json.getJSONArray("products_info").length());
        assertEquals("item_44", json.getJSONArray("products_info").getJSONObject(44).getString("sku"));
    }

    @Test
    public void productInfoRefusesBadJsonAndASecondRequest() throws Exception
    {
        startWithStore();
        // A bare SKU is not JSON and is refused. A second request is refused while the first is
        // pending, and accepted again once products_info has arrived.
        assertFalse(IAP.requestProductsInfo("coins_100"));
        assertTrue(IAP.requestProductsInfo("{\"skus\":[\"coins_100\"]}"));
        assertFalse(IAP.requestProductsInfo("{\"skus\":[\"no_ads\"]}"));
        awaitMessage("products_info");
        assertTrue(IAP.requestProductsInfo("{\"skus\":[\"no_ads\"]}"));
    }

    @Test
    public void anUnpaidPurchaseSendsACancel() throws Exception
    {
        startWithStore();
        assertTrue(IAP.startPurchase("coins_100", true));
        answerPurchase(m_store);
        // Without payNextPurchase the buy screen answers RESULT_CANCELED, which IAP reports as a
        // cancel with error code 0.
        assertTrue(received("{\"cancel\":true,\"error\":{\"code\":0,\"message\":\"Purchase failed\"}}"));
    }

    @Test
    public void aPaidConsumableIsSentAndConsumed() throws Exception
    {
        startWithStore();
        m_store.payNextPurchase();
        assertTrue(IAP.startPurchase("coins_100", true));
        answerPurchase(m_store);
        assertTrue(received("{\"cancel\":false,\"purchase\":\"coins_100\"}"));
        // coins_100 was bought with true, as a consumable, so it was consumed and the later
        // restore does not list it.
        assertTrue(IAP.restorePurchases());
        assertFalse(received("{\"cancel\":false,\"purchase_restore\":[\"coins_100\"]}"));
    }

    @Test
    public void aPaidNonConsumableStaysOwnedAndIsRestored() throws Exception
    {
        startWithStore();
        m_store.payNextPurchase();
        // false marks no_ads as non-consumable, so it stays among the store's owned items and
        // restorePurchases reports it.
        assertTrue(IAP.startPurchase("no_ads", false));
        answerPurchase(m_store);
        assertTrue(received("{\"cancel\":false,\"purchase\":\"no_ads\"}"));
        assertTrue(IAP.restorePurchases());
        assertTrue(received("{\"cancel\":false,\"purchase_restore\":[\"no_ads\"]}"));
    }
}
