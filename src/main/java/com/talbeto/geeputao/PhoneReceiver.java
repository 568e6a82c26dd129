/*
 * Listens for call broadcasts and ends the current talk through MessageManager when a call is
 * placed, rings or is answered. Any other state, such as idle, is only logged.
 */
package com.talbeto.geeputao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.talbeto.common.manager.MessageManager;
import com.talbeto.common.utils.Logger;

/** A phone call, incoming (ringing, answered) or outgoing, ends the AI call. */
public class PhoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Logger.trace("PhoneReceiver", intent.getAction() + ":" + state);
        // The outgoing-call broadcast carries no EXTRA_STATE, so it is matched by its action.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()) || TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            MessageManager.getInstance().stopTalking("");
        }
    }
}
