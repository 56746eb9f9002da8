/*
 * Drives one card page: show(position) takes the card from Cards, loads an ad, sets the answer
 * text, hides every panel, rebuilds the numbered hint buttons and then shows the first hint. After
 * that the state lives in curHint and in view visibility: tapping the card or a hint button moves
 * to another hint, the answer button toggles the answer panel, and the help button opens a
 * Wikipedia page in the embedded WebView. A back-key press closes that WebView panel if it is
 * open. Taps on the card and on the help button are also logged to Firebase Analytics.
 */
package run.ateam.touchtouchcards_library

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.CardView
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics

class CardViewHolder(
        private val view: View,
        private val activity: Activity,
        private val adRequest: AdRequest
) : RecycledPagerAdapter.ViewHolder(view),
        View.OnClickListener,
        View.OnKeyListener {
    private val tag = CardViewHolder::class.java.simpleName

    /**
     * Index into card.hints of the hint on screen; showHint keeps it in range, and a card tap
     * advances from it.
     */
    private var curHint = 0
    /**
     * Set only by show, while the click handlers and helpers read it, so they need show to have
     * run first.
     */
    private lateinit var card: Card

    private val cardView         : CardView         = view.findViewById(R.id.card_view)
    private val imageHintLayout  : RelativeLayout   = view.findViewById(R.id.image_hint_layout)
    private val imageHint        : ImageView        = view.findViewById(R.id.image_hint)
    private val imageHintCc      : TextView         = view.findViewById(R.id.image_hint_cc)
    private val textHint         : TextView         = view.findViewById(R.id.text_hint)
    private val answerLayout     : RelativeLayout   = view.findViewById(R.id.answer_layout)
    private val answer           : TextView         = view.findViewById(R.id.answer)
    private val answerHelpBtn    : ImageButton      = view.findViewById(R.id.answer_help_btn)
    private val webViewLayout    : RelativeLayout   = view.findViewById(R.id.web_view_layout)
    private val webView          : WebView          = view.findViewById(R.id.web_view)
    private val webViewProgressBar:ProgressBar      = view.findViewById(R.id.web_view_progress_bar)
    private val webViewCloseBtn  : Button           = view.findViewById(R.id.web_view_close_btn)
    private val answerBtn        : Button           = view.findViewById(R.id.answer_btn)
    private val answerIndicator  : View             = view.findViewById(R.id.answer_indicator)
    private val hintLayout       : LinearLayout     = view.findViewById(R.id.hint_layout)
    private val adView           : AdView           = view.findViewById(R.id.ad_view)
    /**
     * Selection marks for the hint buttons, in the same order as card.hints so that showHint can
     * match them by index; rebuilt on every show.
     */
    private val hintIndicators   : MutableList<View> = ArrayList()

    init {
        // Focusable in touch mode so the page can hold focus and receive the back key through
        // onKey.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)
        cardView.setOnClickListener(this)
        answerHelpBtn.setOnClickListener(this)
        webViewCloseBtn.setOnClickListener(this)
        answerBtn.setOnClickListener(this)
        // Lets the hint text scale to fit its box, so long text hints are not clipped.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(textHint, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
    }

    private fun showImageHint(hint: Hint) {
        Log.d(tag, "showImageHint. $hint")

        imageHintLayout.visibility = View.VISIBLE
        textHint.visibility = View.GONE

        val uri = "file:///android_asset/${hint.src}"
        imageHint.setBackgroundColor(hint.backgroundColor)
        Glide.with(activity)
                .load(Uri.parse(uri))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageHint)
        // The caption is black only when the background is exactly Color.WHITE; every other color,
        // near-white ones included, gets a white caption.
        when(hint.backgroundColor) {
            Color.WHITE -> imageHintCc.setTextColor(Color.BLACK)
            else -> imageHintCc.setTextColor(Color.WHITE)
        }
        imageHintCc.text = hint.cc
    }

    private fun showTextHint(hint: Hint) {
        Log.d(tag, "showTextHint. $hint")

        textHint.visibility = View.VISIBLE
        imageHintLayout.visibility = View.GONE

        // Text hints name a string resource rather than holding the text; getIdentifier returns 0
        // when nothing matches, and then the view keeps whatever text it had before.
        val textHintResId = activity.resources.getIdentifier(hint.src, "string", activity.packageName)
        if (textHintResId > 0) {
            textHint.setText(textHintResId)
        }
    }

    private fun showHint(position: Int) {
        // Wraps past the last hint, so with three hints showHint(3) shows hint 0; it needs at
        // least one hint, since the modulo divides by the size.
        curHint = position % card.hints.size

        val hint = card.hints[curHint]
        Log.d(tag, "showHint : pos=$position, hintPos=$curHint, $hint")

        // ヒント表示箇所の更新
        hintIndicators.forEachIndexed { idx, view ->
            if (idx == curHint) {
                view.visibility = View.VISIBLE
            } else {
                view.visibility = View.INVISIBLE
            }
        }

        // Each helper also hides the other kind of hint view, so only one hint kind is visible at
        // a time.
        when (hint.type) {
            HintType.IMAGE -> showImageHint(hint)
            HintType.TEXT  -> showTextHint(hint)
        }
    }

    private fun showAndHideAnswer() {
        // Only VISIBLE counts as shown; GONE and INVISIBLE both make the next press show the
        // answer and its indicator.
        when (answerLayout.visibility) {
            View.VISIBLE -> {
                answerIndicator.visibility = View.INVISIBLE
                answerLayout.visibility = View.GONE
            }
            else -> {
                answerIndicator.visibility = View.VISIBLE
                answerLayout.visibility = View.VISIBLE
            }
        }
    }

    private fun showHintLayout() {
        // Clears the buttons left from an earlier bind, because the number of hints differs from
        // card to card.
        hintLayout.removeAllViews()
        hintIndicators.clear()

        // ヒントボタンを追加
        for(i in 0 until card.hints.size) {
            val hint = activity.layoutInflater.inflate(R.layout.card_hint, hintLayout, false)
            val indicator = hint.findViewById<View>  (R.id.card_hint_indicator)
            val idx       = hint.findViewById<Button> (R.id.card_hint_idx_btn)

            // Marks the first button, matching the showHint(0) that show runs right after this.
            if (i == 0) {
                indicator.visibility = View.VISIBLE
            } else {
                indicator.visibility = View.INVISIBLE
            }
            // Labels are 1-based, while the click handler passes the 0-based i.
            idx.text = (i + 1).toString()
            idx.setOnClickListener {
                showHint(i)
            }

            hintLayout.addView(hint)
            hintIndicators.add(indicator)
        }
    }

    fun show(position: Int) {
        Log.d(tag, "show. $position")
        // Cards.get throws for a position outside the list, so the adapter's count has to match
        // Cards.size.
        card = Cards.get(position)

        // 広告ロード
        adView.loadAd(adRequest)

        // 回答文
        val resources  = activity.resources
        // The card id doubles as the string resource name of the answer; if no such resource
        // exists, the answer view keeps its earlier text.
        val answerResId = resources.getIdentifier(card.id, "string", activity.packageName)
        if (answerResId > 0) {
            answer.setText(answerResId)
        }

        // 各レイアウトは非表示
        textHint.visibility = View.GONE
        // This reset matters because the views keep the visibility they had for the card shown
        // before.
        imageHintLayout.visibility = View.GONE
        answerLayout.visibility = View.GONE
        webViewLayout.visibility = View.GONE
        answerIndicator.visibility = View.INVISIBLE

        // Web表示
        webView.webViewClient = object: WebViewClient() {
            // Shows the spinner while a page loads and hides it when loading ends; a new client is
            // set on every bind.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                webViewProgressBar.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                webViewProgressBar.visibility = View.GONE
                super.onPageFinished(view, url)
            }
        }

        // ヒントレイアウト表示
        showHintLayout()

        // Hint表示
        // Must follow showHintLayout, because showHint updates the indicators that showHintLayout
        // creates.
        showHint(0)

        Log.d(tag, "show. " + textHint.visibility)
    }

    /**
     * card.wiki is tried first as a string resource name holding a full URL. Failing that, the
     * lang string resource, or "en", picks the subdomain (lang "ja" gives ja.m.wikipedia.org), and
     * the title is the answer text now on screen, so this relies on show having set the answer.
     */
    private fun getWikiUrl(): String {
        val resources  = activity.resources
        val resId = resources.getIdentifier(card.wiki, "string", activity.packageName)
        return if (resId > 0) {
            activity.resources.getString(resId)
        } else {
            val langId = activity.resources.getIdentifier("lang", "string", activity.packageName)
            val lang = if (langId > 0) {
                activity.resources.getString(langId)
            } else {
                "en"
            }
            // 回答文をタイトルにしたURLをエスケープする
            // Uri.encode escapes the title alone, & and + included, so "Tokyo Tower" becomes
            // title=Tokyo%20Tower.
            "https://$lang.m.wikipedia.org/w/index.php?title=" + Uri.encode(answer.text.toString())
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Adds 1 to curHint and relies on showHint's wrap-around to return to hint 0 after the
            // last hint.
            R.id.card_view -> {
                // 画像クリック処理
                Log.d(tag, "click card_view. $curHint")

                // ヒントを変更
                showHint(curHint + 1)

                // Firebase Analytics
                val params = Bundle ()
                // Logged as a VIEW_ITEM event with item id CLICK_IMAGE; help-button taps use
                // CLICK_WIKI.
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "CLICK_IMAGE")
                FirebaseAnalytics
                        .getInstance(activity)
                        .logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
            }
            R.id.answer_help_btn -> {
                // Wikipedia表示
                Log.d(tag, "click answer_help_btn")
                // The URL loads into the panel before it is shown; closing only hides the panel
                // and leaves the page loaded.
                webView.loadUrl(getWikiUrl())
                webViewLayout.visibility = View.VISIBLE

                // Firebase Analytics
                val params = Bundle ()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "CLICK_WIKI")
                FirebaseAnalytics
                        .getInstance(activity)
                        .logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
            }
            R.id.web_view_close_btn -> {
                Log.d(tag, "click web_view_close_btn")
                webViewLayout.visibility = View.GONE
            }
            R.id.answer_btn -> {
                showAndHideAnswer()
            }
        }
    }

    override fun onKey(view: View?, keyCode: Int, keyEvent: KeyEvent?): Boolean {
        // Consumes only the back key's ACTION_DOWN while the web panel is visible; ACTION_UP and
        // every other key return false, so the activity still receives them.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent != null) {
            if (keyEvent.action == KeyEvent.ACTION_DOWN
                    && webViewLayout.visibility == View.VISIBLE) {
                // Web閉じる
                webViewLayout.visibility = View.GONE
                return true
            }
        }
        return false
    }

}
