/*
 * Loads one invoice through OrderActions.loadOrder and fills the header, the amount and a list of
 * lines and fields from the returned JSON object. The Print button stays disabled until that
 * object arrives, so printing and saving always use the loaded invoice.
 */
package com.example.helloworldapp

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** One website invoice: number, amount and its text lines; Print prints it and files it under the past orders. */
class InvoiceDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_invoice_detail)
        findViewById<ImageButton>(R.id.btnHeaderBack).setOnClickListener { finish() }

        // A missing id becomes an empty string and a missing restaurant id becomes 0; both are
        // passed to the loader as they are.
        val invoiceId = intent.getStringExtra("invoice_id") ?: ""
        val restaurantId = intent.getIntExtra("restaurant_id", 0)
        findViewById<TextView>(R.id.tvInvoiceIdHeader).text = "${t("invoice", "Invoice")}: $invoiceId"
        val btnPrint = findViewById<Button>(R.id.btnPrint)
        btnPrint.text = t("print", "Print")
        btnPrint.isEnabled = false
        // The logo stays the placeholder of the layout; the invoice answer names no logo

        OrderActions.loadOrder(this, invoiceId, restaurantId) { invoice ->
            findViewById<TextView>(R.id.tvInvoiceNumber).text =
                "${t("invoice_number", "Invoice Number")}: ${invoice.optString("invoice_no")}"
            // A blank amount is shown as 0 and formatted by language. For example, "12.5" becomes
            // "12,50 €" in German.
            findViewById<TextView>(R.id.tvInvoiceAmount).text =
                "${t("total_amount", "Total Amount")}: ${CurrencyHelper.formatCurrency(this, invoice.optString("amount").ifBlank { "0" })}"
            findViewById<LinearLayout>(R.id.invoiceDetailsLayout).apply {
                // Cleared first so the layout holds only this invoice's lines and fields.
                removeAllViews()
                // "text" holds the lines, comma-separated
                invoice.optString("text").split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { addLine(it) }
                addField(t("bank_account", "Bank Account"), invoice.optString("bank_account"))
                addField(t("payment_link", "Payment Link"), invoice.optString("payment_url_1"))
                addField(t("payment_link", "Payment Link"), invoice.optString("payment_url_2"))
                addField(t("contact", "Contact"), invoice.optString("contact"))
                addField(t("date", "Date"), invoice.optString("orderdate"))
            }
            btnPrint.isEnabled = true
            // Every tap prints again and saves again under the same invoice id.
            btnPrint.setOnClickListener {
                PrinterHelper.printInvoice(applicationContext, invoice)
                OrderHelper.saveOrder(this, invoiceId, "invoice", "accepted")
            }
        }
    }

    private fun t(key: String, default: String) = LanguageHelper.getString(this, key, default)
}
