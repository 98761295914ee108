/*
 * Runs PrinterHelper's print calls against the bonded printer that PrinterStandIn installs. The
 * bytes that reach the socket are parsed into receipts, and the tests check copy counts, raster
 * width per paper size, that receipt settings change the image, sales report and invoice prints,
 * failed writes, and a missing printer or adapter. Result toasts come from the print's own thread,
 * so they are awaited by idling the main looper rather than read at once.
 */
package com.example.helloworldapp

import android.content.Context
import android.content.SharedPreferences
import java.io.PipedOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrinterHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    /**
     * A delivery order with one cart line carrying one topping, and a QR URL that matters only
     * when qr_code_enabled is set.
     */
    private val order = JSONObject("""{"orderid":"501","customername":"Anna Schmidt","customercellphone":"0151 234567",
        "deliverytype":"DELIVERY","payment_type":"COD","deliverytime":"18:30","orderdate":"2024-05-01 18:00:00",
        "deliveryarea":"Hauptstr. 5","deliverycity":"Berlin","deliveryzip":"10115",
        "cart":[{"quantity":2,"menucode":"12","menuname":"Pizza Margherita","unit_price":"8.50","total_price":"17.00",
          "addons":[{"combo_menu_name":"Extras","topping":[{"toppingname":"Cheese","toppingprice":"1.00"}]}]}],
        "ordersubtotal":"18.00","tax_value1":"1.18","tax_value2":"0","ordertotalprice":"18.00",
        "qr_code_url":"https://example.com/order/501"}""")

    @Before
    fun setUp() {
        prefs.edit().putString("selected_printer_address", PrinterStandIn.install()).commit()
    }

    /**
     * Opens the capture first, because the app's next print uses the most recently created socket.
     * It then waits until the app has closed that socket and parses the bytes.
     */
    private fun print(action: () -> Unit): List<PrinterStandIn.Receipt> {
        val capture = PrinterStandIn.capture()
        action()
        return capture.awaitReceipts()
    }

    @Test
    fun orderWithTwoCopiesArrivesTwice() {
        prefs.edit().putInt("no_of_print", 2).commit()
        val copies = print { PrinterHelper.printOrder(context, order) }
        // no_of_print 2 gives two complete copies, each with its own init, raster, feed and cut,
        // and identical raster data.
        assertEquals(2, copies.size)
        // 69 bytes per raster row is 552 dots, the same as the "80mm" width in the next test, when
        // printer_size is not set.
        assertEquals(69, copies[0].widthBytes)
        assertArrayEquals(copies[0].data, copies[1].data)
        PrinterStandIn.awaitToast("Order printed successfully")
    }

    @Test
    fun paperSizeGivesWidth() {
        // 57 mm gives 48 bytes (384 dots) per row and 80 mm gives 69 bytes (552 dots).
        for ((size, widthBytes) in listOf("57mm" to 48, "80mm" to 69)) {
            prefs.edit().putString("printer_size", size).commit()
            assertEquals(widthBytes, print { PrinterHelper.printTestMessage(context) }.single().widthBytes)
        }
    }

    @Test
    fun receiptSettingsChangeOrderImage() {
        val base = print { PrinterHelper.printOrder(context, order) }.single()
        val changes = listOf<SharedPreferences.Editor.() -> Unit>(
            { putString("font_size", "Large") }, { putInt("bold", 0) },
            { putFloat("line_height", 56f) }, { putBoolean("qr_code_enabled", true) })
        for (change in changes) {
            // Removing the keys the earlier changes set leaves each print one setting away from
            // base; qr_code_enabled is set only by the last change.
            prefs.edit().run { remove("font_size"); remove("bold"); remove("line_height"); change(); commit() }
            val changed = print { PrinterHelper.printOrder(context, order) }.single()
            // Only inequality is checked, so any visible change in the raster counts.
            assertFalse(base.data.contentEquals(changed.data))
        }
    }

    @Test
    fun salesReportAndInvoicePrint() {
        val report = JSONObject("""{"start_date":"2024-05-01","end_date":"2024-05-31",
            "delivery_type":{"delivery":{"count":3,"amount":"60.00"},"pickup":{"count":1,"amount":"15.00"}},
            "payment_methods":{"cod":{"count":4,"amount":"75.00"}},
            "summary":{"total_orders":"4","total_amount":"75.00","total_tax_7":"4.91","total_tax_19":"0","grand_total":"75.00"}}""")
        // The report and the invoice are each one receipt at the 80 mm width.
        assertEquals(69, print { PrinterHelper.printSalesReport(context, report) }.single().widthBytes)
        PrinterStandIn.awaitToast("Sales report printed successfully")
        val invoice = JSONObject("""{"orderid":"77","invoice_no":"INV-77","amount":"120.00","text":"Catering",
            "bank_account":"DE00 1234","contact":"info@example.com"}""")
        assertEquals(69, print { PrinterHelper.printInvoice(context, invoice) }.single().widthBytes)
        PrinterStandIn.awaitToast("Invoice printed successfully")
    }

    @Test
    fun failedWriteClosesTheSocket() {
        val booking = JSONObject("""{"guest_book_name":"Clara Vogel","guest_count":4}""")
        // Each print is paired with the toast it shows when writing fails; the sales report
        // reports it as "Print failed", the others as "Print error".
        val prints = listOf<Pair<() -> Unit, String>>(
            { PrinterHelper.printOrder(context, order) } to "Print error: Pipe not connected",
            { PrinterHelper.printSalesReport(context, JSONObject()) } to "Print failed: Pipe not connected",
            { PrinterHelper.printTableBooking(context, order, booking) } to "Print error: Pipe not connected")
        for ((print, error) in prints) {
            // Clears toasts so the previous round's identical message cannot satisfy awaitToast.
            ShadowToast.reset()
            val socket = PrinterStandIn.socket()
            shadowOf(socket).setOutputStream(PipedOutputStream()) // connected to nothing, so every write fails
            print()
            PrinterStandIn.awaitToast(error)
            // The print's socket is closed after the failed write.
            assertFalse(socket.isConnected)
        }
    }

    @Test
    fun wrappedGuestNameLinesDoNotOverlap() {
        // Total raster height in dots of a booking receipt for the given guest name, with the
        // other fields taken from the order.
        fun height(name: String) = print {
            PrinterHelper.printTableBooking(context, order, JSONObject().put("guest_book_name", name))
        }.single().height
        val oneLine = height("Clara Vogel")
        // Twenty extra W characters force the name onto a second line. The height must grow by at
        // least one saved line height, so the wrapped line gets its own space.
        val twoLines = height("Clara Vogel " + "W".repeat(20))
        assertTrue(twoLines - oneLine >= PrinterHelper.getSavedLineHeight(context))
    }

    @Test
    fun noPrinterOrBluetoothOffSendsNothing() {
        prefs.edit().remove("selected_printer_address").commit()
        // One capture covers both failed attempts below.
        val capture = PrinterStandIn.capture()
        PrinterHelper.printOrder(context, order)
        PrinterStandIn.awaitToast("No printer selected")

        prefs.edit().putString("selected_printer_address", PrinterStandIn.install(enabled = false)).commit()
        PrinterHelper.printOrder(context, order)
        PrinterStandIn.awaitToast("Bluetooth is not enabled")
        // Zero bytes within 100 ms shows that neither attempt opened a connection.
        assertEquals(0, capture.awaitBytes(100).size)
    }
}
