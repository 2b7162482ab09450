/*
 * Keeps a TextView's text on one line by shrinking its font during measurement, down to 70% of a
 * base size, and allows a second line when even that is too wide. The base size is taken at
 * construction and refreshed whenever outside code calls setTextSize. onMeasure recomputes only
 * when the available width, base or text has changed, and guards its own setTextSize and
 * setMaxLines calls with the adjusting flag. On attach, or failing that on first draw, it calls
 * PanelWidth.install, once per root view as tracked through a static weak reference.
 */
package top.fenvevik.mytv.legacy.net;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * 自适应缩放文本：测量时若单行宽度超过可用宽度，就按比例缩小字号（有下限）以装下；
 * 缩到下限仍装不下时把 maxLines 设为 2。
 *
 * 挂到窗口时通过 PanelWidth.install 处理面板宽度，每个根视图只做一次。
 */
public class FitTextView extends TextView {

    /** 最多缩到原字号的这个系数 */
    private static final float MIN_SCALE = 0.7f;

    private float base = -1f;                        // 该控件原始字号（外部 setTextSize 时刷新）
    private int lastAvail = -1;                      // 上次测量的可用宽度
    private float lastBase = -1f;
    /**
     * Together with lastAvail and lastBase, forms the key that lets onMeasure skip recomputing.
     */
    private String lastText;
    /**
     * Mirrors the last value passed to setMaxLines; getMaxLinesCompat reads this instead of
     * TextView's own getter.
     */
    private int curLines = 1;
    private boolean adjusting;                       // 防 setTextSize→requestLayout→onMeasure 递归
    private boolean panelDone;                      // PanelWidth.install 是否已成功
    private TextPaint fitPaint;                     // 测量文字宽度用的画笔
    /**
     * Shared by every instance; weak so a discarded window's root can still be collected.
     */
    private static java.lang.ref.WeakReference<View> installedRoot;

    public FitTextView(Context context) { super(context); init(); }
    public FitTextView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public FitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); init();
    }

    /** 原始（未缩放）字号 */
    public float baseSize() { return base > 0 ? base : getTextSize(); }

    private void init() {
        base = getTextSize();
        // 折行、不水平滚动，截断处用省略号
        setSingleLine(false);
        setHorizontallyScrolling(false);
        // Starts at one line; onMeasure raises it to 2 only when the smallest size still
        // overflows.
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View root = getRootView();
        // Another FitTextView under the same root already installed successfully.
        if (root != null && installedRoot != null && installedRoot.get() == root) {
            panelDone = true;   // 该根视图已处理过
            return;
        }
        panelDone = PanelWidth.install(this);
        // A root equal to the view itself means it is not yet in a hierarchy, so nothing is
        // recorded and later views retry.
        if (panelDone && root != null && root != this) {
            installedRoot = new java.lang.ref.WeakReference<>(root);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!panelDone) {       // attach 时没装上的，绘制时再试
            panelDone = PanelWidth.install(this);
            if (panelDone && getRootView() != this) {
                installedRoot = new java.lang.ref.WeakReference<>(getRootView());
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        // Needed because the text check in onMeasure triggers a refit only when a measure pass
        // actually runs.
        requestLayout();   // 文案变了一定要重排
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!adjusting && base > 0) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            // With no width bound, the current size and line count are kept.
            if (mode != MeasureSpec.UNSPECIFIED) {   // 宽度受约束时才缩
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int avail = widthSize - getCompoundPaddingLeft() - getCompoundPaddingRight();
                CharSequence text = getText();
                if (avail > 0 && text != null
                    && (avail != lastAvail || base != lastBase || !text.toString().equals(lastText))) {
                    lastAvail = avail;
                    lastBase = base;
                    lastText = text.toString();

                    // A separate paint, so trial sizes never change the size the view actually
                    // draws with.
                    if (fitPaint == null) fitPaint = new TextPaint(getPaint());
                    TextPaint p = fitPaint;
                    p.setTypeface(getPaint().getTypeface());
                    p.setTextSize(base);
                    float full = p.measureText(text, 0, text.length());

                    float newSize = base;
                    int newLines = 1;
                    if (full > avail) {
                        // Example: base 40 px, avail 300 and full 400 give 40·300/400·0.98 = 29.4
                        // px, which is above the 28 px floor; with full 600 the result 19.6 is
                        // raised to 28.
                        newSize = Math.max(base * MIN_SCALE, base * avail / full * 0.98f); // 0.98 略留余量
                        p.setTextSize(newSize);
                        if (p.measureText(text, 0, text.length()) > avail) {
                            newSize = base * MIN_SCALE;  // 缩到下限还装不下 → 2 行
                            newLines = 2;
                        }
                    }

                    // While set, the setTextSize override leaves base alone, so shrinking does not
                    // become the new base.
                    adjusting = true;
                    try {
                        // 误差 ≤0.5px 不重设，避免反复重排
                        if (Math.abs(getTextSize() - newSize) > 0.5f) {
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                        }
                        // The setMaxLines override also updates curLines, keeping this comparison
                        // accurate.
                        if (getMaxLinesCompat() != newLines) setMaxLines(newLines);
                    } finally {
                        adjusting = false;
                    }
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!adjusting) {
            // getTextSize returns pixels, so base is in px whatever unit the caller passed.
            base = getTextSize();   // 刷新原始字号，之后的缩放以它为起点
            requestLayout();
        }
    }

    private int getMaxLinesCompat() {    // 用本地记录的行数
        return curLines;
    }

    @Override
    public void setMaxLines(int maxlines) {
        // Recorded before the super call so the compat getter always matches the last request.
        curLines = maxlines;
        super.setMaxLines(maxlines);
    }
}
