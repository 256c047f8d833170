package com.ixrino.mail.reader.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listener for broadcasted intents.
 * Delegates the resulting intents to caller through an interface method.
 * @see OnIntentReceiver
 */
public class IntentReceiver extends BroadcastReceiver{
	private OnIntentReceiver receiver;
	
	public IntentReceiver(OnIntentReceiver receiver) {
		this.receiver = receiver;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		receiver.onReceiveIntent(intent);
	}
	public interface OnIntentReceiver {
		public void onReceiveIntent(Intent intent);
	}
}
