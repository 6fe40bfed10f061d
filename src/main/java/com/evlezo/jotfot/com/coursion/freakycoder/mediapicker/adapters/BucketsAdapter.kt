/*
 * Shows media buckets in a RecyclerView as cells of a title plus a Glide-loaded thumbnail. The
 * name and thumbnail path come from bucketNames and bitmapList at the same position, so bitmapList
 * needs at least as many entries as bucketNames, which sets the item count. After layout, each
 * bind resizes the thumbnail through nested post calls.
 */
package com.evlezo.jotfot.com.coursion.freakycoder.mediapicker.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evlezo.jotfot.R
import com.evlezo.jotfot.com.coursion.freakycoder.mediapicker.helper.SquareLayout

class BucketsAdapter(private val bucketNames: List<String>, private val bitmapList: List<String>, private val context: Context) : RecyclerView.Adapter<BucketsAdapter.MyViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v: View = inflater.inflate(R.layout.multi_select_album_item, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val bucketName = bucketNames[position]
        holder.title.text = bucketName
        // The posted lambdas below write these only after layout has run, not during this bind.
        var mainHeight = 0
        var titleHeight = 0
        // Once laid out, shrink the thumbnail so the square cell leaves room for the title
        holder.squareLayout.post {
            mainHeight = holder.squareLayout.height
            holder.title.post {
                titleHeight = holder.title.height
                // For example, a 300 px cell with a 40 px title leaves a 220 px thumbnail.
                holder.thumbnail.layoutParams.height = mainHeight - titleHeight * 2
            }
        }

        Glide.with(context).load("file://" + bitmapList[position])
            .apply(RequestOptions().centerCrop())
            .into(holder.thumbnail)
    }

    override fun getItemCount(): Int {
        return bucketNames.size
    }

    /**
     * Looks up the title, image and square layout once per inflated cell, so binds reuse them.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView
        var thumbnail: ImageView
        var squareLayout: SquareLayout

        init {
            title = itemView.findViewById(R.id.title)
            thumbnail = itemView.findViewById(R.id.image)
            squareLayout = itemView.findViewById(R.id.sl)
        }
    }
}
