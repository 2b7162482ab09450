/*
 * Registers this app with the voice assistant as a live-TV app (category 4) by starting the
 * assistant's service, and sets up the two broadcast receivers that work with it. A require
 * broadcast caught by AIOpenReceiver leads back to registerLiveTvApp and so to a fresh
 * registration, while AIOpenLiveReceiver carries channel commands to its listener. Each register
 * method returns the receiver it made, which the caller must keep and hand to the matching
 * unregister method.
 */
package top.fenvevik.mytv.legacy.sharjeck;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;
import unnamed.ReceiverCompat;

public final class AIOpenUtils {
    
    private static final String TAG = "AIOpenUtils";
    
    /**
     * Single shared instance reached from the receivers; the constructor is private.
     */
    public static final AIOpenUtils INSTANCE = new AIOpenUtils();
    
    private static final String[] keywords = new String[]{
            "上一个台", "下一个台", "上一个频道", "下一个频道", "换台", "切换频道", "换个台",
            "切台", "上一台", "下一台", "切换到1台", "切换到2台", "切换到3台", "切换到4台",
            "切换到5台", "切换到6台", "切换到7台", "切换到8台", "切换到9台",
            "切换到10台", "第1台", "第2台", "第3台", "第4台", "第5台", "第6台", "第7台",
            "第8台", "第9台", "第10台", "播放CCTV1", "播放CCTV2", "播放CCTV3",
            "播放CCTV4", "播放CCTV5", "播放央视一套", "播放央视新闻", "播放湖南卫视",
            "播放浙江卫视", "看CCTV1", "看CCTV2", "看央视一套", "看湖南卫视",
            "切到CCTV1", "切到央视一套", "切到湖南卫视", "上一条线路", "下一条线路",
            "换条线路", "切换线路", "线路1", "线路2", "线路3", "线路4", "线路5",
            "第1条线路", "第2条线路", "第3条线路", "打开设置", "进入设置", "设置",
            "打开频道列表", "显示频道", "频道列表", "返回", "退出", "关闭"
    };
    
    private AIOpenUtils() {
    }
    
    /**
     * Sends package_name and category 4 to com.peasun.aispeech. The GL package is tried only when
     * startService throws. A null return, which startService gives when no matching service
     * exists, does not trigger the fallback.
     */
    public final void registerToSharjeck(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            Intent intent = new Intent();
            intent.setAction("com.peasun.aispeech.action.app.register");
            Bundle bundle = new Bundle();
            String packageName = context.getPackageName();
            bundle.putString("package_name", packageName);
            bundle.putLong("category", 4L);
            intent.setPackage("com.peasun.aispeech");
            intent.putExtras(bundle);
            
            context.startService(intent);
        } catch (Exception e) {
            tryRegisterToSharjeckGL(context); // 尝试GL版本
        }
        
    }

    /**
     * Same registration intent aimed at com.peasun.aispeechgl; any exception here is dropped, so
     * registration can fail with no sign to the caller.
     */
    private void tryRegisterToSharjeckGL(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.peasun.aispeech.action.app.register");
            Bundle bundle = new Bundle();
            String packageName = context.getPackageName();
            bundle.putString("package_name", packageName);
            bundle.putLong("category", 4L);
            intent.setPackage("com.peasun.aispeechgl");
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception e) {
        }
    }
    
    /**
     * getPackageInfo throws when the package is absent, so each failed lookup moves on: the main
     * package first, then the GL one, giving true if either is found.
     */
    public final boolean isSharjeckInstalled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        boolean installed;

        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo("com.peasun.aispeech", 0);
            installed = true; // 找到 com.peasun.aispeech
        } catch (Exception e) {
            try {
                // 尝试 com.peasun.aispeechgl
                context.getPackageManager().getPackageInfo("com.peasun.aispeechgl", 0);
                installed = true; // 找到 com.peasun.aispeechgl
            } catch (Exception ignored) {
                installed = false; // 都没有找到
            }
        }

        return installed;
    }
    
    /**
     * Only registers; receivers are set up separately through the register methods.
     */
    public final void initialize(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.registerToSharjeck(context);
    }
    
    /**
     * Returns the receiver for the register-require broadcast; pass it to unregisterReceiver when
     * done.
     */
    public final AIOpenReceiver registerLiveTvReceiver(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return this.registerReceiver(context);
    }
    
    public final void unregisterReceiver(Context context, AIOpenReceiver receiver) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null receiver is skipped, and errors such as unregistering one that is no longer
        // registered are swallowed, so a second call just does nothing.
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
                
            } catch (Exception e) {
            }
        }
        
    }
    
    public final AIOpenLiveReceiver registerLiveReceiver(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A new receiver on each call, with no listener yet; call setListener on the result or its
        // broadcasts are dropped.
        AIOpenLiveReceiver receiver = new AIOpenLiveReceiver();
        IntentFilter liveFilter = new IntentFilter();
        liveFilter.addAction("com.peasun.aispeech.action.live");
        // From API 33 registration goes through ReceiverCompat. The live broadcast comes from the
        // assistant, another app, so this filter uses the exported variant too.
        if (Build.VERSION.SDK_INT >= 33) {
            ReceiverCompat.registerExportedReceiver(context, receiver, liveFilter);
        } else {
            context.registerReceiver(receiver, liveFilter);
        }
        
        return receiver;
    }
    
    public final void unregisterLiveReceiver(Context context, AIOpenLiveReceiver receiver) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Same null skip and swallowed errors as unregisterReceiver.
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
                
            } catch (Exception e) {
            }
        }
        
    }
    
    public final AIOpenReceiver registerReceiver(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        AIOpenReceiver receiver = new AIOpenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.peasun.aispeech.action.app.register.require");
        // Exported on API 33 and up because the request comes from the assistant app; older
        // versions use the plain registerReceiver.
        if (Build.VERSION.SDK_INT >= 33) {
            ReceiverCompat.registerExportedReceiver(context, receiver, filter);
        } else {
            context.registerReceiver(receiver, filter);
        }

        return receiver;
    }
    
    /**
     * Entry point used by AIOpenReceiver; it repeats the same registration as initialize.
     */
    public final void registerLiveTvApp(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        registerToSharjeck(context);
    }
}
