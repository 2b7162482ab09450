/*
 * Takes the voice assistant's live broadcast, reads its channel_keyword and command extras with
 * null turned into empty strings, and passes them to the listener set through setListener. A
 * broadcast with another action or a blank keyword is dropped, and so is one that arrives while no
 * listener is set.
 */
package top.fenvevik.mytv.legacy.sharjeck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AIOpenLiveReceiver extends BroadcastReceiver {
    
    private static final String TAG = "AIOpenLiveReceiver";
    
    /**
     * Set by the owner after registration, and read once per broadcast into a local so one call
     * sees a single value.
     */
    private OnChannelSwitchListener listener;
    
    public interface OnChannelSwitchListener {
        void onSwitchChannel(String channelKeyword, String command);
    }
    
    public final void setListener(OnChannelSwitchListener listener) {
        this.listener = listener;
    }
    
    public final OnChannelSwitchListener getListener() {
        return this.listener;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            String action = intent.getAction();
            if (Intrinsics.areEqual(action, "com.peasun.aispeech.action.live")) {
                String channelKeyword = intent.getStringExtra("channel_keyword");
                if (channelKeyword == null) {
                    channelKeyword = "";
                }
                
                String command = intent.getStringExtra("command");
                if (command == null) {
                    // An absent command is sent as "", so listeners never get null.
                    command = "";
                }
                
                // The listener is called only for a keyword that is not blank.
                if (!StringsKt.isBlank(channelKeyword)) {
                    OnChannelSwitchListener listener = this.listener;
                    if (listener != null) {
                        listener.onSwitchChannel(channelKeyword, command);
                    }
                }
            }
        }
    }
}
