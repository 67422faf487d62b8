/*
 * Runs a caller's action around an interstitial display, at a point chosen by the subclass's
 * getState value. BEFORE_SHOW runs it before tryShow, AFTER_SHOW runs it afterwards, and a failed
 * show always runs it afterwards. ON_COMPLETE runs it from complete(), and ON_DISMISS runs it from
 * complete() or onDismissed(). Each run goes through runPendingAction, which clears the action, so
 * it runs at most once. A statically registered receiver separately captures the current audio
 * item when the player reports Paused while awaitingItem is set.
 */
package com.mivorio.dev245803.app705674;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
					// valueOf throws if the STATE extra is missing or names no constant.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
					switch (state) {
						case Paused:
							// Only the first Paused broadcast after awaitingItem is set stores an
							// item, because the flag is cleared immediately.
							if (awaitingItem) {
								currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app705674.extra.CURRENT_ITEM");
								awaitingItem = false;
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	static Context appContext;
	static AudioItem currentItem;
	static boolean awaitingItem;
	static boolean initialized;
	private static AudioServiceReceiver stateReceiver;

	/**
	 * Registers at most one receiver until unregisterReceiver clears it.
	 */
	static void registerReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);									
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, stateFilter);
		}
	}
	
	static void unregisterReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				StringBuilder sb = new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ");
				sb.append(e.getMessage());
				e.printStackTrace();
			}
			// Cleared even if unregistering failed, so a later registerReceiver installs a fresh
			// receiver.
			stateReceiver = null;
		}
	}

	private Runnable pendingAction;
	boolean enabled = true;
	
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Nulling after the run is what keeps a second trigger from repeating the action. For
			// example, with BEFORE_SHOW and a failed show, the action runs only once.
			pendingAction = null;
		}
	}
	
	protected abstract int getState();

	protected abstract boolean canShow(Activity activity);

	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;

		if (getState() == PendingActionTiming.BEFORE_SHOW) {
			runPendingAction();
			InterstitialManager.update();
		}
		
		boolean result = tryShow(activity);
		
		// A failed show runs the action regardless of timing, so the caller's action is never left
		// waiting for a display that did not happen.
		if (!result || getState() == PendingActionTiming.AFTER_SHOW) {
			runPendingAction();
			InterstitialManager.update();
		}
		
		return result;
	}
	
	protected abstract boolean isLoaded();
	
	protected abstract boolean tryShow(Activity activity);
	
	protected final void complete() {
		if (getState() == PendingActionTiming.ON_COMPLETE || getState() == PendingActionTiming.ON_DISMISS) {
			runPendingAction();
		}
		InterstitialManager.update();
	}
	
	protected void onPause(Activity activity) {	}

	protected final void onDismissed() {
		if (getState() == PendingActionTiming.ON_DISMISS)	{
			runPendingAction();						
		}
		InterstitialManager.update();
	}
}
