/*
 * Loops an animated vector drawable: each time it ends, this callback posts a restart onto the
 * image view's message queue.
 */
package com.payu.onepayujssdk.webview.view;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

public final class RestartingAnimationCallback extends Animatable2Compat.AnimationCallback {
    @NonNull
    public final AppCompatImageView imageView;
    @NonNull
    public final AnimatedVectorDrawableCompat drawable;

    public RestartingAnimationCallback(@NonNull AppCompatImageView imageView, @NonNull AnimatedVectorDrawableCompat drawable) {
        this.imageView = imageView;
        this.drawable = drawable;
    }

    @Override
    public final void onAnimationEnd(Drawable drawable) {
        // Posting defers the restart until after this end callback returns, and it restarts the
        // stored drawable rather than the argument.
        imageView.post(() -> startAnimation(this.drawable)); // Restart on end
    }

    /**
     * Static helper, so the posted lambda can start whichever drawable it is given.
     */
    public static final void startAnimation(@NonNull AnimatedVectorDrawableCompat drawable) {
        drawable.start();
    }
}
