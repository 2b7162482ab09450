/*
 * Answers the assistant's registration request broadcast by re-sending this app's registration
 * through AIOpenUtils.registerLiveTvApp, but only when the request's category extra is 4.
 */
package top.fenvevik.mytv.legacy.sharjeck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;

public final class AIOpenReceiver extends BroadcastReceiver {
    
    private static final String TAG = "AIOpenReceiver";

    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            String action = intent.getAction();
            Bundle commandArgs = intent.getExtras();
            
            // An intent without an action stops here before any comparison.
            if (TextUtils.isEmpty(action)) {
                return;
            }
            
            if (Intrinsics.areEqual(action, "com.peasun.aispeech.action.app.register.require")) {
                if (commandArgs != null) {
                    // The -1 default means a request without a category, or with any value but 4,
                    // is ignored.
                    long category = commandArgs.getLong("category", -1L);
                    if (category == 4L) {
                        AIOpenUtils.INSTANCE.registerLiveTvApp(context);
                    }
                }
            }
        }
    }

}
