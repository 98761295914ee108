/*
 * Runs the new-order flow end to end against a stub server with a stored session. The main list
 * shows the pending orders, each row opens a detail screen chosen by type, and accepting,
 * cancelling or printing there updates the stub, files the order in OrderHelper's past orders and
 * prints a receipt. setUp starts the server through TestServer.startLoggedIn and tearDown stops
 * it. Helpers lay out RecyclerViews so their rows exist, read the text lines of detail layouts,
 * and open a detail screen from the main list once its rows have loaded.
 */
package com.example.helloworldapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.RestaurantStubServer

@RunWith(RobolectricTestRunner::class)
class NewOrdersTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var stub: RestaurantStubServer

    @Before
    fun setUp() { stub = TestServer.startLoggedIn(context) }

    @After
    fun tearDown() = stub.stop()

    private fun rows(activity: Activity, listId: Int = R.id.rvOrders): List<View> {
        val list = activity.findViewById<RecyclerView>(listId)
        // A RecyclerView that is not on screen has no children until it is measured and laid out;
        // the 1080 by 4000 box is tall enough for the rows these tests expect.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Joins sequence number, order id and type label with spaces, e.g. "1 5001 (Orders)".
     */
    private fun row(view: View) = listOf(R.id.tvSequenceNo, R.id.tvOrderId, R.id.tvOrderType)
        .joinToString(" ") { view.findViewById<TextView>(it).text }

    /**
     * Every child of the given layouts must be a TextView; the lines of all layouts go into one
     * list in the order given.
     */
    private fun lines(activity: Activity, vararg ids: Int) = ids.flatMap { id ->
        val layout = activity.findViewById<ViewGroup>(id)
        (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() }
    }

    /** The intent the main list starts for the row of [orderId]. */
    private fun openFromMain(orderId: String): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The stub starts with four pending orders, so the click waits until all four rows exist.
        awaitTrue { rows(main).size == 4 }
        rows(main).first { it.findViewById<TextView>(R.id.tvOrderId).text == orderId }.performClick()
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Checks that the intent targets cls, builds the screen from it, and waits until the filledId
     * layout has children, that is, until the details have loaded.
     */
    private fun <T : Activity> open(intent: Intent, cls: Class<T>, filledId: Int): T {
        assertEquals(cls.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        awaitTrue { activity.findViewById<ViewGroup>(filledId).childCount > 0 }
        return activity
    }

    /**
     * Accept opens a dialog of time choices; button picks one of them in the latest dialog.
     */
    private fun accept(activity: Activity, button: Int) {
        activity.findViewById<Button>(R.id.btnAccept).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(button).performClick()
    }

    private fun assertFiled(id: String, type: String, status: String) {
        // first throws if the id was never filed, so the lookup itself checks that the order was
        // saved.
        val saved = OrderHelper.getAllPastOrders(context).first { it.getString("orderId") == id }
        assertEquals(listOf(type, status), listOf(saved.getString("orderType"), saved.getString("status")))
    }

    /** Chooses the printer stand-in; the capture gets the bytes of the next print. */
    private fun printer(): PrinterStandIn.Capture {
        // The address install() returns is stored as the selected printer before capture(), so the
        // next print goes there and is recorded.
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
            .putString("selected_printer_address", PrinterStandIn.install()).commit()
        return PrinterStandIn.capture()
    }

    @Test
    fun mainListShowsPendingOrdersAndOpensTheirScreens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The new orders tab is selected as the main screen opens.
        assertTrue(main.findViewById<Button>(R.id.btnNewOrder).isSelected)
        awaitTrue { rows(main).size == 4 }
        // Rows are numbered from 1 in list order, and each type label follows the resolved type of
        // the order.
        assertEquals(listOf("1 5001 (Orders)", "2 5002 (Orders)", "3 5003 (Bookings)", "4 5004 (Website Invoice)"),
            rows(main).map { row(it) })
        // Orders, bookings and invoices open different screens under different extra keys; every
        // intent also carries restaurant id 11.
        listOf(Triple(0, OrderDetailActivity::class.java, "order_id"), Triple(2, TableBookingDetailActivity::class.java, "booking_id"),
            Triple(3, InvoiceDetailActivity::class.java, "invoice_id")).forEach { (index, cls, key) ->
            rows(main)[index].performClick()
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(cls.name, intent.component!!.className)
            assertEquals("500${index + 1}", intent.getStringExtra(key))
            assertEquals(11, intent.getIntExtra("restaurant_id", 0))
        }
        main.findViewById<Button>(R.id.btnPastOrders).performClick()
        assertEquals(PastOrdersActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Opening past orders also finishes the main screen.
        assertTrue(main.isFinishing)
    }

    @Test
    fun mainListReloadsAndKeepsItsRowsWhenALoadFails() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitTrue { rows(controller.get()).size == 4 }
        stub.addOrder(11, JSONObject().put("orderid", "5005").put("type", "order"))
        // Advancing the main looper by REFRESH_INTERVAL_MS runs the timed reload, which picks up
        // the order just added for restaurant 11.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.REFRESH_INTERVAL_MS))
        awaitTrue { rows(controller.get()).size == 5 }

        val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // A wrong token makes the next reload fail, and the server's message is shown in the
        // toast.
        prefs.edit().putString("printer_token", "wrong").commit()
        controller.pause().resume()
        awaitTrue { ShadowToast.getTextOfLatestToast() == "Could not load orders: Invalid printer token" }
        // The token is restored, but api_url now points at a path the stub does not serve, so the
        // load fails with HTTP 404.
        prefs.edit().putString("printer_token", "tok-1001").putString("api_url", stub.baseUrl + "/x/Api/").commit()
        controller.pause().resume()
        awaitTrue { ShadowToast.getTextOfLatestToast() == "Could not load orders: Server error (HTTP 404)" }
        // Neither failure cleared the list; the five rows loaded earlier stay.
        assertEquals(5, rows(controller.get()).size)
    }

    @Test
    fun acceptOrderWithThirtyMinutesPrintsAndFilesIt() {
        val detail = open(openFromMain("5001"), OrderDetailActivity::class.java, R.id.orderDetailsLayout)
        val shown = lines(detail, R.id.customerDetailsLayout, R.id.orderDetailsLayout)
        // Each expected line is also the assertion message, so a failure names the missing line.
        listOf("Name: Anna Becker", "Address: Hauptstrasse 12, 12345 Musterstadt", "1 x Pizza Margherita (32 cm)  12.00 €",
            "  + Extra toppings", "      Salami  1.00 €", "Delivery Charge: 2.50 €", "Total Price: 19.50 €",
            "Payment mode: Cash", "Instructions: Ring twice").forEach { assertTrue(it, it in shown) }
        // A new order shows no past-order footer.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.footerLayoutPastOrder).visibility)

        val printed = printer()
        accept(detail, R.id.btn30Mins)
        // The screen finishes only once the accept has gone through; then the stub holds the
        // status and minutes, the order is filed, and one receipt is printed.
        awaitTrue { detail.isFinishing }
        assertEquals("accepted", stub.orderStatus("5001"))
        assertEquals(30, stub.acceptedMinutes("5001"))
        assertFiled("5001", "order", "accepted")
        assertEquals(1, printed.awaitReceipts().size)
    }

    @Test
    fun customTimeRefusesEmptyAndZero() {
        val detail = open(openFromMain("5002"), OrderDetailActivity::class.java, R.id.orderDetailsLayout)
        accept(detail, R.id.btnCustom)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.customInputLayout).visibility)
        // Empty and "0" are refused with the toast while the dialog stays open; "25" is accepted
        // and sent.
        for (value in listOf("", "0", "25")) {
            // Clearing earlier toasts makes showedToast test only this attempt.
            ShadowToast.reset()
            dialog.findViewById<EditText>(R.id.etCustomMinutes).setText(value)
            dialog.findViewById<Button>(R.id.btnConfirm).performClick()
            if (value != "25") assertTrue(dialog.isShowing && ShadowToast.showedToast("Please enter the minutes (more than 0)"))
        }
        awaitTrue { detail.isFinishing }
        assertEquals(25, stub.acceptedMinutes("5002"))
    }

    @Test
    fun cancelOrderFilesItAsCancelled() {
        val detail = open(openFromMain("5001"), OrderDetailActivity::class.java, R.id.orderDetailsLayout)
        detail.findViewById<Button>(R.id.btnCancel).performClick()
        awaitTrue { detail.isFinishing }
        assertEquals("cancelled", stub.orderStatus("5001"))
        assertFiled("5001", "order", "cancelled")
    }

    @Test
    fun failedLoadAndFailedAcceptChangeNothing() {
        // Built directly with an id the stub does not know: the error toast appears and the accept
        // and cancel footer stays hidden.
        val missing = Robolectric.buildActivity(OrderDetailActivity::class.java,
            Intent(context, OrderDetailActivity::class.java).putExtra("order_id", "9999")).setup().get()
        awaitTrue { ShadowToast.getTextOfLatestToast() == "Could not load the order: Order not found" }
        assertEquals(View.GONE, missing.findViewById<View>(R.id.footerLayoutNewOrder).visibility)

        val detail = open(openFromMain("5001"), OrderDetailActivity::class.java, R.id.orderDetailsLayout)
        // With the stub set to fail one accept with HTTP 500, the order stays pending, is not
        // filed, and the screen stays open.
        stub.acceptFailures = 1
        accept(detail, R.id.btn20Mins)
        awaitTrue { ShadowToast.getTextOfLatestToast() == "Accept failed: Server error (HTTP 500)" }
        assertEquals("pending", stub.orderStatus("5001"))
        assertFalse(OrderHelper.isOrderSaved(context, "5001") || detail.isFinishing)
    }

    @Test
    fun acceptBookingPrintsIt() {
        val detail = open(openFromMain("5003"), TableBookingDetailActivity::class.java, R.id.orderDetailsLayout)
        val shown = lines(detail, R.id.customerDetailsLayout, R.id.orderDetailsLayout)
        listOf("Name: Clara Vogel", "Phone: 0151 2345678", "Time: 19:30", "Guests: 4", "Comment: Window table, one child seat")
            .forEach { assertTrue(it, it in shown) }
        val printed = printer()
        accept(detail, R.id.btn45Mins)
        awaitTrue { detail.isFinishing }
        assertEquals(45, stub.acceptedMinutes("5003"))
        assertFiled("5003", "booking", "accepted")
        assertEquals(1, printed.awaitReceipts().size)
    }

    @Test
    fun printInvoiceFilesIt() {
        val detail = open(openFromMain("5004"), InvoiceDetailActivity::class.java, R.id.invoiceDetailsLayout)
        assertEquals("Invoice Number: INV-5004", detail.findViewById<TextView>(R.id.tvInvoiceNumber).text.toString())
        assertEquals("Total Amount: 49.00 €", detail.findViewById<TextView>(R.id.tvInvoiceAmount).text.toString())
        assertTrue("Website hosting" in lines(detail, R.id.invoiceDetailsLayout))
        val printed = printer()
        // assertFiled runs right after the click without waiting, so the invoice is filed while
        // the click is handled.
        detail.findViewById<Button>(R.id.btnPrint).performClick()
        assertFiled("5004", "invoice", "accepted")
        assertEquals(1, printed.awaitReceipts().size)
    }

    @Test
    fun pastOrderShowsOnlyPrintAgain() {
        // A filed order makes a row in the past orders list, and clicking it opens the order
        // detail screen in its past-order form.
        OrderHelper.saveOrder(context, "4001", "order", "accepted")
        val past = Robolectric.buildActivity(PastOrdersActivity::class.java).setup().get()
        rows(past, R.id.recyclerViewPastOrders)[0].performClick()
        val detail = open(shadowOf(past).nextStartedActivity, OrderDetailActivity::class.java, R.id.orderDetailsLayout)
        // In that form the new-order footer is hidden and only the print-again footer is shown.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.footerLayoutNewOrder).visibility)
        val printAgain = detail.findViewById<Button>(R.id.btnPrintPastOrder)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.footerLayoutPastOrder).visibility)
        assertEquals("Print again", printAgain.text.toString())
        val printed = printer()
        printAgain.performClick()
        assertEquals(1, printed.awaitReceipts().size)
    }
}
