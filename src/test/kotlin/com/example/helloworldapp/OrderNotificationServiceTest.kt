/*
 * Drives OrderNotificationService under Robolectric against a RestaurantStubServer and checks what
 * its polls leave behind: order statuses on the stub, receipt bytes caught by PrinterStandIn
 * captures, orders saved by OrderHelper, and posted notifications. Tests add their own orders by
 * copying a seeded order under a new id, start the service, then advance the main looper's clock
 * until an effect shows or for a fixed number of polls. Order 5004, which setUp does not mark
 * printed, is expected to stay pending with a notification.
 */
package com.example.helloworldapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import stubserver.RestaurantStubServer

@RunWith(RobolectricTestRunner::class)
class OrderNotificationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
    /**
     * A getter, so each use takes the shadow of the current NotificationManager rather than one
     * captured at construction.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var stub: RestaurantStubServer
    /**
     * Nullable so tearDown skips destroy when a test never started the service, and so a test that
     * destroys it itself can clear it and avoid a second destroy.
     */
    private var service: ServiceController<OrderNotificationService>? = null

    @Before
    fun setUp() {
        // A new server per test; it is stopped in tearDown after the service is destroyed, so no
        // poll runs against a stopped server.
        stub = TestServer.startLoggedIn(app)
        // Stores the address returned by install(), so the service's prints go to the shadow
        // socket that captures read.
        prefs.edit().putString("selected_printer_address", PrinterStandIn.install()).commit()
        OrderHelper.setNextPendingPollDelay(0L)
        // The seeded orders count as printed before, so only the invoice and a test's own orders are new
        for (id in listOf("5001", "5002", "5003")) OrderHelper.markOrderPrinted(app, id)
    }

    @After
    fun tearDown() {
        service?.destroy()
        stub.stop()
    }

    /** Adds a pending copy of a seeded order under a new id. */
    private fun addCopy(seedId: String, newId: String) {
        // Reads the seeded order through the same RestaurantApi call the app uses; the !! fails
        // the test at once if the stub returns no JSON.
        val seeded = RestaurantApi.get(app, ApiConfig.ORDER_DETAILS_ENDPOINT, mapOf("order_id" to seedId)).json()!!
        // The copy keeps every field of the seed, such as whether it is an order or a booking, and
        // differs only in "orderid". That new id was never marked printed.
        stub.addOrder(RestaurantStubServer.RESTAURANT_ID, ApiResponseHelper.extractOrderData(seeded)!!.put("orderid", newId))
    }

    private fun start() {
        // Keeps the controller so later startCommand calls and destroy reach the same service
        // instance.
        service = Robolectric.buildService(OrderNotificationService::class.java).create().startCommand(0, 1)
    }

    /** Moves the clock on a second at a time (the service's polls) until [condition] holds. */
    private fun runUntil(condition: () -> Boolean) {
        // The 20 s deadline is real time. Each round moves the looper's virtual clock by one
        // second, then sleeps 20 ms so other threads can make progress.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("condition not met", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
    }

    /**
     * Unlike runUntil, this always runs exactly count poll intervals. It is used to show that
     * nothing more happens over those polls.
     */
    private fun runPolls(count: Int) = repeat(count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OrderNotificationService.POLL_INTERVAL_MS))
        Thread.sleep(300)
    }

    /**
     * Notifications are keyed by NEW_ORDER_TAG and the order id's hashCode, so "7201" looks up
     * "7201".hashCode(). The result is null if none is posted.
     */
    private fun orderNotification(id: String): Notification? =
        notifications.getNotification(OrderNotificationService.NEW_ORDER_TAG, id.hashCode())

    @Test
    fun autoModeAcceptsPrintsAndSavesOrderAndBookingOnceButNotTheInvoice() {
        // 7101 copies order 5001 and 7102 copies booking 5003, as the saved types asserted below
        // show.
        addCopy("5001", "7101")
        addCopy("5003", "7102")
        // The capture is made before start() because the app's next print takes the socket most
        // recently created.
        val orderPrint = PrinterStandIn.capture()
        start()
        runUntil { OrderHelper.isOrderSaved(app, "7101") }
        assertEquals(1, orderPrint.awaitReceipts().size)
        // A fresh capture for the second print; the first capture ends once the app closes its
        // socket.
        val bookingPrint = PrinterStandIn.capture()
        runUntil { OrderHelper.isOrderSaved(app, "7102") }
        assertEquals(1, bookingPrint.awaitReceipts().size)

        val noMorePrints = PrinterStandIn.capture()
        runPolls(2)
        // Zero bytes after two more polls shows that neither accepted order is printed a second
        // time.
        assertEquals(0, noMorePrints.awaitBytes(1000).size)
        assertEquals("accepted", stub.orderStatus("7101"))
        assertEquals(OrderNotificationService.DEFAULT_ACCEPT_MINUTES, stub.acceptedMinutes("7102"))
        assertEquals(mapOf("7101" to "order", "7102" to "booking"),
            OrderHelper.getAllPastOrders(app).associate { it.getString("orderId") to it.getString("orderType") })
        assertEquals("pending", stub.orderStatus("5004"))
        assertNotNull(orderNotification("5004"))
        assertNull(orderNotification("7101"))
    }

    @Test
    fun manualModeNotifiesNewOrderOnceWithTheChosenSoundAndLeavesItPending() {
        // auto_Accept set to 1 switches the service to manual mode, which notifies instead of
        // accepting.
        prefs.edit().putInt("auto_Accept", 1).putString(NotificationSound.PREF_KEY, "sound3").commit()
        // Gives every media source a 400 ms duration and no preparation delay, so the shadow
        // players can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        addCopy("5001", "7201")
        start()
        runUntil { orderNotification("7201") != null }
        runPolls(2)

        val text = orderNotification("7201")!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, text.contains("7201") && text.contains("Order"))
        assertEquals(listOf(R.raw.sound3), players.map { it.sourceResId })
        assertEquals("pending", stub.orderStatus("7201"))
        assertFalse(OrderHelper.isOrderSaved(app, "7201"))
    }

    @Test
    fun failedAcceptLeavesOrderPendingAndUnclaimedUntilTheNextPoll() {
        // The test waits for this counter to drop back to 0, which shows that one accept attempt
        // reached the stub.
        stub.acceptFailures = 1
        addCopy("5001", "7301")
        start()
        runUntil { stub.acceptFailures == 0 }
        // Waits for the print flag to clear, so the asserts below see the state after the failed
        // attempt has settled.
        runUntil { !OrderHelper.isProcessingPrint }
        assertEquals("pending", stub.orderStatus("7301"))
        assertFalse(OrderHelper.shouldSkipDuplicateOrder(app, "7301"))
        assertNull(orderNotification("7301"))

        runUntil { OrderHelper.isOrderSaved(app, "7301") }
        assertEquals("accepted", stub.orderStatus("7301"))
    }

    @Test
    fun startsOnceAndStopsPollingWhenDestroyed() {
        // Before the service runs, the call issues a startService intent for it.
        OrderNotificationService.startIfNotRunning(app)
        assertEquals(OrderNotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        start()
        // The earlier intent was already taken by nextStartedService, so null here means this call
        // started nothing.
        OrderNotificationService.startIfNotRunning(app)
        assertNull(shadowOf(app).nextStartedService)
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        runUntil { orderNotification("5004") != null }

        // The stop action ends it (as does logout's stopService)
        service!!.withIntent(Intent(OrderNotificationService.ACTION_STOP_SERVICE)).startCommand(0, 2)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        service!!.destroy()
        assertFalse(service!!.get().isRunning)
        // An order added after destroy stays pending through three poll intervals, which shows the
        // polling has stopped.
        addCopy("5001", "7401")
        runPolls(3)
        assertEquals("pending", stub.orderStatus("7401"))
        OrderNotificationService.startIfNotRunning(app)
        assertNotNull(shadowOf(app).nextStartedService)
        // Cleared because the service is already destroyed, so tearDown does not destroy it again.
        service = null
    }
}
