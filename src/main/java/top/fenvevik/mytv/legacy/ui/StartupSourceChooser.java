package top.fenvevik.mytv.legacy.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import top.fenvevik.mytv.legacy.activities.MainActivity;

/** Startup subscription picker shown when more than one source is saved. */
public final class StartupSourceChooser {
  private static final int MUTED = 0xffadbccc;
  private static final int ACCENT = 0xffe4f5ff;
  private static final int CARD = 0x9b344b5e;
  private static final int CARD_FOCUSED = 0xbd54788f;
  private static final int CARD_STROKE = 0x45ffffff;
  private static final int CARD_STROKE_FOCUSED = 0xb3ffffff;
  private static final int WHITE = 0xffffffff;

  private StartupSourceChooser() {}

  public static boolean maybeShow(MainActivity activity, SharedPreferences preferences) {
    if (preferences == null || activity.isFinishing()) return false;
    final ArrayList<Source> sources =
        readSources(preferences.getString("iptv_source_list", ""));
    if (sources.size() <= 1) return false;
    activity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            if (!activity.isFinishing()) show(activity, sources);
          }
        });
    return true;
  }

  private static ArrayList<Source> readSources(String json) {
    final ArrayList<Source> sources = new ArrayList<Source>();
    final HashSet<String> added = new HashSet<String>();
    try {
      JSONArray array = new JSONArray(json == null ? "" : json);
      for (int index = 0; index < array.length(); index++) {
        JSONObject item = array.optJSONObject(index);
        if (item == null) continue;
        String name = item.optString("name", "").trim();
        String address = item.optString("url", "").trim();
        if (name.length() == 0 || address.length() == 0 || !added.add(name + "\u0000" + address)) {
          continue;
        }
        sources.add(
            new Source(
                name,
                address,
                item.optString("playerUserAgent", ""),
                item.optString("httpUserAgent", ""),
                item.optString("memberType", ""),
                item.optString("activationCode", ""),
                item.optString("expiresAt", "")));
      }
    } catch (Exception ignored) {
      // Malformed JSON yields the sources parsed so far.
    }
    return sources;
  }

  private static void show(final MainActivity activity, final ArrayList<Source> sources) {
    final Dialog dialog =
        new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);

    final FrameLayout root = new FrameLayout(activity);
    root.addView(new Atmosphere(activity), new FrameLayout.LayoutParams(-1, -1));

    int screenDp = (int) (activity.getResources().getDisplayMetrics().widthPixels
        / activity.getResources().getDisplayMetrics().density);
    int screenHeightDp = (int) (activity.getResources().getDisplayMetrics().heightPixels
        / activity.getResources().getDisplayMetrics().density);
    boolean compactHeight = screenHeightDp < 560;
    boolean compactCard = activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
    int contentWidth = Math.min(1040, screenDp - 32);
    int cardGap = compactCard ? 15 : 22;
    int layoutCardWidth = sources.size() == 2 && contentWidth >= 760 ? (contentWidth - 24 - cardGap) / 2
        : Math.min(420, contentWidth - 48);
    int cardWidth = compactCard ? Math.max(208, Math.round(layoutCardWidth * 2f / 3f)) : layoutCardWidth;
    int cardHeight = compactCard ? 148 : (compactHeight ? 220 : 318);
    int rowWidth = 24 + sources.size() * cardWidth + (sources.size() - 1) * cardGap;
    int viewportWidth = Math.max(contentWidth, rowWidth);
    final int containerInset = (viewportWidth - rowWidth) / 2;

    final LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    content.setClipChildren(false);
    root.addView(content, new FrameLayout.LayoutParams(dp(activity, contentWidth), -2,
        Gravity.CENTER));

    TextView title = label(activity, "\u9009\u62e9\u8ba2\u9605", compactHeight ? 32 : 42, 0xffffffff, true);
    title.setGravity(Gravity.CENTER);
    content.addView(title, new LinearLayout.LayoutParams(-1, -2));
    TextView subtitle = label(activity, "\u9009\u62e9\u672c\u6b21\u89c2\u770b\u7684\u8ba2\u9605", compactHeight ? 15 : 18,
        MUTED, false);
    subtitle.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
    subtitleParams.topMargin = dp(activity, compactHeight ? 5 : 8);
    content.addView(subtitle, subtitleParams);

    final HorizontalScrollView scroller = new HorizontalScrollView(activity);
    scroller.setHorizontalScrollBarEnabled(false);
    scroller.setClipChildren(false);
    scroller.setClipToPadding(false);
    LinearLayout.LayoutParams scrollParams =
        new LinearLayout.LayoutParams(dp(activity, contentWidth), dp(activity, 24 + cardHeight));
    scrollParams.topMargin = dp(activity, compactHeight ? 14 : 40);
    content.addView(scroller, scrollParams);

    final FrameLayout cardViewport = new FrameLayout(activity);
    cardViewport.setClipChildren(false);
    cardViewport.setClipToPadding(false);
    scroller.addView(cardViewport, new ViewGroup.LayoutParams(dp(activity, viewportWidth),
        dp(activity, 24 + cardHeight)));

    final View cardGlow = new FocusGlow(activity);
    FrameLayout.LayoutParams glowParams =
        new FrameLayout.LayoutParams(dp(activity, cardWidth), dp(activity, cardHeight));
    glowParams.leftMargin = dp(activity, containerInset + 12);
    glowParams.topMargin = dp(activity, 12);
    cardViewport.addView(cardGlow, glowParams);
    final Spring scrollSpring = new Spring(cardGlow, new Spring.Update() {
      @Override public void apply(float value) {
        cardGlow.setTranslationX(value);
      }
    }, 0.5f);
    scrollSpring.snap(0f);

    final LinearLayout cardsRow = new LinearLayout(activity);
    cardsRow.setOrientation(LinearLayout.HORIZONTAL);
    cardsRow.setClipChildren(false);
    cardsRow.setPadding(dp(activity, containerInset + 12), dp(activity, 12), dp(activity, 12),
        dp(activity, 12));
    cardViewport.addView(cardsRow, new FrameLayout.LayoutParams(dp(activity, viewportWidth),
        dp(activity, 24 + cardHeight)));

    View firstCard = null;
    for (int index = 0; index < sources.size(); index++) {
      final int position = index;
      final Source source = sources.get(index);
      final LinearLayout card = new LinearLayout(activity);
      card.setOrientation(LinearLayout.VERTICAL);
      final GlassCardDrawable cardSurface = new GlassCardDrawable(activity);
      card.setBackground(cardSurface);
      card.setPadding(dp(activity, compactCard ? 16 : (compactHeight ? 22 : 34)),
          dp(activity, compactCard ? 10 : (compactHeight ? 18 : 31)),
          dp(activity, compactCard ? 16 : (compactHeight ? 22 : 34)),
          dp(activity, compactCard ? 8 : (compactHeight ? 14 : 27)));
      card.setFocusable(true);
      card.setClickable(true);
      card.setContentDescription(source.displayTitle() + "\uff0c" + source.memberType()
          + "\uff0c\u4f1a\u5458ID " + source.activationCode() + "\uff0c\u5230\u671f\u65f6\u95f4 "
          + source.expiresAt());

      LinearLayout.LayoutParams cardParams =
          new LinearLayout.LayoutParams(dp(activity, cardWidth), dp(activity, cardHeight));
      if (index < sources.size() - 1) cardParams.rightMargin = dp(activity, cardGap);
      cardsRow.addView(card, cardParams);
      if (firstCard == null) firstCard = card;

      TextView sourceTitle = label(activity, source.displayTitle(),
          compactCard ? 20 : (compactHeight ? 26 : 32), 0xffffffff, true);
      sourceTitle.setSingleLine(true);
      sourceTitle.setEllipsize(TextUtils.TruncateAt.END);
      card.addView(sourceTitle);

      TextView memberType = label(activity, "\u4f1a\u5458\u7c7b\u578b  " + source.memberType(),
          compactCard ? 11 : (compactHeight ? 14 : 16), MUTED, false);
      LinearLayout.LayoutParams memberParams = new LinearLayout.LayoutParams(-1, -2);
      memberParams.topMargin = dp(activity, compactCard ? 1 : (compactHeight ? 2 : 4));
      card.addView(memberType, memberParams);

      addCaption(activity, card, "\u4f1a\u5458ID", compactCard ? 6 : (compactHeight ? 18 : 35),
          compactCard ? 11 : 14);
      TextView activation = label(activity, source.activationCode(),
          compactCard ? 20 : (compactHeight ? 26 : 31), 0xffffffff, true);
      activation.setSingleLine(true);
      activation.setEllipsize(TextUtils.TruncateAt.END);
      LinearLayout.LayoutParams activationParams = new LinearLayout.LayoutParams(-1, -2);
      activationParams.topMargin = dp(activity, compactCard ? 1 : (compactHeight ? 2 : 5));
      card.addView(activation, activationParams);

      addCaption(activity, card, "\u5230\u671f\u65f6\u95f4", compactCard ? 5 : (compactHeight ? 12 : 26),
          compactCard ? 11 : 14);
      TextView expires = label(activity, source.expiresAt(), compactCard ? 12 : (compactHeight ? 15 : 18),
          0xffe0eaf2, false);
      LinearLayout.LayoutParams expiresParams = new LinearLayout.LayoutParams(-1, -2);
      expiresParams.topMargin = dp(activity, compactCard ? 1 : (compactHeight ? 2 : 4));
      card.addView(expires, expiresParams);

      final FocusSpring focusSpring = new FocusSpring(card, cardSurface);
      if (firstCard == card) focusSpring.snapToFocused();
      final Spring inputSpring = scrollSpring;
      card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override public void onFocusChange(View view, boolean hasFocus) {
          focusSpring.setFocused(hasFocus);
          if (!hasFocus) return;
          inputSpring.to(dp(activity, position * (cardWidth + cardGap)));
        }
      });
      card.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          dialog.dismiss();
          activity.selectStartupSource(source.name, source.url, source.playerUserAgent,
              source.httpUserAgent);
        }
      });
    }

    TextView hint = label(activity, "\u5de6\u53f3\u9009\u62e9  \u00b7  \u6309\u786e\u5b9a\u952e\u8fdb\u5165",
        compactHeight ? 14 : 16, MUTED, false);
    hint.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
    hintParams.topMargin = dp(activity, compactHeight ? 12 : 29);
    content.addView(hint, hintParams);

    dialog.setContentView(root);
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      WindowManager.LayoutParams params = window.getAttributes();
      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.height = WindowManager.LayoutParams.MATCH_PARENT;
      params.gravity = Gravity.CENTER;
      window.setAttributes(params);
    }
    if (firstCard != null) firstCard.requestFocus();

    content.setAlpha(0f);
    content.setScaleX(0.975f);
    content.setScaleY(0.975f);
    content.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(320)
        .setInterpolator(new DecelerateInterpolator()).start();
  }

  private static void addCaption(
      MainActivity activity, LinearLayout card, String text, int topDp, int textSp) {
    TextView view = label(activity, text, textSp, MUTED, false);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(activity, topDp);
    card.addView(view, params);
  }

  private static TextView label(
      MainActivity activity, String text, int textSp, int color, boolean strong) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextSize(textSp);
    view.setTextColor(color);
    if (strong) view.setTypeface(null, Typeface.BOLD);
    return view;
  }

  static int dp(MainActivity activity, int value) {
    return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

  private static final class Atmosphere extends View {
    private final Paint blue = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint violet = new Paint(Paint.ANTI_ALIAS_FLAG);

    Atmosphere(MainActivity activity) {
      super(activity);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      blue.setShader(new RadialGradient(width * 0.22f, height * 0.18f, width * 0.78f,
          new int[] {0xff234968, 0x00234968}, null, Shader.TileMode.CLAMP));
      violet.setShader(new RadialGradient(width * 0.88f, height * 0.85f, width * 0.64f,
          new int[] {0xff283451, 0x00283451}, null, Shader.TileMode.CLAMP));
    }

    @Override protected void onDraw(Canvas canvas) {
      canvas.drawColor(0xff08101d);
      canvas.drawRect(0, 0, getWidth(), getHeight(), blue);
      canvas.drawRect(0, 0, getWidth(), getHeight(), violet);
    }
  }

  private static final class FocusGlow extends View {
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);

    FocusGlow(MainActivity activity) {
      super(activity);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      light.setShader(new RadialGradient(width / 2f, height / 2f, width / 2f,
          new int[] {0x8aaccfe4, 0x45a4cee8, 0x00a4cee8},
          new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override protected void onDraw(Canvas canvas) {
      float cx = getWidth() / 2f;
      float cy = getHeight() / 2f;
      canvas.save();
      canvas.scale(1f, getHeight() / (float) getWidth(), cx, cy);
      canvas.drawCircle(cx, cy, getWidth() / 2f, light);
      canvas.restore();
    }
  }

  private static final class GlassCardDrawable extends Drawable {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final float radius;
    private final float stroke;
    private float focus;

    GlassCardDrawable(MainActivity activity) {
      radius = dp(activity, 28);
      stroke = dp(activity, 1);
      outline.setStyle(Paint.Style.STROKE);
      outline.setStrokeWidth(stroke);
    }

    void setFocus(float amount) {
      focus = amount;
      invalidateSelf();
    }

    @Override protected void onBoundsChange(Rect rect) {
      super.onBoundsChange(rect);
      bounds.set(rect.left + stroke / 2f, rect.top + stroke / 2f,
          rect.right - stroke / 2f, rect.bottom - stroke / 2f);
      sheen.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
          new int[] {0x26ffffff, 0x0affffff, 0x00ffffff}, new float[] {0f, 0.42f, 1f},
          Shader.TileMode.CLAMP));
    }

    @Override public void draw(Canvas canvas) {
      fill.setColor(mix(CARD, CARD_FOCUSED, focus));
      outline.setColor(mix(CARD_STROKE, CARD_STROKE_FOCUSED, focus));
      canvas.drawRoundRect(bounds, radius, radius, fill);
      canvas.drawRoundRect(bounds, radius, radius, sheen);
      canvas.drawRoundRect(bounds, radius, radius, outline);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
  }

  /** Delta-time critically damped spring shared by focus fill and horizontal motion. */
  private static final class Spring implements Runnable {
    interface Update { void apply(float value); }

    private static final float RESPONSE = 14f;
    private final View clock;
    private final Update update;
    private final float tolerance;
    private float value;
    private float target;
    private float velocity;
    private long lastFrame;
    private boolean running;

    Spring(View clock, Update update, float tolerance) {
      this.clock = clock;
      this.update = update;
      this.tolerance = tolerance;
    }

    void snap(float value) {
      this.value = target = value;
      velocity = 0f;
      update.apply(this.value);
    }

    void to(float target) {
      this.target = target;
      if (running) return;
      if (Math.abs(this.target - value) < tolerance) return;
      running = true;
      lastFrame = System.nanoTime();
      schedule();
    }

    private void schedule() {
      if (Build.VERSION.SDK_INT >= 16) clock.postOnAnimation(this);
      else clock.postDelayed(this, 16L);
    }

    @Override public void run() {
      if (clock.getWindowToken() == null) {
        running = false;
        return;
      }
      long now = System.nanoTime();
      float elapsed = Math.min((now - lastFrame) / 1_000_000_000f, 0.05f);
      lastFrame = now;
      float distance = value - target;
      float spring = (velocity + RESPONSE * distance) * elapsed;
      float damping = (float) Math.exp(-RESPONSE * elapsed);
      value = target + (distance + spring) * damping;
      velocity = (velocity - spring * RESPONSE) * damping;
      if (Math.abs(value - target) < tolerance && Math.abs(velocity) < tolerance * 10f) {
        value = target;
        velocity = 0f;
        running = false;
      }
      update.apply(value);
      if (running) schedule();
    }
  }

  private static final class FocusSpring {
    private final Spring spring;

    FocusSpring(View clock, final GlassCardDrawable surface) {
      spring = new Spring(clock, new Spring.Update() {
        @Override public void apply(float amount) {
          surface.setFocus(Math.max(0f, Math.min(1f, amount)));
        }
      }, 0.002f);
      spring.snap(0f);
    }

    void snapToFocused() { spring.snap(1f); }
    void setFocused(boolean focused) { spring.to(focused ? 1f : 0f); }
  }

  private static int mix(int from, int to, float amount) {
    return Color.argb(
        (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * amount),
        (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * amount),
        (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * amount),
        (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount));
  }

  private static final class Source {
    final String name;
    final String url;
    final String playerUserAgent;
    final String httpUserAgent;
    final String memberType;
    final String activationCode;
    final String expiresAt;

    Source(String name, String url, String playerUserAgent, String httpUserAgent,
        String memberType, String activationCode, String expiresAt) {
      this.name = name;
      this.url = url;
      this.playerUserAgent = playerUserAgent;
      this.httpUserAgent = httpUserAgent;
      this.memberType = memberType;
      this.activationCode = activationCode;
      this.expiresAt = expiresAt;
    }

    String displayTitle() {
      String title = name.split("\\n", 2)[0].trim();
      int split = title.indexOf('-');
      // Names carrying an expiry label keep only the part before the first '-'.
      if (name.contains("\u5230\u671f\u65f6\u95f4") && split > 0) title = title.substring(0, split).trim();
      return title.length() > 0 ? title : "\u8ba2\u9605\u6e90";
    }

    String memberType() {
      if (memberType.length() > 0) return memberType;
      String title = name.split("\\n", 2)[0].trim();
      int split = title.indexOf('-');
      if (split > 0) title = title.substring(0, split).trim();
      if ("\u7535\u89c6".equals(title)) return "\u7535\u89c6\u4f1a\u5458";
      if ("\u4f53\u80b2".equals(title)) return "\u4f53\u80b2\u4f1a\u5458";
      return "\u672c\u5730\u4f1a\u5458";
    }

    String activationCode() {
      if (activationCode.length() > 0) return activationCode;
      if (!name.contains("\u5230\u671f\u65f6\u95f4")) return "\u672a\u63d0\u4f9b";
      String title = name.split("\\n", 2)[0].trim();
      int split = title.indexOf('-');
      return split >= 0 && split + 1 < title.length() ? title.substring(split + 1).trim() : "\u672a\u63d0\u4f9b";
    }

    String expiresAt() {
      if (expiresAt.length() > 0) return expiresAt;
      int label = name.indexOf("\u5230\u671f\u65f6\u95f4\uff1a");
      if (label < 0) label = name.indexOf("\u5230\u671f\u65f6\u95f4:");
      if (label < 0) return "\u672a\u63d0\u4f9b";
      int colon = name.indexOf('\uff1a', label);
      if (colon < 0) colon = name.indexOf(':', label);
      return colon >= 0 ? name.substring(colon + 1).trim() : "\u672a\u63d0\u4f9b";
    }
  }
}
