/*
 * Shows the cards from CardAdapter in a ViewPager that the user swipes or steps through with the
 * previous and next buttons. Both button clicks and swipes change the page, and onPageSelected
 * then reacts to the new position. It hides the button that would leave the range of pages and
 * writes the one-based page number into the card_idx label. The back key is taken over so that
 * only a second press within two seconds closes the activity.
 */
package run.ateam.touchtouchcards_library

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

class MainActivity : AppCompatActivity(), ViewPager.OnPageChangeListener, View.OnClickListener{
    private val tag = MainActivity::class.java.simpleName


    companion object {
        /**
         * NEW_TASK with CLEAR_TASK starts this activity in a fresh task and removes the activities
         * already in it, so back from here leaves the app. NEW_TASK also lets a non-activity
         * context call startActivity with this intent.
         */
        @JvmStatic fun getIntent(context: Context): Intent =
                Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    private lateinit var adapter: CardAdapter
    /**
     * Time in milliseconds of the last back press. Starting at 0 makes the first press always show
     * the toast instead of finishing.
     */
    private var backKeyPressedTime: Long = 0
    private lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pager = findViewById<ViewPager>(R.id.card_pager)
        adapter = CardAdapter(this)
        pager.setAdapter(adapter)
        // The pager reports page changes to this activity. onPageSelected relies on adapter
        // already being set in the line above.
        pager.addOnPageChangeListener(this)

        findViewById<ImageButton>(R.id.before_card_btn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.next_card_btn).setOnClickListener(this)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * With adapter.count 5, position 0 hides before and shows next with label "#1", and position 4
     * shows before, hides next and shows "#5". With count 1, both buttons are hidden.
     */
    override fun onPageSelected(position: Int) {
        if (position == 0) {
            findViewById<ImageButton>(R.id.before_card_btn).visibility = View.INVISIBLE
        } else {
            findViewById<ImageButton>(R.id.before_card_btn).visibility = View.VISIBLE
        }

        if (position == adapter.count - 1) {
            findViewById<ImageButton>(R.id.next_card_btn).visibility = View.INVISIBLE
        } else {
            findViewById<ImageButton>(R.id.next_card_btn).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.card_idx).text = "#${position + 1}"

        Log.d(tag, "pos : $position")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.before_card_btn -> {
                // The button is hidden on the first page, so in normal use this moves one page
                // back inside the range. The true argument makes the move a smooth scroll.
                pager.setCurrentItem(pager.currentItem - 1, true)
            }
            R.id.next_card_btn -> {
                pager.setCurrentItem(pager.currentItem + 1, true)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second back press within 2 seconds closes the activity
            val toast = Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT)
            // With backKeyPressedTime at 10000, a press at 11500 is not past 12000, so the
            // activity finishes. A press at 12500 only shows the toast again.
            if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                toast.show()
            } else {
                finish()
                toast.cancel()
            }
            // Updated on both branches, so each press opens a new two-second window.
            backKeyPressedTime = System.currentTimeMillis()
            // Returning true consumes the key, so the default back handling never runs.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
