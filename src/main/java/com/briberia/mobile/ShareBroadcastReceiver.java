package com.briberia.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShareBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // forward the received extras as a broadcast restricted to this app's package
        Intent thirdPartyIntent = new Intent(Const.PENDING_SHARE_BROADCAST_EVENT);
        // Only the extras are copied; the action and data of the incoming intent are not.
        thirdPartyIntent.putExtras(intent);
        thirdPartyIntent.setPackage(context.getPackageName());
        context.sendBroadcast(thirdPartyIntent);
    }
}
