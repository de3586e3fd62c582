/*
 * Feeds a RecyclerView from a list of Item, optionally led by a single head view at position 0.
 * headCount shifts every item position by one when a head is set, so adapter position p maps to
 * items[p - headCount]. A click hands the item's data object to the click callback.
 */
package com.free.vpn.shoora.main.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fast.vpn.lightspeed.R

/** The app grid: an optional head view, then one cell (icon and name) per item. */
class AppListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The adapter never reads type; data is the object passed back when the cell is clicked.
     */
    class Item(val type: Int, val name: String, val icon: Drawable?, val data: Any)

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    private var headView: View? = null
    private var itemClick: ((Any) -> Unit)? = null
    private var items: List<Item> = emptyList()

    fun setHeadView(view: View) {
        headView = view
    }

    fun setItemClick(click: (Any) -> Unit) {
        itemClick = click
    }

    /**
     * Only swaps the list reference; the caller must notify the adapter of the change for the grid
     * to redraw.
     */
    fun setData(list: List<Item>) {
        items = list
    }

    /**
     * Either 0 or 1. For example, with a head and 3 items getItemCount is 4 and position 2 binds
     * items[1].
     */
    private val headCount get() = if (headView != null) 1 else 0

    override fun getItemViewType(position: Int): Int = if (position < headCount) TYPE_HEAD else TYPE_ITEM

    override fun getItemCount(): Int = headCount + items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_HEAD) {
            // The one head view is reused as is, so it can belong to only one holder. Its params
            // set full width (-1, MATCH_PARENT) and wrapped height (-2, WRAP_CONTENT).
            Holder(headView!!.apply { (parent as? RecyclerView)?.let { layoutParams = RecyclerView.LayoutParams(-1, -2) } })
        } else {
            Holder(LayoutInflater.from(context).inflate(R.layout.item_app, parent, false))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The head's owner fills it in, so binding skips it.
        if (position < headCount) return
        val item = items[position - headCount]
        holder.itemView.findViewById<TextView>(R.id.textTitle).text = item.name
        holder.itemView.findViewById<ImageView>(R.id.imageIcon).apply {
            if (item.icon != null) setImageDrawable(item.icon) else setImageResource(R.drawable.ic_app)
        }
        // The listener is replaced on every bind, so a recycled cell reports the item it now
        // shows.
        holder.itemView.setOnClickListener { itemClick?.invoke(item.data) }
    }

    companion object {
        const val TYPE_HEAD = 0
        const val TYPE_ITEM = 1
    }
}
