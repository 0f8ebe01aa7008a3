package com.brivitra.patientengagement.core.utilities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Utility class for the fades and colour changes shared by the components and the library.
 */
public final class AnimationUtil {

    private AnimationUtil() {
        // Prevent instantiation
    }

    /**
     * Shows the view with a fade in. Nothing happens when the view is already shown.
     * @param context The context used to load the animation.
     * @param view The view to show.
     * @param duration The duration in milliseconds, or a negative value for the default one.
     */
    public static void doFadeIn(@NonNull Context context, @NonNull View view, long duration) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.startAnimation(loadAnimation(context, android.R.anim.fade_in, duration));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the view (INVISIBLE, so it keeps its place in the layout) with a fade out. Nothing
     * happens when the view is not shown.
     * @param context The context used to load the animation.
     * @param view The view to hide.
     * @param duration The duration in milliseconds, or a negative value for the default one.
     */
    public static void doFadeOut(@NonNull Context context, @NonNull View view, long duration) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The visibility changes at once; the parent still draws the running animation.
        view.startAnimation(loadAnimation(context, android.R.anim.fade_out, duration));
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Animates the drawable's colour from its current colour to the given one. A previous
     * animator that is still running is cancelled first.
     * @param drawable The drawable to change.
     * @param previousAnimator The animator returned by the last call for this drawable, or null.
     * @param color The colour to end with.
     * @param duration The duration in milliseconds.
     * @return The new animator, not yet started.
     */
    public static ObjectAnimator animateDrawable(@NonNull ColorDrawable drawable, @Nullable ObjectAnimator previousAnimator,
                                                 @ColorInt int color, long duration) {
        if (previousAnimator != null) {
            previousAnimator.cancel();
        }
        ObjectAnimator animator = ObjectAnimator.ofArgb(drawable, "color", drawable.getColor(), color);
        animator.setDuration(duration);
        return animator;
    }

    private static Animation loadAnimation(Context context, int animationId, long duration) {
        Animation animation = AnimationUtils.loadAnimation(context, animationId);
        if (duration >= 0) {
            animation.setDuration(duration);
        }
        return animation;
    }
}
