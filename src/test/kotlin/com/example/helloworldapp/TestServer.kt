package com.example.helloworldapp

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubserver.RestaurantStubServer

/**
 * Test support: a fresh server stand-in with AppSettings as a login with its device leaves them,
 * and OrderHelper's printed and claimed ids as a new app process has them (Robolectric keeps
 * objects from one test class to the next).
 */
object TestServer {
    fun startLoggedIn(context: Context, german: Boolean = false): RestaurantStubServer {
        fun field(name: String) = OrderHelper::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("printedIdsLoaded").setBoolean(null, false)
        for (name in listOf("printedOrderIds", "claimedOrderIds")) (field(name).get(null) as MutableSet<*>).clear()
        val stub = RestaurantStubServer().start()
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
            .putString("printer_api_url", stub.baseUrl)
            .putString("api_url", stub.baseUrl)
            .putString("printer_token", if (german) RestaurantStubServer.PRINTER_TOKEN_GERMAN else RestaurantStubServer.PRINTER_TOKEN)
            .putString("restaurant_id", (if (german) RestaurantStubServer.RESTAURANT_ID_GERMAN else RestaurantStubServer.RESTAURANT_ID).toString())
            .putString("restaurant_key", if (german) RestaurantStubServer.RESTAURANT_KEY_GERMAN else RestaurantStubServer.RESTAURANT_KEY)
            .putString("device_id", if (german) RestaurantStubServer.DEVICE_CODE_GERMAN else RestaurantStubServer.DEVICE_CODE)
            .putBoolean("is_logged_in", true)
            .commit()
        return stub
    }
}

/** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
fun awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
