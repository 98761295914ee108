/*
 * Lets the user choose receipt print settings (number of copies, font size, paper width, order
 * accept mode, QR code and bold font) and keeps them in the "AppSettings" shared preferences.
 * onCreate binds the views, sets translated labels, loads stored values into the widgets and
 * paints their icons, status texts and switch tints. Only after that does it attach change
 * listeners. From then on, every change in a radio group or switch refreshes its visuals and calls
 * saveSettings, which reads all widgets back, rewrites all six preference keys at once and briefly
 * shows a confirmation. Loading before attaching listeners keeps the initial programmatic checks
 * from saving or showing the message.
 */
package com.example.helloworldapp

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit

class ReceiptSettingsActivity : AppCompatActivity() {

    /**
     * One group and its buttons per radio setting. saveSettings and loadSavedValues read and set
     * the buttons directly, not by checked id, so adding a button means extending both methods.
     */
    private lateinit var radioGroupNumberOfPrints: RadioGroup
    private lateinit var radioNumberOfPrints1: RadioButton
    private lateinit var radioNumberOfPrints2: RadioButton
    private lateinit var radioNumberOfPrints3: RadioButton

    private lateinit var radioGroupFontSize: RadioGroup
    private lateinit var radioFontSizeSmall: RadioButton
    private lateinit var radioFontSizeMedium: RadioButton
    private lateinit var radioFontSizeLarge: RadioButton

    private lateinit var radioGroupPaperSize: RadioGroup
    private lateinit var radioPaperSize80mm: RadioButton
    private lateinit var radioPaperSize57mm: RadioButton

    /**
     * Each switch is read only through its checked state and has a matching status TextView that
     * shows a word and colour for that state.
     */
    private lateinit var switchOrderAcceptMode: SwitchCompat
    private lateinit var switchQRCode: SwitchCompat
    private lateinit var switchFontBold: SwitchCompat

    private lateinit var tvOrderAcceptModeStatus: TextView
    private lateinit var tvQRCodeStatus: TextView
    private lateinit var tvFontBoldStatus: TextView

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Set false only after the per-button click listeners are attached. It is read only by those
     * click listeners, and only for buttons set up with enableAutoSave true.
     */
    private var isInitialLoad = true
    // Hides the save message; one handler, so a newer message cancels an earlier hide
    private val saveStatusHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_receipt_settings)

        // Initialize UI Components
        radioGroupNumberOfPrints = findViewById(R.id.radioGroupNumberOfPrints)
        radioNumberOfPrints1 = findViewById(R.id.radioNumberOfPrints1)
        radioNumberOfPrints2 = findViewById(R.id.radioNumberOfPrints2)
        radioNumberOfPrints3 = findViewById(R.id.radioNumberOfPrints3)

        radioGroupFontSize = findViewById(R.id.radioGroupFontSize)
        radioFontSizeSmall = findViewById(R.id.radioFontSizeSmall)
        radioFontSizeMedium = findViewById(R.id.radioFontSizeMedium)
        radioFontSizeLarge = findViewById(R.id.radioFontSizeLarge)

        radioGroupPaperSize = findViewById(R.id.radioGroupPaperSize)
        radioPaperSize80mm = findViewById(R.id.radioPaperSize80mm)
        radioPaperSize57mm = findViewById(R.id.radioPaperSize57mm)

        switchOrderAcceptMode = findViewById(R.id.switchOrderAcceptMode)
        switchQRCode = findViewById(R.id.switchQRCode)
        switchFontBold = findViewById(R.id.switchFontBold)

        tvOrderAcceptModeStatus = findViewById(R.id.tvOrderAcceptModeStatus)
        tvQRCodeStatus = findViewById(R.id.tvQRCodeStatus)
        tvFontBoldStatus = findViewById(R.id.tvFontBoldStatus)

        // Must be assigned before loadSavedValues, which reads from it; reading the lateinit field
        // earlier would throw.
        sharedPreferences = getSharedPreferences("AppSettings", MODE_PRIVATE)

        // Update RadioButton texts with translations
        radioFontSizeSmall.text = LanguageHelper.getString(this, "small", "Small")
        radioFontSizeMedium.text = LanguageHelper.getString(this, "medium", "Medium")
        radioFontSizeLarge.text = LanguageHelper.getString(this, "large", "Large")

        // Update section headers with translations
        findViewById<TextView>(R.id.tvNumberOfPrintsLabel).text = LanguageHelper.getString(this, "number_of_prints", "Number of Prints")
        findViewById<TextView>(R.id.tvFontSizeLabel).text = LanguageHelper.getString(this, "font_size", "Font Size")
        findViewById<TextView>(R.id.tvPaperSizeLabel).text = LanguageHelper.getString(this, "paper_size", "Paper Size")
        findViewById<TextView>(R.id.tvOrderAcceptModeLabel).text = LanguageHelper.getString(this, "order_accept_mode", "Order Accept Mode")
        findViewById<TextView>(R.id.tvQRCodeLabel).text = LanguageHelper.getString(this, "qr_code", "QR Code")
        findViewById<TextView>(R.id.tvFontBoldLabel).text = LanguageHelper.getString(this, "font_bold", "Font Bold")

        // Load saved values
        loadSavedValues()

        // Initial update of radio group icons before setting listeners
        updateRadioGroupIcons(radioGroupNumberOfPrints)
        // Font size passes false, so its buttons never get the check icon; every refresh of this
        // group passes the same false.
        updateRadioGroupIcons(radioGroupFontSize, false)
        updateRadioGroupIcons(radioGroupPaperSize)

        // Initial update of status texts
        updateOrderAcceptModeStatus(switchOrderAcceptMode.isChecked)
        updateQRCodeStatus(switchQRCode.isChecked)
        updateFontBoldStatus(switchFontBold.isChecked)

        // Initial update of toggle colors
        updateToggleColor(switchOrderAcceptMode, switchOrderAcceptMode.isChecked)
        updateToggleColor(switchQRCode, switchQRCode.isChecked)
        updateToggleColor(switchFontBold, switchFontBold.isChecked)

        // Setup RadioButton click listeners with immediate feedback
        setupRadioButtonWithIcon(radioNumberOfPrints1, radioGroupNumberOfPrints, enableAutoSave = false)
        setupRadioButtonWithIcon(radioNumberOfPrints2, radioGroupNumberOfPrints, enableAutoSave = false)
        setupRadioButtonWithIcon(radioNumberOfPrints3, radioGroupNumberOfPrints, enableAutoSave = false)

        // Every button is set up with enableAutoSave false, so a click only redraws icons. Saving
        // is left to the group listeners below, which fire when a click changes the selection.
        setupRadioButtonWithIcon(radioFontSizeSmall, radioGroupFontSize, enableAutoSave = false, showCheckIcon = false)
        setupRadioButtonWithIcon(radioFontSizeMedium, radioGroupFontSize, enableAutoSave = false, showCheckIcon = false)
        setupRadioButtonWithIcon(radioFontSizeLarge, radioGroupFontSize, enableAutoSave = false, showCheckIcon = false)

        setupRadioButtonWithIcon(radioPaperSize80mm, radioGroupPaperSize, enableAutoSave = false)
        setupRadioButtonWithIcon(radioPaperSize57mm, radioGroupPaperSize, enableAutoSave = false)

        // Mark initial load as complete
        isInitialLoad = false

        // Save values automatically only when RadioGroup selection changes
        radioGroupNumberOfPrints.setOnCheckedChangeListener { _, _ ->
            updateRadioGroupIcons(radioGroupNumberOfPrints)
            // Clicking a button that is already checked does not change the group's selection, so
            // this listener does not fire and nothing is saved.
            saveSettings()
        }
        radioGroupFontSize.setOnCheckedChangeListener { _, _ ->
            updateRadioGroupIcons(radioGroupFontSize, false)
            saveSettings()
        }
        radioGroupPaperSize.setOnCheckedChangeListener { _, _ ->
            updateRadioGroupIcons(radioGroupPaperSize)
            saveSettings()
        }

        // Setup switch listeners
        switchOrderAcceptMode.setOnCheckedChangeListener { _, isChecked ->
            updateOrderAcceptModeStatus(isChecked)
            // Each switch updates its status word and tint from the passed isChecked, then saves.
            // saveSettings reads every widget again, so one switch change rewrites all six keys.
            updateToggleColor(switchOrderAcceptMode, isChecked)
            saveSettings()
        }

        switchQRCode.setOnCheckedChangeListener { _, isChecked ->
            updateQRCodeStatus(isChecked)
            updateToggleColor(switchQRCode, isChecked)
            saveSettings()
        }

        switchFontBold.setOnCheckedChangeListener { _, isChecked ->
            updateFontBoldStatus(isChecked)
            updateToggleColor(switchFontBold, isChecked)
            saveSettings()
        }

        // Setup back button
        findViewById<ImageButton>(R.id.btnHeaderBack).setOnClickListener {
            // Closes the screen with no save step, since each change was already written when it
            // happened.
            finish()
        }
    }

    private fun loadSavedValues() {
        // A missing key yields 1. Any stored number outside 1 to 3, such as 0 or 5, also falls to
        // the else branch and selects one print.
        val noOfPrints = sharedPreferences.getInt("no_of_print", 1)
        when (noOfPrints) {
            1 -> radioNumberOfPrints1.isChecked = true
            2 -> radioNumberOfPrints2.isChecked = true
            3 -> radioNumberOfPrints3.isChecked = true
            else -> radioNumberOfPrints1.isChecked = true
        }

        // The stored value is inverted: 0 turns the switch on, showing Auto, and any other number
        // turns it off, showing Manual. With no stored key the default 0 turns the switch on.
        val autoAccept = sharedPreferences.getInt("auto_Accept", 0)
        switchOrderAcceptMode.isChecked = (autoAccept == 0)

        // Any text other than the two exact values falls to the else branch and selects 80mm.
        val printerSize = sharedPreferences.getString("printer_size", "80mm")
        when (printerSize) {
            "80mm" -> radioPaperSize80mm.isChecked = true
            "57mm" -> radioPaperSize57mm.isChecked = true
            else -> radioPaperSize80mm.isChecked = true
        }

        // Matching is exact and case sensitive against the strings saveSettings writes, so
        // "medium" in lower case reaches Medium only through the else branch.
        val fontSize = sharedPreferences.getString("font_size", "Medium")
        when (fontSize) {
            "Small" -> radioFontSizeSmall.isChecked = true
            "Medium" -> radioFontSizeMedium.isChecked = true
            "Large" -> radioFontSizeLarge.isChecked = true
            else -> radioFontSizeMedium.isChecked = true
        }

        val qrCodeEnabled = sharedPreferences.getBoolean("qr_code_enabled", false)
        switchQRCode.isChecked = qrCodeEnabled

        // Only 1 checks the switch. A missing key defaults to 1, so bold starts on, and any other
        // number such as 0 or 2 leaves it off.
        val bold = sharedPreferences.getInt("bold", 1)
        switchFontBold.isChecked = (bold == 1)
    }

    /**
     * Rebuilds all six values from the widgets rather than from the event that triggered the call,
     * so whichever control changed, the whole set is written together.
     */
    private fun saveSettings() {
        // The else branches cover a group with no checked button and use the same defaults as
        // loadSavedValues.
        val noOfPrints = when {
            radioNumberOfPrints1.isChecked -> 1
            radioNumberOfPrints2.isChecked -> 2
            radioNumberOfPrints3.isChecked -> 3
            else -> 1
        }

        val fontSize = when {
            radioFontSizeSmall.isChecked -> "Small"
            radioFontSizeMedium.isChecked -> "Medium"
            radioFontSizeLarge.isChecked -> "Large"
            else -> "Medium"
        }

        val printerSize = when {
            radioPaperSize80mm.isChecked -> "80mm"
            radioPaperSize57mm.isChecked -> "57mm"
            else -> "80mm"
        }

        // The inverse of loadSavedValues: switch on stores 0 and off stores 1, so a value survives
        // the round trip.
        val autoAccept = if (switchOrderAcceptMode.isChecked) 0 else 1
        val qrCodeEnabled = switchQRCode.isChecked
        val bold = if (switchFontBold.isChecked) 1 else 0

        // The KTX edit block collects all puts in one editor and applies it asynchronously by
        // default, so the six keys change together.
        sharedPreferences.edit {
            putInt("no_of_print", noOfPrints)
            putString("printer_size", printerSize)
            putInt("auto_Accept", autoAccept)
            putBoolean("qr_code_enabled", qrCodeEnabled)
            putString("font_size", fontSize)
            putInt("bold", bold)
        }

        // saveSettings is the only caller of showSaveStatus and always passes isSuccess true.
        showSaveStatus(LanguageHelper.getString(this, "settings_saved_successfully", "Settings saved successfully"), true)
    }

    private fun showSaveStatus(message: String, isSuccess: Boolean) {
        // The posted hide captures this view, so it acts on the same TextView however many calls
        // come first.
        val tvSaveStatus = findViewById<TextView>(R.id.tvSaveStatus)
        tvSaveStatus.text = message
        tvSaveStatus.setTextColor(
            if (isSuccess)
                resources.getColor(R.color.status_active, theme)
            else
                resources.getColor(R.color.status_inactive, theme)
        )
        tvSaveStatus.visibility = View.VISIBLE

        // A newer message drops the earlier hide, so each message stays its three seconds.
        saveStatusHandler.removeCallbacksAndMessages(null)
        // After 3000 milliseconds on the main thread the view becomes GONE, which also removes its
        // space from the layout.
        saveStatusHandler.postDelayed({
            tvSaveStatus.visibility = View.GONE
        }, 3000)
    }

    /**
     * On shows Auto in the active colour and off shows Manual in the inactive colour. It is called
     * once in onCreate for the loaded state, then from the switch listener; the QR and bold
     * methods below follow the same pattern.
     */
    private fun updateOrderAcceptModeStatus(isChecked: Boolean) {
        if (isChecked) {
            tvOrderAcceptModeStatus.text = LanguageHelper.getString(this, "auto", "Auto")
            tvOrderAcceptModeStatus.setTextColor(resources.getColor(R.color.status_active, theme))
        } else {
            tvOrderAcceptModeStatus.text = LanguageHelper.getString(this, "manual", "Manual")
            tvOrderAcceptModeStatus.setTextColor(resources.getColor(R.color.status_inactive, theme))
        }
    }

    private fun updateQRCodeStatus(isChecked: Boolean) {
        if (isChecked) {
            tvQRCodeStatus.text = LanguageHelper.getString(this, "on", "On")
            tvQRCodeStatus.setTextColor(resources.getColor(R.color.status_active, theme))
        } else {
            tvQRCodeStatus.text = LanguageHelper.getString(this, "off", "Off")
            tvQRCodeStatus.setTextColor(resources.getColor(R.color.status_inactive, theme))
        }
    }

    private fun updateFontBoldStatus(isChecked: Boolean) {
        if (isChecked) {
            tvFontBoldStatus.text = LanguageHelper.getString(this, "bold", "Bold")
            tvFontBoldStatus.setTextColor(resources.getColor(R.color.status_active, theme))
        } else {
            tvFontBoldStatus.text = LanguageHelper.getString(this, "unbold", "Unbold")
            tvFontBoldStatus.setTextColor(resources.getColor(R.color.status_inactive, theme))
        }
    }

    private fun updateToggleColor(toggle: SwitchCompat, isChecked: Boolean) {
        // Thumb and track get one colour for every state, icon_tint when on and gray when off,
        // replacing any state-based tints from the layout.
        val iconTint = ContextCompat.getColor(this, R.color.icon_tint)
        val gray = resources.getColor(R.color.gray, theme)

        if (isChecked) {
            toggle.thumbTintList = ColorStateList.valueOf(iconTint)
            toggle.trackTintList = ColorStateList.valueOf(iconTint)
        } else {
            toggle.thumbTintList = ColorStateList.valueOf(gray)
            toggle.trackTintList = ColorStateList.valueOf(gray)
        }
    }

    /**
     * Attaches a click listener that redraws the group's icons and saves only when enableAutoSave
     * is true and isInitialLoad is already false. Every call in onCreate passes false, so these
     * clicks never save.
     */
    private fun setupRadioButtonWithIcon(
        radioButton: RadioButton,
        radioGroup: RadioGroup,
        enableAutoSave: Boolean = false,
        showCheckIcon: Boolean = true
    ) {
        radioButton.setOnClickListener {
            updateRadioGroupIcons(radioGroup, showCheckIcon)
            if (enableAutoSave && !isInitialLoad) {
                saveSettings()
            }
        }
        // Update icon immediately to reflect initial state
        updateRadioGroupIcons(radioGroup, showCheckIcon)
    }

    /**
     * Puts a check icon on the right side of the checked RadioButton and clears icons from every
     * other RadioButton child. Children of other types are skipped.
     */
    private fun updateRadioGroupIcons(radioGroup: RadioGroup, showCheckIcon: Boolean = true) {
        val checkIcon = if (showCheckIcon) {
            // Bounds are set because setCompoundDrawables draws the drawable at its own bounds,
            // and without them it has zero size. If the lookup returns null, every button is
            // cleared as in the no-icon case.
            ContextCompat.getDrawable(this, R.drawable.ic_check)?.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            }
        } else {
            null
        }

        // One drawable instance is reused. Only one direct RadioButton child of a RadioGroup is
        // checked at a time, so it is attached to at most one button.
        for (i in 0 until radioGroup.childCount) {
            val child = radioGroup.getChildAt(i)
            if (child is RadioButton) {
                if (child.isChecked && checkIcon != null) {
                    child.setCompoundDrawables(null, null, checkIcon, null)
                    // The padding value is in pixels, not dp, so its visual size varies with
                    // screen density.
                    child.compoundDrawablePadding = 8
                    child.gravity = Gravity.CENTER
                } else {
                    child.setCompoundDrawables(null, null, null, null)
                    // Gravity is set in both branches, so the text stays centred whether or not
                    // the icon is shown.
                    child.gravity = Gravity.CENTER
                }
            }
        }
    }
}
