// Stand-in for AdMob's banner view: Google's ad service is not served here. It fetches no ad; it
// logs each request it is asked to load, so that a run shows when a banner would load.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        Log.d("AdView", "loadAd $request, test devices ${request.testDevices}")
    }
}
