/*
 * Keeps the last video frame on screen across channel changes when the system MediaPlayer backend
 * is in use. A debug system property selects a freeze mode, and apply() sends it to the inner
 * MediaPlayer through a reflected invoke request. recycle() resets the outgoing player and keeps
 * it as a single static spare, and take() hands that spare to the next channel or creates a new
 * player. A delayed main-thread task releases the spare if nobody takes it within 8 s.
 */
package top.fenvevik.mytv.legacy.net;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import java.lang.reflect.Method;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;

/**
 * 覆盖功能，停在最后的画面，在换台的时候保持画面，除非新画面就绪
 */
public final class LastFrame {
    private static final String TAG = "MytvLastFrame";
    public static final int CMD_SET_FREEZE_MODE = 5010;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Method mGetProp, mNewReq, mInvoke;
    private static int logged = 0;

    /**
     * Returns -1 when the property is unset or not numeric, or when reflection fails. Values below
     * 0 disable apply(), and values below 1 disable recycle(), so mode 0 is sent but no player is
     * kept.
     */
    static int mode() {
        try {
            if (mGetProp == null)
                mGetProp = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return Integer.parseInt(((String) mGetProp.invoke(null, "debug.mytv.freeze", "-1")).trim());
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * 在系统播放器上设置 freeze 模式
     */
    public static void apply(AbstractMediaPlayer player, String tag) {
        if (!(player instanceof AndroidMediaPlayer)) return;
        int v = mode();
        if (v < 0) return;
        Parcel p = null, r = null;
        try {
            MediaPlayer inner = ((AndroidMediaPlayer) player).getInternalMediaPlayer();
            if (inner == null) return;
            if (mNewReq == null) {
                mNewReq = MediaPlayer.class.getMethod("newRequest");
                mInvoke = MediaPlayer.class.getMethod("invoke", Parcel.class, Parcel.class);
            }
            // The request parcel carries command 5010 followed by the mode value.
            p = (Parcel) mNewReq.invoke(inner);
            r = Parcel.obtain();
            p.writeInt(CMD_SET_FREEZE_MODE);
            p.writeInt(v);
            mInvoke.invoke(inner, p, r);
            r.setDataPosition(0);
            // 读取返回的状态值（若有）
            int reply = r.dataAvail() >= 4 ? r.readInt() : 0;
            // Logs the first 30 calls and then every 50th; the counter is shared with the failure
            // path.
            if (++logged <= 30 || logged % 50 == 0)
                Log.i(TAG, "freeze mode " + v + " set (" + tag + ") reply=" + reply);
        } catch (Throwable t) {
            // Errors from reflected calls arrive wrapped, so the cause is logged when there is
            // one.
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            if (++logged <= 30)
                Log.w(TAG, "freeze mode invoke failed (" + tag + "): " + cause);
        } finally {
            if (p != null) p.recycle();
            if (r != null) r.recycle();
        }
    }

    /**
     * freeze 模式下保留的旧系统播放器，供下一次换台复用
     */
    private static AndroidMediaPlayer spare;
    private static long spareAt;

    /**
     * 当走 freeze 流程，播放器会被 reset() 并留作下次备用，以保持画面，等新视频行进
     *
     * @return 是否成功被留作备用
     */
    public static boolean recycle(AbstractMediaPlayer player) {
        if (!(player instanceof AndroidMediaPlayer) || mode() < 1) return false;
        try {
            player.resetListeners();
            player.reset();
            AndroidMediaPlayer prev = spare;
            spare = (AndroidMediaPlayer) player;
            spareAt = System.currentTimeMillis();
            // The earlier spare is released right away; its pending timer then sees a different
            // spare and does nothing.
            if (prev != null && prev != player) prev.release();
            // safety net: never hoard a player (codec) beyond 8 s
            final AndroidMediaPlayer mine = spare;
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    // The player is released only if it is still the spare; take() or a later
                    // recycle() clearing or replacing the spare cancels this release.
                    if (spare == mine) {
                        spare = null;
                        Log.i(TAG, "spare player not reused in 8s -> released");
                        mine.release();
                    }
                }
            }, 8000);
            Log.i(TAG, "old system player reset in freeze mode and kept for next channel (last frame stays)");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "recycle failed, releasing: " + t);
            return false;
        }
    }

    /**
     * 获取新的播放器，就是如果没有存储的话新建一个，但复用的话就快的多
     */
    public static AbstractMediaPlayer take() {
        // Clearing spare before returning stops the 8 s timer from releasing a player that is now
        // in use.
        AndroidMediaPlayer s = spare;
        if (s != null) {
            spare = null;
            Log.i(TAG, "reusing kept system player (" + (System.currentTimeMillis() - spareAt) + " ms after reset)");
            return s;
        }
        return new AndroidMediaPlayer();
    }

}
