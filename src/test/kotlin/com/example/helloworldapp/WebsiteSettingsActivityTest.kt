/*
 * Robolectric tests of the website settings screen against a RestaurantStubServer on a free local
 * port. TestServer.startLoggedIn starts the server in a field initializer and writes its URL and
 * credentials into AppSettings, so every test gets a fresh seeded server before any activity
 * exists. The screen loads and saves over HTTP. The tests wait with awaitTrue on the loading
 * overlay or on the toast count, then check both the views and the server's state through
 * websiteSettings. @After stops the server.
 */
package com.example.helloworldapp

import android.content.Context
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubserver.RestaurantStubServer

@RunWith(RobolectricTestRunner::class)
class WebsiteSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test starts from the seeded values:
     * delivery 1, pre_order 0, delivery_time 45, takeaway_time 20.
     */
    private val stub = TestServer.startLoggedIn(app)
    private val restaurant = RestaurantStubServer.RESTAURANT_ID

    @After
    fun stop() = stub.stop()

    /** Opens the screen and waits until its load call has answered. */
    private fun open(): WebsiteSettingsActivity {
        val activity = Robolectric.buildActivity(WebsiteSettingsActivity::class.java).setup().get()
        // The overlay turning GONE marks the load answer as handled. Without this wait, the
        // asserts would read the layout's defaults.
        awaitTrue { activity.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
        return activity
    }

    /**
     * The view type is taken from the call site's type argument, so no casts are needed.
     */
    private fun <T : View> WebsiteSettingsActivity.view(id: Int): T = findViewById(id)

    @Test
    fun switchAndDeliveryTimeReachTheServerAndShowAgain() {
        val first = open()
        assertTrue(first.view<SwitchCompat>(R.id.switchDelivery).isChecked)
        assertEquals("45", first.view<EditText>(R.id.etDeliveryTime).text.toString())
        assertEquals("Off", first.view<TextView>(R.id.tvPreOrderStatus).text)
        // No toast after loading shows that filling the switches and fields did not fire their
        // save listeners.
        assertNull(ShadowToast.getLatestToast()) // setting the loaded values saved nothing

        first.view<SwitchCompat>(R.id.switchPreOrder).performClick()
        // Each save ends with one toast and the count accumulates over the test, so 1 and then 2
        // mark each save as finished.
        awaitTrue { ShadowToast.shownToastCount() == 1 }
        first.view<EditText>(R.id.etDeliveryTime).setText("35")
        first.view<View>(R.id.btnSaveDeliveryTime).performClick()
        awaitTrue { ShadowToast.shownToastCount() == 2 }
        assertEquals("Settings saved successfully", ShadowToast.getTextOfLatestToast())
        // Checked on the server itself: pre_order goes from 0 to 1 and delivery_time from 45 to
        // 35.
        assertEquals(1, stub.websiteSettings(restaurant).getInt("pre_order"))
        assertEquals(35, stub.websiteSettings(restaurant).getInt("delivery_time"))

        // A new screen reloads from the server, so this proves the values persisted there.
        val again = open()
        assertTrue(again.view<SwitchCompat>(R.id.switchPreOrder).isChecked)
        assertEquals("On", again.view<TextView>(R.id.tvPreOrderStatus).text)
        assertEquals("35", again.view<EditText>(R.id.etDeliveryTime).text.toString())
    }

    @Test
    fun emptyNonNumericOrZeroTimeIsRefusedAndNotSent() {
        val activity = open()
        // "" and "abc" fail to parse and "0" is not a positive number, so all three are rejected
        // before any call.
        for (text in listOf("", "abc", "0")) {
            activity.view<EditText>(R.id.etTakeawayTime).setText(text)
            activity.view<View>(R.id.btnSaveTakeawayTime).performClick()
            assertEquals("Please enter a valid time in minutes", ShadowToast.getTextOfLatestToast())
            // The overlay is still GONE right after the click, which shows no request was started.
            assertEquals(View.GONE, activity.view<View>(R.id.loadingOverlay).visibility) // no call started
        }
        // The seeded 20 is unchanged on the server.
        assertEquals(20, stub.websiteSettings(restaurant).getInt("takeaway_time"))
    }

    @Test
    fun wrongPasswordShowsServerMessageUntilTheRightOneIsSaved() {
        val prefs = app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // This overwrites the key that startLoggedIn wrote, so every load and save sends a pwd
        // that the server answers with "Wrong password".
        prefs.edit().putString("restaurant_key", "wrong").commit()
        val activity = open()
        // A failed load still hides the overlay, so open() returns and the server's message
        // appears as a toast.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        val preOrder = activity.view<SwitchCompat>(R.id.switchPreOrder)
        preOrder.performClick()
        // Two toasts: the failed load and the failed save.
        awaitTrue { ShadowToast.shownToastCount() == 2 }
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        // A refused save puts the switch back to off, and the server keeps 0.
        assertFalse(preOrder.isChecked)
        assertEquals("Off", activity.view<TextView>(R.id.tvPreOrderStatus).text)
        assertEquals(0, stub.websiteSettings(restaurant).getInt("pre_order"))

        val password = activity.view<EditText>(R.id.etRestaurantPassword)
        assertEquals("wrong", password.text.toString())
        // The field starts masked, and the checkbox click removes the transformation so the text
        // shows plainly.
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        activity.view<CheckBox>(R.id.cbPasswordView).performClick()
        assertNull(password.transformationMethod)
        password.setText(RestaurantStubServer.RESTAURANT_KEY)
        activity.view<View>(R.id.btnSaveRestaurantPassword).performClick()
        // The key is stored as soon as save is clicked, before any wait.
        assertEquals(RestaurantStubServer.RESTAURANT_KEY, prefs.getString("restaurant_key", null))
        // Delivery, seeded as 1, appears only after a load with the right key has succeeded.
        awaitTrue { activity.view<SwitchCompat>(R.id.switchDelivery).isChecked }
    }
}
