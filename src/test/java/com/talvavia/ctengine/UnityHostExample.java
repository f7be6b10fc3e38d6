package com.talvavia.ctengine;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.BillingServiceStandIn;
import com.talvavia.ctengine.purchase.IAP;
import com.talvavia.ctengine.purchase.IAPActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// Does Unity's part, which can't run here, with Robolectric as the device: starts the game's activity,
// makes the calls that a game's scripts make and prints what the game object receives (tag Unity).
// Run it with: mvn -B -q test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);

        AlertView.showAlertWithId("Dialogs", "Quit?", "Your progress is saved.", "Quit", "Stay", "Rate us");
        tap(DialogInterface.BUTTON_POSITIVE);

        BillingServiceStandIn store = installStore();
        store.addProduct("coins_100", "$0.99", "100 coins", "A bag of coins");
        store.addProduct("no_ads", "$2.99", "No ads", "Removes the ads");
        IAP.startService("Shop");
        shadowOf(getMainLooper()).idle();
        System.out.println("permitsPurchases: " + IAP.permitsPurchases());
        System.out.println("requestProductsInfo: "
                + IAP.requestProductsInfo("{\"skus\":[\"coins_100\",\"no_ads\",\"gems_5\"]}"));
        awaitMessage("products_info");
        System.out.println("startPurchase: " + IAP.startPurchase("coins_100", true));
        answerPurchase(store);
        System.out.println("restorePurchases: " + IAP.restorePurchases());
        System.out.println("requestProductsInfo: " + IAP.requestProductsInfo("coins_100, no_ads"));
    }

    // Taps a button of the dialog on screen, as the player would.
    public static void tap(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    // Installs the billing stand-in the way a phone has the store.
    public static BillingServiceStandIn installStore() throws Exception
    {
        BillingServiceStandIn store = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name), store);
        return store;
    }

    // Runs the IAPActivity that a purchase started; the store's buy screen answers it.
    public static void answerPurchase(BillingServiceStandIn store) throws Exception
    {
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        IAPActivity iapActivity = Robolectric.buildActivity(IAPActivity.class, started).setup().get();
        Intent buyIntent = shadowOf(iapActivity).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        shadowOf(iapActivity).receiveResult(buyIntent, store.answerBuyScreen(buyIntent, data), data);
    }

    // Waits (5 s at most) for the game object to receive a message holding key, and returns it.
    public static String awaitMessage(String key) throws InterruptedException
    {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                if (item.msg.contains(key)) {
                    return item.msg;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }
}
