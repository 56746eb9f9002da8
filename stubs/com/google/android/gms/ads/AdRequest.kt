// Stand-in for AdMob's AdRequest: Google's ad service is not served here. It only carries the
// test device ids it was built with.
package com.google.android.gms.ads

class AdRequest private constructor(val testDevices: List<String>) {
    class Builder {
        private val testDevices = ArrayList<String>()

        fun addTestDevice(deviceId: String) = apply { testDevices.add(deviceId) }

        fun build() = AdRequest(testDevices.toList())
    }
}
