/*
 * Binds pickup locations to RecyclerView rows showing the location name, a masked email and a
 * verified or unverified badge whose card colour matches the state. Tapping a row opens
 * PickupLocationAddActivity with the location and a "show" marker. The constructor's list is used
 * directly, and add inserts into it and notifies the adapter of the single new slot.
 */
package com.evlezo.jotfot.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evlezo.jotfot.R
import com.evlezo.jotfot.activity.PickupLocationAddActivity
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.model.PickupLocation

class PickupLocationAdapter(
    val activity: Activity,
    private val items: ArrayList<PickupLocation>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The position must lie in 0..size, otherwise ArrayList.add throws before any notify happens.
     */
    fun add(position: Int, item: PickupLocation) {
        items.add(position, item)
        notifyItemInserted(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return HolderItems(
            LayoutInflater.from(activity).inflate(R.layout.lyt_pickup_location_list, parent, false)
        )
    }

    override fun onBindViewHolder(holderParent: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        if(holderParent is HolderItems) {
            val pickupLocation = items[position]
            holderParent.tvName.text = pickupLocation.pickup_location
            // The email is passed through ApiConfig.maskEmailAddress, and the holder finds this
            // view by the tvAddress id.
            holderParent.tvEmail.text =
                ApiConfig.maskEmailAddress(pickupLocation.email)
            // Only the text "1", compared without case, counts as verified; "0", an empty string
            // or any other value gives the unverified badge.
            if (pickupLocation.verified.equals("1", ignoreCase = true)) {
                holderParent.tvStatus.text = activity.getString(R.string.verified)
                holderParent.cardActiveStatus.setCardBackgroundColor(
                    ContextCompat.getColor(activity, R.color.user_active)
                )
            } else {
                holderParent.tvStatus.text = activity.getString(R.string.unverified)
                holderParent.cardActiveStatus.setCardBackgroundColor(
                    ContextCompat.getColor(activity, R.color.user_deactivate)
                )
            }
            holderParent.lytMain.setOnClickListener {
                // The "from" extra set to "show" goes with the location, so the add screen gets
                // the existing model along with this marker.
                activity.startActivity(
                    Intent(activity, PickupLocationAddActivity::class.java)
                        .putExtra("model", pickupLocation)
                        .putExtra("from","show"))
            }
        }
    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // the location's own id when present, otherwise its position
        var id=position
        // A numeric id string such as "42" gives 42 and a null id falls back to the position, but
        // a non-numeric id makes parseInt throw NumberFormatException.
        if(items[position]!=null&&items[position].id!=null){
            id=Integer.parseInt(items[position].id)
        }
        return id.toLong()
    }

    /**
     * tvEmail is found by the tvAddress id, so the layout's address field shows the masked email.
     */
    class HolderItems(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView
        val tvEmail: TextView
        val tvStatus: TextView
        val cardActiveStatus: CardView
        val lytMain:RelativeLayout
        init {
            tvName = itemView.findViewById(R.id.tvName)
            tvEmail = itemView.findViewById(R.id.tvAddress)
            tvStatus = itemView.findViewById(R.id.tvStatus)
            cardActiveStatus = itemView.findViewById(R.id.cardActiveStatus)
            lytMain=itemView.findViewById(R.id.lytMain)
        }
    }
}
