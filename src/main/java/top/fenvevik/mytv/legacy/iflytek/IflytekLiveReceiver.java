/*
 * Receives channel-control broadcasts that carry one fixed action and turns each into at most one
 * call on the registered OnChannelSwitchListener. onReceive reads the command, channel_num and
 * channel_name extras and picks the listener method from the command string. It returns without
 * effect for any other action, an unknown command, an invalid argument, or while no listener is
 * set. setListener must be called before broadcasts arrive, and the listener is the only state the
 * receiver keeps.
 */
package top.fenvevik.mytv.legacy.iflytek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class IflytekLiveReceiver extends BroadcastReceiver {
    private static final String TAG = "IflytekLiveReceiver";

    public static final Companion Companion = new Companion();

    /**
     * Only one listener is held: setListener replaces it, and null turns dispatch off, so
     * broadcasts that arrive then are dropped.
     */
    private OnChannelSwitchListener listener;

    /**
     * Callbacks fired from onReceive, at most one per broadcast, and none when the command's
     * argument check fails.
     */
    public interface OnChannelSwitchListener {
        // 语音指令
        void onSwitchByNumber(int channelNum);

        void onSwitchByName(String channelName);

        void onNextChannel();

        void onPrevChannel();

        void onOpen();
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public final void setListener(OnChannelSwitchListener listener) {
        this.listener = listener;
    }

    public final OnChannelSwitchListener getListener() { return this.listener; }

    public IflytekLiveReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both parameters must be non-null; these checks throw before any extra is read.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (Intrinsics.areEqual(intent.getAction(), "top.example.mytv.legacy.IFLYTEK_SWITCH_CHANNEL")) {
            // A missing command becomes the empty string, which matches no case below and so
            // reaches the default return.
            String command = intent.getStringExtra("command");
            if (command == null) {
                command = "";
            }
            // -1 marks an absent channel_num; the channel_num case dispatches only for values of 0
            // or more, so a missing or negative number is ignored.
            int channelNum = intent.getIntExtra("channel_num", -1);
            String channelName = intent.getStringExtra("channel_name");
            // A missing name becomes empty, and the channel_name case rejects empty names.
            if (channelName == null) {
                channelName = "";
            }
            // Dispatch compares the string's hashCode with each known command's hash, then
            // confirms with equals, so a different string that shares a hash still returns without
            // a call. Example: "next" hashes to 3377907, passes equals and calls onNextChannel.
            switch (command.hashCode()) {
                case -81305529:
                    if (command.equals("channel_name") && channelName.length() > 0) {
                        // The field is copied to a local before the null check, so the call uses
                        // the same reference that was checked.
                        OnChannelSwitchListener onChannelSwitchListener2 = this.listener;
                        if (onChannelSwitchListener2 != null) {
                            onChannelSwitchListener2.onSwitchByName(channelName);
                            return;
                        }
                        return;
                    }
                    return;
                case 3377907:
                    if (command.equals("next")) {
                        OnChannelSwitchListener onChannelSwitchListener3 = this.listener;
                        if (onChannelSwitchListener3 != null) {
                            onChannelSwitchListener3.onNextChannel();
                            return;
                        }
                        return;
                    }
                    return;
                case 3417674:
                    if (command.equals("open")) {
                        OnChannelSwitchListener onChannelSwitchListener4 = this.listener;
                        if (onChannelSwitchListener4 != null) {
                            onChannelSwitchListener4.onOpen();
                            return;
                        }
                        return;
                    }
                    return;
                case 3449395:
                    if (command.equals("prev")) {
                        OnChannelSwitchListener onChannelSwitchListener5 = this.listener;
                        if (onChannelSwitchListener5 != null) {
                            onChannelSwitchListener5.onPrevChannel();
                            return;
                        }
                        return;
                    }
                    return;
                case 274472522:
                    if (command.equals("channel_num") && channelNum >= 0) {
                        OnChannelSwitchListener onChannelSwitchListener6 = this.listener;
                        if (onChannelSwitchListener6 != null) {
                            onChannelSwitchListener6.onSwitchByNumber(channelNum);
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else {
            return;
        }
    }
}
