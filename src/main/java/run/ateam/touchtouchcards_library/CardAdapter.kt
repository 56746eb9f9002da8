/*
 * Supplies pager pages: the count comes from Cards, each new page inflates card_pager into a
 * CardViewHolder, and binding passes the position to that holder's show.
 */
package run.ateam.touchtouchcards_library

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import com.google.android.gms.ads.AdRequest

class CardAdapter(
        private val activity: Activity
) : RecycledPagerAdapter<CardViewHolder>() {
    /**
     * Built once per adapter and shared by every holder it creates; each holder loads an ad with
     * it on every bind.
     */
    private val adRequest = AdRequest.Builder()
            // デバッグ広告のデバイスID
            .addTestDevice("YOUR_TEST_DEVICE_ID")
            .build()

    override fun getCount(): Int {
        return Cards.size()
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.card_pager, parent, false)
        return CardViewHolder(view, activity, adRequest)
    }

    override fun onBindViewHolder(viewHolder: CardViewHolder, position: Int) {
        viewHolder.show(position)
    }
}
