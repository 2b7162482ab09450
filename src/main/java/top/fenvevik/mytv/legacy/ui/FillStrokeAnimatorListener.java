/*
 * Animates a GradientDrawable between two fill colors and two stroke colors as a ValueAnimator
 * advances, blending each pair with an ArgbEvaluator. Each frame stores the blended colors in
 * shared one-element arrays, then paints them onto the drawable.
 */
package top.fenvevik.mytv.legacy.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;

import top.fenvevik.mytv.legacy.activities.MainActivity;

class FillStrokeAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
	/**
	 * Slot 0 is rewritten every frame, so whoever holds this array can read the most recently
	 * applied fill.
	 */
	final int[] currentFill;
	final ArgbEvaluator colors;
	final int startFill;
	final int endFill;
	final int[] currentStroke;
	final int startStroke;
	final int endStroke;
	final GradientDrawable surface;
	final MainActivity activity;
	final StartupSourceChooser$2 owner;

	FillStrokeAnimatorListener(final StartupSourceChooser$2 owner, final int[] currentFill, final ArgbEvaluator colors, final int startFill, final int endFill, final int[] currentStroke, final int startStroke, final int endStroke, final GradientDrawable surface, final MainActivity activity) {
		this.currentFill = currentFill;
		this.colors = colors;
		this.startFill = startFill;
		this.endFill = endFill;
		this.currentStroke = currentStroke;
		this.startStroke = startStroke;
		this.endStroke = endStroke;
		this.surface = surface;
		this.activity = activity;
		this.owner = owner;
	}

	@Override public void onAnimationUpdate(ValueAnimator animation) {
		// The cast needs a float animator; progress 0 gives the start colors and 1 the end colors.
		float progress = (Float) animation.getAnimatedValue();
		currentFill[0] = (Integer) colors.evaluate(progress, startFill, endFill);
		currentStroke[0] = (Integer) colors.evaluate(progress, startStroke, endStroke);
		surface.setColor(currentFill[0]);
		// The stroke width is 1dp rounded through dp, so a density of 2 gives 2 pixels.
		surface.setStroke(StartupSourceChooser.dp(activity, 1), currentStroke[0]);
	}
}
