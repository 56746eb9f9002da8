/*
 * Lets subclasses supply pages for a ViewPager as view holders and reuses the holders of destroyed
 * pages. destroyItem detaches a page's view and queues its holder. instantiateItem takes from that
 * queue first and creates a holder only when the queue is empty. The holder object itself is the
 * page key that ViewPager passes back, and isViewFromObject matches it by itemView.
 */
package run.ateam.touchtouchcards_library

import android.support.v4.view.PagerAdapter
import android.util.Log
import android.view.View
import android.view.ViewGroup
import java.util.LinkedList

abstract class RecycledPagerAdapter<VH: RecycledPagerAdapter.ViewHolder> : PagerAdapter() {
    private val tag = RecycledPagerAdapter::class.java.simpleName

    abstract fun onCreateViewHolder(parent: ViewGroup): VH
    abstract fun onBindViewHolder(viewHolder: VH, position: Int)

    // Holders of destroyed pages, reused by instantiateItem
    private val destroyedItems = LinkedList<VH>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        Log.d(tag, "instantiateItem pos:$position")
        // poll returns null on an empty queue, which is the only case that creates a new holder.
        val holder: VH = destroyedItems.poll()
                    ?: onCreateViewHolder(container)
        container.addView(holder.itemView)

        // Every instantiation rebinds, including reused holders, so onBindViewHolder must reset
        // all state a previous position left in the view.
        onBindViewHolder(holder, position)
        return holder
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView((obj as ViewHolder).itemView)
        // Holders are reused oldest first. The queue grows by one for each destroyed page that is
        // not reused.
        destroyedItems.add(obj as VH)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = (obj as ViewHolder).itemView == view

    abstract class ViewHolder(val itemView: View)
}
