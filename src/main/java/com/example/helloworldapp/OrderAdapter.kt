/*
 * Recycler adapter that shows a fixed list of orders as numbered rows and opens a detail screen on
 * tap. Each bind fills the holder's three text views. It also installs a click listener that
 * routes by order type to the booking, invoice or generic order screen. The listener passes the
 * order id and restaurant id as intent extras.
 */
package com.example.helloworldapp

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class OrderAdapter(private val orders: List<Order>) :
    RecyclerView.Adapter<OrderAdapter.OrderViewHolder>() {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_order, parent, false)
        return OrderViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val order = orders[position]
        // The sequence number is 1-based, so position 0 shows "1".
        holder.tvSequenceNo.text = (position + 1).toString()
        holder.tvOrderId.text = order.orderid
        val context = holder.itemView.context
        // The type label is wrapped in parentheses, for example "(Bookings)".
        holder.tvOrderType.text = "(${order.getTypeText(context)})"
        
        // Add click listener to open appropriate detail activity
        holder.itemView.setOnClickListener {
            // The listener captures the order bound here. A new listener replaces it whenever the
            // holder is rebound to another position.
            when (order.type) {
                OrderTypeHelper.TYPE_BOOKING -> {
                    // Table booking
                    val intent = Intent(holder.itemView.context, TableBookingDetailActivity::class.java)
                    // The booking screen gets the id under "booking_id" and no type extra. The
                    // invoice and generic branches use their own id keys and also pass the type.
                    intent.putExtra("booking_id", order.orderid)
                    intent.putExtra("restaurant_id", order.restaurant_id)
                    holder.itemView.context.startActivity(intent)
                }
                OrderTypeHelper.TYPE_INVOICE -> {
                    // Website invoice
                    val intent = Intent(holder.itemView.context, InvoiceDetailActivity::class.java)
                    intent.putExtra("invoice_id", order.orderid)
                    intent.putExtra("invoice_type", order.type)
                    intent.putExtra("restaurant_id", order.restaurant_id)
                    holder.itemView.context.startActivity(intent)
                }
                else -> {
                    // Default to OrderDetailActivity
                    val intent = Intent(holder.itemView.context, OrderDetailActivity::class.java)
                    intent.putExtra("order_id", order.orderid)
                    intent.putExtra("order_type", order.type)
                    intent.putExtra("restaurant_id", order.restaurant_id)
                    holder.itemView.context.startActivity(intent)
                }
            }
        }
    }
    
    override fun getItemCount(): Int = orders.size
    
    /**
     * Looks up the row views once per inflated item, so every later bind reuses them.
     */
    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSequenceNo: TextView = itemView.findViewById(R.id.tvSequenceNo)
        val tvOrderId: TextView = itemView.findViewById(R.id.tvOrderId)
        val tvOrderType: TextView = itemView.findViewById(R.id.tvOrderType)
    }
}
