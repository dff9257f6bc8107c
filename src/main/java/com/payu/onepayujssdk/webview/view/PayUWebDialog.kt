/*
 * Shows a full-screen dialog without an action bar. Its only content is a loader image whose
 * animated vector drawable restarts after each run. The back key dismisses it, but touches outside
 * do not.
 */
package com.payu.onepayujssdk.webview.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.payu.onepayujssdk.R

class PayUWebDialog(context: Context, view: View?) : Dialog(context, R.style.Theme_AppCompat_Light_NoActionBar) {
    /**
     * The context must be an Activity or null, since any other type makes this cast throw; the
     * animation starts only for an Activity.
     */
    private val activity = context as Activity?
    private var contentView = LayoutInflater.from(context).inflate(R.layout.one_payu_loader_layout, null, false)

    private var loaderImage: AppCompatImageView? = contentView.findViewById(R.id.payu_loader)

    init {
        setContentView(contentView)
        activity?.apply {
            startLoaderAnimation(loaderImage, this)
        }
        setCancelable(true)
        setCanceledOnTouchOutside(false)
    }
    private  fun startLoaderAnimation(loaderImage:AppCompatImageView?, activity: Activity)
    {
        loaderImage?.apply {
            val loader = AnimatedVectorDrawableCompat.create(
                activity,
                R.drawable.payu_loader
            )
            // The callback is registered before start, so the end of the first run already
            // triggers a restart.
            loader?.registerAnimationCallback(LoaderAnimationCallback(loaderImage, loader))
            setImageDrawable(loader)
            loader?.start()
        }
    }

}
