/*
 * Loops an animated vector drawable shown in an image view by starting it again whenever a run
 * ends.
 */
package com.payu.onepayujssdk.webview.view

import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

class LoaderAnimationCallback(val imageView: AppCompatImageView, val drawable: AnimatedVectorDrawableCompat) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        // Restarts the constructor's drawable, not the possibly null argument, and posts that call
        // to the view's message queue.
        imageView.post { startDrawable(this.drawable) }
    }

    companion object {
        private fun startDrawable(it: AnimatedVectorDrawableCompat) {
            it.start()
        }
    }
}
