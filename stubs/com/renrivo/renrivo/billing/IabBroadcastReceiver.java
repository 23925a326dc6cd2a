// Stand-in for the Play in-app billing helper class of the same name: passes the Play Store's
// "purchases updated" broadcast on to its listener.
package com.renrivo.renrivo.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    private final IabBroadcastListener listener;

    // PremiumActivity implements the listener with onBillingReset().
    public interface IabBroadcastListener {
        void onBillingReset();
    }

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBillingReset();
        }
    }
}
