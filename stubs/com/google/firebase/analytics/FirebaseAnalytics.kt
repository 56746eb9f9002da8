// Stand-in for Firebase Analytics, Google's measurement service, which is not served here for the
// support library. It sends nothing: each event's name and item id go to android.util.Log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    object Param {
        const val ITEM_ID = "item_id"
    }

    object Event {
        const val APP_OPEN = "app_open"
        const val VIEW_ITEM = "view_item"
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name ${Param.ITEM_ID}=${params?.getString(Param.ITEM_ID)}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
