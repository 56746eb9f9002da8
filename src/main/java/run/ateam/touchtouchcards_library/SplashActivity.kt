/*
 * Shows the splash layout and initialises Cards. It logs an analytics APP_OPEN event tagged with
 * this class name. After one second it opens MainActivity without a transition animation and
 * closes itself. onDestroy drops the pending start so that a splash closed early doesn't launch
 * MainActivity.
 */
package run.ateam.touchtouchcards_library

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics

class SplashActivity : AppCompatActivity() {
    private val tag = SplashActivity::class.java.simpleName
    /**
     * Created during construction on the main thread, so the delayed block runs on the UI thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Cards.init(applicationContext)

        handler.postDelayed({
            val mainIntent = MainActivity.getIntent(this)
            startActivity(mainIntent)
            // Zero for both animations turns off the transition between splash and MainActivity.
            overridePendingTransition(0, 0)
            finish()
        }, 1000)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, tag)

        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle)
    }

    override fun onDestroy() {
        // A user who leaves the splash within the second doesn't get MainActivity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
