/*
 * Shows a list of past orders, each a JSON object, as RecyclerView rows. Binding reads orderId,
 * orderType, status and updatedAt with defaults, labels type and status through LanguageHelper,
 * styles the status badge and reformats the date. Tapping a row opens a detail screen chosen by
 * orderType, passing orderId under that screen's extra key.
 */
package com.example.helloworldapp

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class PastOrdersAdapter(
    private val orders: List<JSONObject>
) : RecyclerView.Adapter<PastOrdersAdapter.PastOrderViewHolder>() {

    /**
     * Looks up the five row TextViews once per inflated view, so rebinding a recycled row reuses
     * them.
     */
    class PastOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSequenceNo: TextView = itemView.findViewById(R.id.tvSequenceNo)
        val tvOrderId: TextView = itemView.findViewById(R.id.tvOrderId)
        val tvOrderType: TextView = itemView.findViewById(R.id.tvOrderType)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PastOrderViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
        // layout params.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_past_order, parent, false)
        return PastOrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: PastOrderViewHolder, position: Int) {
        val order = orders[position]
        val orderId = order.optString("orderId", "")
        // A missing orderType becomes "order", which falls into the else branches below, so the
        // row shows the Orders label and opens OrderDetailActivity.
        val orderType = order.optString("orderType", "order")
        val status = order.optString("status", "")
        val date = order.optString("updatedAt", "")

        // The number is 1-based list position, so position 0 shows "1"; it follows list order, not
        // any field of the order.
        holder.tvSequenceNo.text = (position + 1).toString()
        holder.tvOrderId.text = orderId
        
        holder.tvOrderType.text = when (orderType) {
             "booking" -> LanguageHelper.getString(holder.itemView.context, "bookings", "Bookings")
             "invoice" -> LanguageHelper.getString(holder.itemView.context, "website_invoice", "Website Invoice")
             else -> LanguageHelper.getString(holder.itemView.context, "orders", "Orders")
        }
        // Only "accepted" and "cancelled" are translated; any other status, including an empty
        // one, is shown as is.
        holder.tvStatus.text = when (status) {
            "accepted" -> LanguageHelper.getString(holder.itemView.context, "accepted", "Accepted")
            "cancelled" -> LanguageHelper.getString(holder.itemView.context, "cancelled", "Cancelled")
            else -> status
        }


        val ctx = holder.itemView.context
        // Colour and badge are set in every branch so a recycled row never keeps the previous
        // row's styling; any status other than "accepted" gets the cancelled look.
        when(status) {
            "accepted" -> {
                holder.tvStatus.setTextColor(ContextCompat.getColor(ctx, R.color.status_accepted_text))
                holder.tvStatus.setBackgroundResource(R.drawable.status_badge_accepted)
            }
            "cancelled" -> {
                holder.tvStatus.setTextColor(ContextCompat.getColor(ctx, R.color.status_cancelled_text))
                holder.tvStatus.setBackgroundResource(R.drawable.status_badge_cancelled)
            }

            else -> {
                holder.tvStatus.setTextColor(ContextCompat.getColor(ctx, R.color.status_cancelled_text))
                holder.tvStatus.setBackgroundResource(R.drawable.status_badge_cancelled)
            }
        }

        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault())
            // A "yyyy-MM-dd HH:mm:ss" value is shown as "dd/MM/yyyy HH:mm", dropping seconds; an
            // empty or unparseable string makes parse throw, and the catch shows the raw text
            // instead.
            val dateObj = inputFormat.parse(date)
            holder.tvDate.text = outputFormat.format(dateObj ?: java.util.Date())
        } catch (e: Exception) {
            holder.tvDate.text = date
        }

        // The listener captures this bind's order values and is replaced on each bind, so a
        // recycled row opens the right item.
        holder.itemView.setOnClickListener {
            if (orderType == "booking") {
                val intent = Intent(holder.itemView.context, TableBookingDetailActivity::class.java)
                intent.putExtra("booking_id", orderId)
                holder.itemView.context.startActivity(intent)
            } else if (orderType == "invoice") {
                val intent = Intent(holder.itemView.context, InvoiceDetailActivity::class.java)
                intent.putExtra("invoice_id", orderId)
                intent.putExtra("invoice_type", OrderTypeHelper.TYPE_INVOICE)
                holder.itemView.context.startActivity(intent)
            } else {
                // Only plain orders read the numeric "type" field, defaulting to 0, and pass it on
                // as order_type.
                val type = order.optInt("type", 0)
                val intent = Intent(holder.itemView.context, OrderDetailActivity::class.java)
                intent.putExtra("order_id", orderId)
                intent.putExtra("order_type", type)
                holder.itemView.context.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int = orders.size
}
