/*
 * Runs a caller's action around an interstitial ad. show stores the action and runs it at once
 * when no ad can be shown; otherwise onAdFinished or onAdStopped runs it later, and each path then
 * calls AdController.onAdFlowComplete. Subclasses supply the ad state and the readiness checks.
 * Separately, static fields and a single static receiver listen for AudioService state broadcasts
 * and capture the current item on a Paused broadcast while awaitingItem is set.
 * registerStateReceiver has to come before those broadcasts, and unregisterStateReceiver should
 * get the same context.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {
    private Runnable pendingAction;
    static Context appContext;
    static AudioItem currentItem;
    static boolean awaitingItem;
    boolean enabled = true;
    static boolean interstitialShown;
    private static AudioServiceReceiver stateReceiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (!"com.callevio.abdolhamidkechkkhotabsawti.broadcast.STATE_CHANGED".equals(action)) {
                    return;
                }

                String stateName = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.STATE");
                // The extra must name a PlaybackState constant exactly; valueOf throws on any
                // other string or on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is set stores an
                        // item; clearing the flag makes later pauses leave currentItem alone.
                        if (awaitingItem) {
                            currentItem = (AudioItem) intent.getParcelableExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static void registerStateReceiver(Context context) {
        // The static field allows one registration across all calls, so repeated calls don't
        // register duplicates.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            // Not exported, so only the app's own AudioService reaches it (the flag exists from
            // API 33).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(stateReceiver, intentFilter);
            }
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    protected abstract boolean canShowAd();

    protected abstract boolean canShowAdFor(Activity activity);

    protected abstract int getAdState();

    protected abstract boolean isAdReady(Activity activity);

    protected abstract void loadAd();

    protected void onAdDismissed() {
    }

    protected final void onAdFinished() {
        // Runs the action only if the ad was actually on screen; the flow is reported complete
        // either way.
        if (getAdState() == AdState.SHOWING) {
            runPendingAction();
        }
        AdController.onAdFlowComplete();
    }

    protected final void onAdStopped() {
        // Unlike onAdFinished, a stop while the ad is only LOADED also releases the action.
        if ((getAdState() == AdState.LOADED) ||
                (getAdState() == AdState.SHOWING)) {
            runPendingAction();
        }
        AdController.onAdFlowComplete();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so later calls do nothing until show stores a new action.
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if (getAdState() == AdState.IDLE) {
            runPendingAction();
            AdController.onAdFlowComplete();
        }

        // Example: with state LOADED and canShowAdFor true, both branches are skipped, so the
        // action waits for onAdFinished or onAdStopped and show returns true.
        boolean result = canShowAdFor(activity);
        if ((!result) || (getAdState() == AdState.LOADING)) {
            runPendingAction();
            AdController.onAdFlowComplete();
        }

        return result;
    }
}
