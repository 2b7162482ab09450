/*
 * Two main-thread helpers for the channel screen's RecyclerViews. deferChanged reads the adapter's
 * observers through reflection and, when any attached RecyclerView reports isComputingLayout,
 * posts the item change to the main handler instead of letting the caller notify now. onGroupStep
 * coalesces rapid group steps into one trailing rebuild, reflectively calls the activity's
 * initGroupList, and defers re-entrant rebuilds until the current one finishes. pinPool runs
 * before the first rebuild. All state lives in unsynchronized static fields, including reflective
 * handles cached on first lookup, so every call is expected on the UI thread.
 */
package top.fenvevik.mytv.legacy.net;

import android.database.Observable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 防止 RecyclerView 在计算布局/滚动进行中接收 notifyItemChanged。
 *
 * 在通知前遍历适配器的 observers，若任一 RecyclerView 的 ak()（computing layout/scrolling）
 * 为真，则用 handler.post 推迟到下一轮。
 *
 * 全靠反射访问 Observable.mObservers 和 recyclerView.ak()。
 */
public final class RvGuard {
    private static final String TAG = "MytvRvGuard";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 反射缓存
    private static Field observersField;
    /**
     * Looked up from the first observer's class and then reused for every later observer.
     */
    private static Field recyclerField;
    private static Method busyMethod;
    private static Method changedMethod;
    /**
     * Counts deferrals only to throttle the log: the first 20 are logged, then every 50th.
     */
    private static int deferCount = 0;

    // 频道分组快速步进防抖
    private static int coalesced = 0;
    private static boolean poolPinned = false;

    /**
     * 上一次分组步进的时间戳：250ms 内的连续步进被合并，
     * 由 120ms 后的尾部执行以最后一次为准。
     */
    private static long lastGroupStep = 0;

    /**
     * 判断焦点视图的 LayoutParams 是否为预期的 RecyclerView 项类型。
     * 不匹配时记录日志并返回 false（等效 NO_POSITION）。
     */
    public static boolean isItemLp(View focus, Class<?> expectedClass) {
        ViewGroup.LayoutParams lp = focus.getLayoutParams();
        // isInstance also accepts subclasses of the expected class; a view with no layout params
        // fails.
        boolean ok = lp != null && expectedClass.isInstance(lp);
        if (!ok) {
            Log.w(TAG, "focused view is not a RecyclerView item (" +
                (lp == null ? "null" : lp.getClass().getName()) + ") -> NO_POSITION");
        }
        return ok;
    }

    /**
     * 若任一观察者 RecyclerView 正在 computing layout/scroll，则把 notifyItemChanged
     * 推迟到下一轮并返回 true；否则返回 false，由调用处直接通知。
     *
     * @param observable 适配器的数据 Observable
     * @param position 适配器位置
     */
    public static boolean deferChanged(final Object observable, final int position) {
        try {
            // Raw observer list read from android.database.Observable's mObservers.
            final ArrayList observers = getObservers(observable);
            boolean busy = false;
            for (int i = 0; i < observers.size(); i++) {
                Object obs = observers.get(i);
                // this$0 is the enclosing instance of an inner-class observer, which here is
                // treated as the RecyclerView.
                Object rv = getRecyclerView(obs);
                if (isBusy(rv)) {
                    busy = true;
                    break;
                }
            }
            if (!busy) {
                // 未繁忙：由调用处直接通知
                return false;
            }

            // 繁忙：延后到下一轮
            if (changedMethod == null) {
                // Resolved once by name c with one int parameter on the observable's class.
                changedMethod = observable.getClass().getMethod("c", int.class);
            }
            deferCount++;
            if (deferCount <= 20 || deferCount % 50 == 0) {
                Log.w(TAG, "notifyItemChanged(" + position + ") while RecyclerView computing layout/scrolling -> deferred to next frame (#" + deferCount + ")");
            }
            // The posted call does not recheck busy; it invokes with the captured position
            // whenever the main looper reaches it.
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    try {
                        changedMethod.invoke(observable, position);
                    } catch (Throwable t) {
                        Log.w(TAG, "deferred notify failed: " + t);
                    }
                }
            });
            return true;
        } catch (Throwable t) {
            // 守卫本身失败则返回 false，由调用处照常通知
            Log.w(TAG, "guard check failed, proceeding: " + t);
            return false;
        }
    }

    /**
     * inGroupStep is true while initGroupList runs; pendingGroupStep records that at least one
     * step arrived meanwhile, and reentry only throttles the log.
     */
    private static boolean inGroupStep = false;
    private static boolean pendingGroupStep = false;
    private static int reentry = 0;

    /**
     * 替代频道列表的原始分组步进（原体由 MainActivity.initGroupList 承载）。
     * 距上次调用不足 250ms 的步进被合并，120ms 后执行最后一次。
     *
     * <p>inGroupStep/pendingGroupStep 正确性依赖 UI 线程重入栈语义。
     */
    public static void onGroupStep(Object act) {
        // uptimeMillis is monotonic, so wall-clock changes cannot break the 250 ms window.
        long now = SystemClock.uptimeMillis();
        // Example: steps at 1000, 1100 and 1200 ms; the first rebuilds at once, the next two each
        // repost the trailing runnable, giving one rebuild at 1320 ms with the activity from 1200.
        boolean burst = (now - lastGroupStep) < 250;
        lastGroupStep = now;

        // A burst during a rebuild skips the debounce and goes to onGroupStepNow, which marks it
        // pending.
        if (burst && !inGroupStep) {
            // 连续步进：暂不执行 initGroupList，120ms 后以最后一次为准执行
            trailingAct = act;
            if (trailingRunnable == null) {
                trailingRunnable = new Runnable() {
                    @Override public void run() {
                        // Resetting the timestamp makes the next step after the trailing rebuild
                        // run immediately instead of counting as part of the burst.
                        lastGroupStep = 0;
                        onGroupStepNow(trailingAct);
                    }
                };
            }
            mainHandler.removeCallbacks(trailingRunnable);
            mainHandler.postDelayed(trailingRunnable, 120);
            coalesced++;
            if (coalesced <= 5 || coalesced % 100 == 0) {
                Log.i(TAG, "group step during long-press -> channel list rebuild coalesced (#" + coalesced + ")");
            }
            return;
        }
        // An immediate step cancels any queued trailing rebuild, since it already rebuilds with
        // the latest activity.
        if (trailingRunnable != null) mainHandler.removeCallbacks(trailingRunnable);
        onGroupStepNow(act);
    }

    private static Runnable trailingRunnable;
    private static Object trailingAct;

    /**
     * 池固定：通过反射把频道列表 RecyclerView 回收池中的计数字段加一，
     * 并设置 setHasFixedSize(true)，使换组时表项复用。只尝试一次。
     */
    private static void pinPool(Object act) {
        // poolPinned is set on success, on failure and when no RecyclerView class is found, so
        // this is attempted at most once per process.
        if (poolPinned) return;
        try {
            Field listField = act.getClass().getDeclaredField("channelRecycler");
            listField.setAccessible(true);
            Object list = listField.get(act);
            if (list == null) return;
            Class<?> c = list.getClass();
            Class<?> rvCls = null;
            // Walks up the hierarchy because getDeclaredField only finds mRecycler on the class
            // that declares it.
            while (c != null) {
                if (c.getName().equals("androidx.recyclerview.widget.RecyclerView")) { rvCls = c; break; }
                c = c.getSuperclass();
            }
            if (rvCls == null) { poolPinned = true; return; }
            Field recyclerFld = rvCls.getDeclaredField("mRecycler");
            recyclerFld.setAccessible(true);
            Object recycler = recyclerFld.get(list);
            Method poolGetter = recycler.getClass().getDeclaredMethod("getRecycledViewPool");
            poolGetter.setAccessible(true);
            Object pool = poolGetter.invoke(recycler);
            Field attachCount = pool.getClass().getDeclaredField("mAttachCountForClearing");
            attachCount.setAccessible(true);
            // RecyclerView's view pool clears its rows on an adapter change only when this count
            // is zero, so raising it keeps rows for reuse.
            attachCount.setInt(pool, attachCount.getInt(pool) + 1);
            // 频道列表亦固定尺寸
            try {
                list.getClass().getMethod("setHasFixedSize", boolean.class).invoke(list, true);
            } catch (Throwable ignore) {}
            poolPinned = true;
            Log.i(TAG, "channel list view pool pinned across setAdapter (rows reused per group change)");
        } catch (Throwable t) {
            // 失败后不再重试
            poolPinned = true;
            Log.w(TAG, "pinPool failed: " + t);
        }
    }

    private static void onGroupStepNow(final Object act) {
        pinPool(act);
        // Re-entry happens when initGroupList leads back here on the same thread; any number of
        // re-entries collapse into one pending flag.
        if (inGroupStep) {
            // 重入：当前重建尚未完成时再次触发，推迟到当前重建结束后执行。
            pendingGroupStep = true;
            reentry++;
            if (reentry <= 20 || reentry % 50 == 0) {
                Log.w(TAG, "initGroupList re-entered during setAdapter (focus moved to group list) -> deferred to after current rebuild (#" + reentry + ")");
            }
            return;
        }
        inGroupStep = true;
        try {
            if (origMethod == null) {
                // Resolved once from the first activity's class and reused afterwards.
                origMethod = act.getClass().getMethod("initGroupList");
            }
            origMethod.invoke(act);
        } catch (InvocationTargetException ite) {
            Throwable c = ite.getCause();
            if (c instanceof RuntimeException) throw (RuntimeException) c;
            if (c instanceof Error) throw (Error) c;
            throw new RuntimeException(c);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            inGroupStep = false;
        }
        if (pendingGroupStep) {
            pendingGroupStep = false;
            // Posted rather than called directly so the deferred rebuild starts only after the
            // current call stack has unwound.
            mainHandler.post(new Runnable() {
                @Override public void run() { onGroupStepNow(act); }
            });
        }
    }

    private static Method origMethod;

    // ── helpers ──
    private static ArrayList getObservers(Object observable) throws Exception {
        if (observersField == null) {
            // Declared on android.database.Observable itself, so this one lookup works for any
            // subclass.
            observersField = Observable.class.getDeclaredField("mObservers");
            observersField.setAccessible(true);
        }
        return (ArrayList) observersField.get(observable);
    }

    private static Object getRecyclerView(Object adapterDataObserver) throws Exception {
        if (recyclerField == null) {
            recyclerField = adapterDataObserver.getClass().getDeclaredField("this$0");
            recyclerField.setAccessible(true);
        }
        return recyclerField.get(adapterDataObserver);
    }

    private static boolean isBusy(Object recyclerView) throws Exception {
        if (busyMethod == null) {
            // Resolved once from the first RecyclerView's class.
            busyMethod = recyclerView.getClass().getMethod("isComputingLayout");
        }
        return (Boolean) busyMethod.invoke(recyclerView);
    }
}
