/*
 * A helper activity that hosts one purchase flow so its result can return through
 * onActivityResult. startWithParentActivity stores the Arg in a static slot and launches the
 * activity. onCreate takes the Arg and clears the slot, and onStart hands the activity to the
 * delegate. Results go to the delegate and fall back to default handling when it declines them.
 */
package com.talvavia.ctengine.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IAPActivity extends Activity
{
    /**
     * Callbacks that drive the flow; onActivityResult returns true when it has handled the result.
     */
    public interface IDelegate {
        void onStart(IAPActivity sender);
        boolean onActivityResult(IAPActivity sender, int requestCode, int resultCode, Intent data);
    }

    public static class Arg {
        public IDelegate delegate;
        public String sku;
        public boolean consumable;

        public Arg(String sku_, boolean consumable_, IDelegate delegate_) {
            sku = sku_;
            delegate = delegate_;
            consumable = consumable_;
        }
    }

    /**
     * Holds one Arg between launch and onCreate; each launch overwrites it.
     */
    private static Arg m_pendingArg = null;

    public static void startWithParentActivity(Activity parentActivity, Arg arg) {
        m_pendingArg = arg;
        Intent intent = new Intent(parentActivity, IAPActivity.class);
        parentActivity.startActivity(intent);
    }

    private Arg m_arg = null;

    public String sku() {
        return m_arg.sku;
    }

    public boolean consumable() {
        return m_arg.consumable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_arg = m_pendingArg;
        m_pendingArg = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called each time the activity starts, and passes the activity so the delegate can launch
        // from it.
        m_arg.delegate.onStart(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!m_arg.delegate.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
