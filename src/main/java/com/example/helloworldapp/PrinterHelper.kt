/*
 * Renders order receipts, sales reports, table bookings, a test page and invoices as bitmaps, then
 * sends them to a Bluetooth receipt printer over an RFCOMM socket. Each public print method starts
 * a worker thread that reads the printer address from the AppSettings preferences, connects, and
 * builds a bitmap with the matching create…Bitmap method. That bitmap is converted to grayscale,
 * packed into 1-bit raster blocks by sendBitmapToPrinter, and followed by feed and cut commands.
 * Layout settings (width, text sizes, line height, bold, QR code) are read fresh from the same
 * preferences on every render, so a change applies to the next print. Outcomes reach the user only
 * as toasts posted to the main looper.
 */
package com.example.helloworldapp

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * A stateless singleton: every value it uses comes from constants, from the passed Context's
 * preferences or from the JSON handed in, so calls running on different worker threads share no
 * mutable fields.
 */
object PrinterHelper {
    // Helper function to get Bluetooth adapter compatible with all API levels
    @Suppress("DEPRECATION")
    fun getBluetoothAdapter(context: Context): android.bluetooth.BluetoothAdapter? {
        // From Android 12 (VERSION_CODES.S) the adapter comes from BluetoothManager; the safe cast
        // and the ?. chain yield null instead of throwing when the service is missing.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            try {
                (context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager)?.adapter
            } catch (e: Exception) {
                // Any failure returns null, and every print method treats null the same as
                // Bluetooth being switched off, showing the bluetooth_not_enabled toast.
                e.printStackTrace()
                null
            }
        } else {
            try {
                // Older releases use the static default adapter, which is deprecated on newer
                // APIs, hence the @Suppress on the function.
                android.bluetooth.BluetoothAdapter.getDefaultAdapter()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
    
    // Printer width from the saved printer size setting
    private fun getPrinterWidth(context: Context): Int {
        // Only a saved value equal to 57mm, ignoring case, selects the 384-pixel width; a missing
        // key, an empty string or any other text such as 80mm falls through to 550 pixels.
        val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        val printerSize = prefs.getString("printer_size", "") ?: ""
        return if (printerSize.equals("57mm", ignoreCase = true)) printerWidth_57MM else printerWidth_80MM
    }
    
    // Printer widths for different sizes (in pixels)
    private const val printerWidth_57MM = 384  // 58mm printerwidth
    /**
     * Both widths are bitmap widths in printer dots. Every layout method centres and right-aligns
     * against this value, and sendBitmapToPrinter derives bytes per row from it, for example (550
     * + 7) / 8 = 69 bytes.
     */
    private const val printerWidth_80MM = 550  // 80mm printer width
    
    // Text size for receipt
    private const val TEXT_SIZE = 32f
    private const val PADDING = 0  // No left/right padding, only top/bottom
    
    // Header text size (slightly larger than regular text)
    private const val HEADER_TEXT_SIZE = 36f
    
    // Default line height value
    const val DEFAULT_LINE_HEIGHT = 49f
    // Allowed line height bounds
    const val MIN_LINE_HEIGHT = 46f
    /**
     * These inclusive bounds are shared by getSavedLineHeight, which rejects anything outside
     * them, and by buildLineHeightOptions, which lists every whole value between them.
     */
    const val MAX_LINE_HEIGHT = 60f

    // Get saved line height from SharedPreferences with strict bounds enforcement
    fun getSavedLineHeight(context: Context): Float {
        // Reads the raw stored object through prefs.all rather than getFloat, because getFloat
        // throws ClassCastException when the key was saved as an Int or a String.
        val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        return try {
            var lh = DEFAULT_LINE_HEIGHT // sensible default
            // Read raw and coerce to Float to handle Int/Float/String saves
            val raw = prefs.all["line_height"]
            // Example: a String "48,5" becomes "48.5" and then 48.5f, which is kept; an Int 35
            // becomes 35f and is replaced by 49f by the range check below; a Long or Boolean hits
            // else and yields the default directly.
            lh = when (raw) {
                is Int -> raw.toFloat()
                is Float -> raw
                is Double -> raw.toFloat()
                is String -> raw.replace(",", ".").toFloatOrNull() ?: DEFAULT_LINE_HEIGHT
                else -> DEFAULT_LINE_HEIGHT
            }
            // reject out-of-range values (including 0 or 35) and fallback to default
            if (lh !in MIN_LINE_HEIGHT..MAX_LINE_HEIGHT) {
                // The range is inclusive, so 46f and 60f survive while 45.9f or 60.5f fall back to
                // 49f; a stored "NaN" also lands here, because NaN is never inside a range.
                lh = DEFAULT_LINE_HEIGHT
            }
            lh
        } catch (e: Exception) {
            // Any exception while reading also gives the default, so callers always receive a
            // value between 46 and 60 and the layout code never has to check it.
            DEFAULT_LINE_HEIGHT
        }
    }

    /**
     * Builds the selectable line heights by stepping one pixel from 46 up to 60 inclusive, giving
     * 15 entries in ascending order.
     */
    fun buildLineHeightOptions(current: Float = DEFAULT_LINE_HEIGHT): List<Float> {
        val options = mutableListOf<Float>()
        var lh = MIN_LINE_HEIGHT.toInt()
        while (lh <= MAX_LINE_HEIGHT.toInt()) {
            options.add(lh.toFloat())
            lh += 1
        }
        return options
    }
    /**
     * Truncates toward zero for display, so 48.7f shows as 48; the values produced by
     * buildLineHeightOptions are whole numbers and print unchanged.
     */
    fun formatLineHeight(value: Float): String = value.toInt().toString()

    /**
     * Used by every create…Bitmap method, so all layouts see a bounded line height.
     */
    private fun getLineHeight(context: Context): Float = getSavedLineHeight(context)
    
    // Get text size based on print font size setting
    private fun getTextSize(context: Context): Float {
        // font_size may have been stored as an Int index or as a name; going through prefs.all
        // avoids the ClassCastException that getInt would throw for a String.
        val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        
        return try {
            // The name Small maps to 0 and Large to 2; any other string, including Medium, gives
            // 1, and a missing key or a value of another type also gives 1.
            val fontSizeValue: Int = if (prefs.contains("font_size")) {
                when (val fontValue = prefs.all["font_size"]) {
                    is Int -> fontValue
                    is String -> when (fontValue) { "Small" -> 0; "Large" -> 2; else -> 1 }
                    else -> 1
                }
            } else {
                1 // Default to Medium
            }
            
            // Map font size: Small(0) = 27sp, Medium(1) = 32sp (default), Large(2) = 37sp
            when (fontSizeValue) {
                // Example: an Int 2 gives 32 + 5 = 37 and "Small" gives 27; an out-of-range Int
                // such as 7 falls to else and gives the base 32.
                0 -> TEXT_SIZE - 5f  // Small = 27sp
                1 -> TEXT_SIZE       // Medium = 32sp (default)
                2 -> TEXT_SIZE + 5f  // Large = 37sp
                else -> TEXT_SIZE
            }
        } catch (e: Exception) {
            // A preferences failure falls back to the medium size instead of stopping the print.
            e.printStackTrace()
            TEXT_SIZE
        }
    }
    
    // Get header text size based on print font size setting
    private fun getHeaderTextSize(context: Context): Float {
        val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // Starts at Medium and only overwrites it with a readable value, so an exception inside
        // the try leaves 1 and the mapping below still runs.
        var fontSizeValue: Int = 1 // Default to Medium
        
        try {
            if (prefs.contains("font_size")) {
                val fontValue = prefs.all["font_size"]
                when (fontValue) {
                    is Int -> fontSizeValue = fontValue
                    is String -> {
                        // Convert string to integer
                        fontSizeValue = when (fontValue) {
                            "Small" -> 0
                            "Large" -> 2
                            else -> 1 // Medium default
                        }
                    }
                    else -> fontSizeValue = 1 // Default to Medium
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // Map font size: Small(0) = 31sp, Medium(1) = 36sp (default), Large(2) = 41sp
        return when (fontSizeValue) {
            // The same steps of 5 as the body text, offset by 4: Small 31, Medium 36, Large 41, so
            // headers stay 4 points larger than body text at every setting.
            0 -> HEADER_TEXT_SIZE - 5f  // Small = 31sp
            1 -> HEADER_TEXT_SIZE       // Medium = 36sp (default)
            2 -> HEADER_TEXT_SIZE + 5f  // Large = 41sp
            else -> HEADER_TEXT_SIZE
        }
    }
    
    // Check if QR code is enabled
    private fun isQRCodeEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // Off unless explicitly saved as true; the order receipt and the invoice both need this
        // flag and a non-empty URL before they draw a QR code.
        return prefs.getBoolean("qr_code_enabled", false)
    }
    
    // Bold setting: 0 = normal, 1 = bold (default bold)
    private fun getBoldSetting(context: Context): Int {
        val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // Defaults to 1, so text is bold unless the user has saved 0.
        return prefs.getInt("bold", 1)
    }

    private fun getTypeface(context: Context, isBold: Boolean = false): Typeface {
        val boldSetting = getBoldSetting(context)
        return when {
            // Bold is chosen when the caller forces it or the saved setting is 1, so only calls
            // that pass no flag follow a saved 0; any other saved integer, such as 2, gives normal
            // weight.
            isBold || boldSetting == 1 -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            else -> Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
    }
    
    // ESC/POS commands
    private const val ESC: Byte = 0x1B
    private const val LF: Byte = 0x0A
    private const val GS: Byte = 0x1D
    /**
     * Caps the rows in one raster block. 255 fits in the low height byte, so the high byte sent in
     * sendBitmapToPrinter is always 0, and a tall receipt goes out as several consecutive blocks.
     */
    private const val MAX_CHUNK_HEIGHT = 255
    // Serial Port Profile, the service Bluetooth receipt printers offer
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Prints an order receipt off the main thread; the call returns at once and the caller learns
     * the outcome only through toasts. singleCopy forces one copy whatever no_of_print says.
     */
    fun printOrder(context: Context, orderData: JSONObject, singleCopy: Boolean = false) {
        Thread {
            // Declared outside the try so the finally block can close it whichever step failed.
            var socket: BluetoothSocket? = null
            try {
                val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                // A missing key gives the empty default, which is rejected below before any
                // Bluetooth call is made.
                val printerAddress = prefs.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    // Toast needs a thread with a Looper, so every message from this worker is
                    // posted to the main looper.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    // return@Thread leaves only the lambda; the finally block below still runs,
                    // with socket still null at this point.
                    return@Thread
                }
                
                val bluetoothAdapter = getBluetoothAdapter(context)
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                // Handle SecurityException for Bluetooth device access
                val device: BluetoothDevice = try {
                    // getRemoteDevice throws IllegalArgumentException for a malformed address;
                    // that lands in the generic catch and the toast shows its message.
                    bluetoothAdapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        // The permission branch matters from Android 12 on, where Bluetooth
                        // connect access is a runtime permission; this message is a fixed English
                        // string, not looked up through LanguageHelper.
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                // Handle SecurityException for socket creation
                socket = try {
                    // Creates an RFCOMM socket to the SPP service record; creating it does not
                    // connect it yet.
                    device.createRfcommSocketToServiceRecord(SPP_UUID)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                // Handle SecurityException for socket connect
                try {
                    // connect blocks until the link is up or fails. Only SecurityException is
                    // handled in place; an IOException from a refused or timed-out connection
                    // reaches the outer catch, which logs it and shows a print error toast.
                    socket.connect()
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                // All copies are written through this one stream over the same connection.
                val outputStream: OutputStream = socket.outputStream
                
                // Get number of prints (max 10)
                val requestedPrints = if (singleCopy) 1 else prefs.getInt("no_of_print", 1)
                // Clamped to 1..10: a saved 0 or a negative count still prints once, and a saved
                // 25 prints 10.
                val numberOfPrints = requestedPrints.coerceIn(1, 10)
                
                // Print the number of copies
                for (printCount in 1..numberOfPrints) {
                    // Create bitmap from order data
                    val bitmap = createOrderBitmap(context, orderData)
                    
                    // Convert bitmap to grayscale
                    val grayscaleBitmap = convertToGrayscale(bitmap)
                    
                    // Recycle original bitmap
                    bitmap.recycle()
                    
                    // Send bitmap to printer
                    sendBitmapToPrinter(outputStream, grayscaleBitmap)
                    
                    // Recycle grayscale bitmap
                    grayscaleBitmap.recycle()
                    
                    // After each image, ESC d 4 feeds the paper four lines and GS V 1 below asks
                    // the printer to cut, so every copy leaves as its own slip. Each copy re-runs
                    // createOrderBitmap, so a logo URL is downloaded again for every copy.
                    outputStream.write(byteArrayOf(ESC, 0x64, 4))
                    outputStream.write(byteArrayOf(GS, 0x56, 1))
                    
                    // flush pushes the whole copy out before the pauses that follow.
                    outputStream.flush()
                    
                    // Small delay after each copy
                    TimeUnit.MILLISECONDS.sleep(500)
                    
                    // Wait a bit between prints
                    if (printCount < numberOfPrints) {
                        // Timing per run: 500 ms after every copy plus 2000 ms between copies, so
                        // three copies spend 3 × 500 + 2 × 2000 = 5500 ms sleeping on this worker.
                        TimeUnit.MILLISECONDS.sleep(2000)
                    }
                }
                
                // Closed before the success toast; the finally block closes again, and runCatching
                // absorbs anything that second close throws.
                socket.close()
                
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "order_printed_successfully", "Order printed successfully"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any other failure ends here: an IOException from connect or write, a
                // JSONException when cart is not an array, or an interrupted sleep. It is logged
                // with the order id and shown as a toast, and copies already sent stay printed.
                e.printStackTrace()
                // Log error
                PrinterLogHelper.logError(context, "PrinterHelper", "printOrder", e, null, mapOf(
                    "order_id" to orderData.optString("orderid", "")
                ))
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, "Print error: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Also when connecting or printing failed, so the printer is free for the next print
                runCatching { socket?.close() }
            }
        }.start()
    }
    
    /**
     * Draws the order receipt on a white canvas of the saved printer width. Because a Bitmap
     * cannot grow, the height is estimated first; drawing then moves y down from the top, and the
     * result is trimmed to y plus a margin. Any section added to the drawing needs a matching
     * allowance in the estimate, otherwise rows past the allocated height are clipped by the
     * canvas.
     */
    private fun createOrderBitmap(context: Context, orderData: JSONObject): Bitmap {
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        val showQRCode = isQRCodeEnabled(context)
        val printerWidth = getPrinterWidth(context)
        // All five settings are read once here, so the whole receipt uses one consistent set of
        // sizes.
        val lineHeight = getLineHeight(context)
        
        // Check if printer logo exists
        val printerLogoUrl = orderData.optString("printer_logo", "")
        // The estimate reserves a flat 210 pixels for a logo, because its real scaled height is
        // only known after the download further below.
        val estimatedLogoHeight = if (printerLogoUrl.isNotEmpty()) {
            // Logo height is approximately 200px (will be scaled based on printer width)
            200f + 10f // Logo + some spacing
        } else {
            0f
        }
        
        // Calculate estimated height based on content
        var estimatedHeight = estimatedLogoHeight
        // Most estimate terms count lineHeight + 1 per printed line, matching the drawing step y
        // += textSize then y += lineHeight − textSize + 1. With header 36 and line height 49,
        // these first three terms add 38 + 50 + 250 = 338 pixels.
        estimatedHeight += (headerTextSize.toInt() + 2)
        estimatedHeight += lineHeight + 1
        estimatedHeight += (4 * lineHeight + 4) + lineHeight + 1
        // A second allowance of four lines plus one line for a separator, 250 pixels at a line
        // height of 49.
        estimatedHeight += (4 * lineHeight + 4) + lineHeight + 1
        
        // Check if order instructions exist
        val orderInstructions = orderData.optString("instructions", orderData.optString("orderinstruction", orderData.optString("order_instruction", "")))
        if (orderInstructions.isNotEmpty()) {
            // Two lines plus a separator are reserved, 149 pixels at a line height of 49.
            estimatedHeight += (2 * lineHeight + 2) + lineHeight + 1
        }
        
        if (orderData.has("cart")) {
            val cart = orderData.getJSONArray("cart")
            for (i in 0 until cart.length()) {
                // Each item is budgeted two lines, one line per addon with a combo_menu_name, one
                // per topping and one for a special instruction, plus its separator.
                val item = cart.getJSONObject(i)
                // Item lines
                estimatedHeight += (2 * lineHeight + 1)
                if (item.has("addons")) {
                    val addons = item.getJSONArray("addons")
                    for (j in 0 until addons.length()) {
                        val addon = addons.getJSONObject(j)
                        val addonName = addon.optString("combo_menu_name", "")
                        if (addonName.isNotEmpty()) {
                            estimatedHeight += lineHeight + 1
                        }
                        if (addon.has("topping")) {
                            val toppings = addon.getJSONArray("topping")
                            // Toppings cost lineHeight + 1 each, so five toppings at a line height
                            // of 49 reserve 250 pixels.
                            estimatedHeight += toppings.length() * (lineHeight + 1)
                        }
                    }
                }
                // Account for Special Instructions in cart item if exists
                val specialInstruction = item.optString("specialinstruction", "")
                if (specialInstruction.isNotEmpty()) {
                    estimatedHeight += lineHeight + 1
                }
                estimatedHeight += (2 + lineHeight) // Item separator
            }
        }
        // A fixed allowance for the totals area whether or not its optional rows print: at a line
        // height of 49 it is 15 × 49 + 15 + 49 + 50 = 849 pixels.
        estimatedHeight += (15 * lineHeight + 15) + lineHeight + (lineHeight + 1) // Total + separator
        
        // Add QR code height if URL exists and QR code is enabled
        val qrCodeUrl = orderData.optString("qr_code_url", "")
        if (qrCodeUrl.isNotEmpty() && showQRCode) {
            // The sum, 342, equals what the QR block further below advances y by: a 20-pixel gap,
            // the 300-pixel code, 10 under it, 10 before the separator and 2 after it.
            estimatedHeight += 10 + 20 + 300 + 10 + 2 // QR code section
        }
        
        // The extra 50 is slack on top of the estimate, and coerceAtLeast(1) keeps createBitmap
        // from receiving a zero height, which it rejects with IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(printerWidth, (estimatedHeight + 50).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        
        // Three text paints: headerPaint is always bold, while textPaint and paint both follow the
        // saved size and bold setting. textPaint draws the centred lines and the total, paint the
        // left-aligned lines and prices.
        val headerPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = headerTextSize
            typeface = getTypeface(context, true) // Bold for header
            isAntiAlias = true
        }
        
        val textPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context) // Use saved bold setting
            isAntiAlias = true
        }
        
        val paint = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context) // Use saved bold setting
            isAntiAlias = true
        }
        
        // Separators are 2-pixel lines across the full width; drawing one does not move y, so the
        // spacing around it comes from the surrounding y steps.
        val linePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        
        var y = 0f
        
        // Draw printer logo if exists
        if (printerLogoUrl.isNotEmpty()) {
            try {
                // Downloads synchronously; that works only because this method runs on the print
                // worker thread, as Android forbids network calls on the main thread.
                val logoBitmap = loadImageFromUrl(printerLogoUrl)
                if (logoBitmap != null) {
                    // Scale logo to fit printer width while maintaining aspect ratio
                    val logoHeight = (logoBitmap.height * (printerWidth.toFloat() / logoBitmap.width)).toInt()
                    val scaledLogo = Bitmap.createScaledBitmap(logoBitmap, printerWidth, logoHeight, true)
                    
                    // Draw logo at top center
                    canvas.drawBitmap(scaledLogo, 0f, y, null)
                    // Leaves 10 pixels between the logo and the header that follows.
                    y += logoHeight + 10
                    
                    // Recycle bitmap if it's a scaled version
                    if (scaledLogo != logoBitmap) {
                        // createScaledBitmap can hand back the source itself when the size already
                        // matches, so the scaled bitmap is recycled only when it is a separate
                        // object; the source is recycled either way.
                        scaledLogo.recycle()
                    }
                    logoBitmap.recycle()
                }
            } catch (e: Exception) {
                // A failed or undecodable logo is skipped and the receipt prints without it;
                // loadImageFromUrl already returns null for most failures, so this catch covers
                // the scaling and drawing steps.
                e.printStackTrace()
            }
        }
        
        // Order ID Header (center aligned)
        y += headerTextSize
        // y is a text baseline. It was advanced by the header size before drawing, so the glyphs,
        // which rise above the baseline, start inside the bitmap.
        val orderId = orderData.optString("orderid", "")
        val orderIdLabel = LanguageHelper.getString(context, "order_id", "Order ID").uppercase()
        val headerText = "$orderIdLabel: $orderId"
        // The centring formula used throughout is (width − text width) / 2. Text wider than the
        // receipt gives a negative x and is cut at both edges, because this header is not wrapped.
        val headerX = (printerWidth - headerPaint.measureText(headerText)) / 2
        canvas.drawText(headerText, headerX, y, headerPaint)
        // Advances a full header size so the separator drawn next sits below the header's
        // descenders.
        y += headerTextSize
        
        // Separator
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        
        // Customer Info (center aligned)
        val customerName = orderData.optString("customername", "")
        val customerPhone = orderData.optString("customercellphone", "")
        val customerEmail = orderData.optString("customeremail", "")
        
        if (customerName.isNotEmpty()) {
            // Each centred field is wrapped to the full width; every wrapped line advances y by
            // textSize + (lineHeight − textSize + 1) = lineHeight + 1, which is 50 pixels at the
            // default 49.
            val lines = breakTextIntoLines(customerName, textPaint, printerWidth)
            for (line in lines) {
                y += textSize
                val x = (printerWidth - textPaint.measureText(line)) / 2
                canvas.drawText(line, x, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
        }
        // Phone and email follow the same centred, wrapped pattern and are each skipped when
        // empty.
        if (customerPhone.isNotEmpty()) {
            val lines = breakTextIntoLines(customerPhone, textPaint, printerWidth)
            for (line in lines) {
                y += textSize
                val x = (printerWidth - textPaint.measureText(line)) / 2
                canvas.drawText(line, x, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
        }
        if (customerEmail.isNotEmpty()) {
            val lines = breakTextIntoLines(customerEmail, textPaint, printerWidth)
            for (line in lines) {
                y += textSize
                val x = (printerWidth - textPaint.measureText(line)) / 2
                canvas.drawText(line, x, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
        }
        
        // Delivery Address
        val deliveryArea = orderData.optString("deliveryarea", "")
        val deliveryCity = orderData.optString("deliverycity", "")
        val deliveryZip = orderData.optString("deliveryzip", "")
        
        // Only non-empty parts are joined, so an area and a zip without a city print as "area,
        // zip" with no doubled comma.
        val addressParts = mutableListOf<String>()
        if (deliveryArea.isNotEmpty()) addressParts.add(deliveryArea)
        if (deliveryCity.isNotEmpty()) addressParts.add(deliveryCity)
        if (deliveryZip.isNotEmpty()) addressParts.add(deliveryZip)
        if (addressParts.isNotEmpty()) {
            val fullAddress = addressParts.joinToString(", ")
            val lines = breakTextIntoLines(fullAddress, textPaint, printerWidth)
            for (line in lines) {
                y += textSize
                val x = (printerWidth - textPaint.measureText(line)) / 2
                canvas.drawText(line, x, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
        }
        
        // Separator
        y += 1
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        
        // Delivery Type and Payment Type (center aligned)
        val deliveryTypePaint = Paint().apply {
            color = Color.BLACK
            // Four points larger than body text and always bold; lines drawn with it still advance
            // lineHeight + 1 in total, because both of their y steps use this paint's own size.
            this.textSize = textSize + 4 // Slightly larger
            typeface = getTypeface(context, true) // Bold
            isAntiAlias = true
        }
        // Known codes are matched case-insensitively and replaced by labels; anything else,
        // including an empty string, prints upper-cased exactly as received.
        val deliveryType = orderData.optString("deliverytype", "")
        val paymentType = orderData.optString("payment_type", "")
        
        // Format delivery type
        val deliveryTypeText = when (deliveryType.uppercase()) {
            "DELIVERY" -> LanguageHelper.getString(context, "delivery_delivery", "Delivery")
            "TAKEAWAY" -> LanguageHelper.getString(context, "delivery_takeaway", "Takeaway")
            else -> deliveryType.uppercase()
        }
        
        // Format payment type
        val paymentTypeText = when (paymentType.uppercase()) {
            "PAYPAL" -> LanguageHelper.getString(context, "payment_paypal", "PayPal")
            "STRIPE" -> LanguageHelper.getString(context, "payment_stripe", "Online Payment")
            "COD" -> LanguageHelper.getString(context, "payment_cod", "Cash")
            "ECCARD" -> LanguageHelper.getString(context, "payment_eccard", "EC-Card")
            else -> paymentType.uppercase()
        }
        
        // Draw delivery type
        val deliveryTypeLines = breakTextIntoLines("$deliveryTypeText - $paymentTypeText", deliveryTypePaint, printerWidth)
        // Example: deliverytype takeaway and payment_type cod produce the takeaway and cash labels
        // joined by " - "; with both values empty the line is just " - ".
        for (line in deliveryTypeLines) {
            y += deliveryTypePaint.textSize
            val x = (printerWidth - deliveryTypePaint.measureText(line)) / 2
            canvas.drawText(line, x, y, deliveryTypePaint)
            y += (lineHeight - deliveryTypePaint.textSize + 1)
        }
        
        // Draw delivery status
        val deliveryNoteStatus = orderData.optInt("delivery_note_status", 0)
        // Status 0, which is also what optInt returns for a missing or non-numeric value, prints
        // the ASAP label; any other number prints the pre-order label. deliverytime is appended
        // even when it is empty.
        val asapText = if (deliveryNoteStatus == 0) {
            LanguageHelper.getString(context, "asap", "ASAP")
        } else {
            LanguageHelper.getString(context, "pre_order", "Pre-Order")
        }
        val deliveryTime = orderData.optString("deliverytime", "")
        val deliveryStatusLines = breakTextIntoLines("$asapText - $deliveryTime", deliveryTypePaint, printerWidth)
        for (line in deliveryStatusLines) {
            y += deliveryTypePaint.textSize
            val x = (printerWidth - deliveryTypePaint.measureText(line)) / 2
            canvas.drawText(line, x, y, deliveryTypePaint)
            y += (lineHeight - deliveryTypePaint.textSize + 1)
        }
        
        // Delivery Date and Order Place
        val deliveryDate = orderData.optString("deliverydate", "")
        if (deliveryDate.isNotEmpty()) {
            // Reformats yyyy-MM-dd into dd-MM-yyyy; text that does not parse prints unchanged.
            val formattedDate = formatDate(deliveryDate, "yyyy-MM-dd", "dd-MM-yyyy")
            val dateLines = breakTextIntoLines(formattedDate, textPaint, printerWidth)
            for (line in dateLines) {
                y += textSize
                val x = (printerWidth - textPaint.measureText(line)) / 2
                canvas.drawText(line, x, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
        }
        
        val orderDate = orderData.optString("orderdate", "")
        if (orderDate.isNotEmpty()) {
            // Format to show time first, then date
            val formattedOrderDate = formatOrderDateTime(orderDate)
            // formatOrderDateTime returns "HH:mm | dd-MM-yyyy", or the raw text when it is not in
            // yyyy-MM-dd HH:mm:ss form.
            val orderText = "${LanguageHelper.getString(context, "order_place", "Order Place")} $formattedOrderDate"
            val orderLines = breakTextIntoLines(orderText, textPaint, printerWidth)
            for (line in orderLines) {
                y += textSize
                val x = (printerWidth - textPaint.measureText(line)) / 2
                canvas.drawText(line, x, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
        }
        
        // Separator
        y += 1
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        
        // Order instructions
        if (orderInstructions.isNotEmpty()) {
            val instLabel = LanguageHelper.getString(context, "instructions", "Instructions")
            val instText = "$instLabel: $orderInstructions"
            // Instructions are left-aligned from x 0 with the label prefixed, and get their own
            // separator only when present.
            val instLines = breakTextIntoLines(instText, paint, printerWidth)
            for (line in instLines) {
                y += textSize
                canvas.drawText(line, 0f, y, paint)
                y += (lineHeight - textSize + 1)
            }
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        }
        
        // Cart Items
        if (orderData.has("cart")) {
            val cart = orderData.getJSONArray("cart")
            
            for (i in 0 until cart.length()) {
                val item = cart.getJSONObject(i)
                // Defaults keep a malformed item printable: quantity 1, an empty code and name,
                // and a total of 0.00.
                val quantity = item.optInt("quantity", 1)
                val menuCode = item.optString("menucode", "")
                val menuName = item.optString("menuname", "")
                val unitPrice = item.optString("unit_price", "0.00")
                val totalPrice = item.optString("total_price", "0.00")
                
                // First, check if addons have combo_name - if they do, skip size display on item line
                var hasComboNameForItem = false
                // Size name and value each try several keys in order; the value falls back from
                // size_value to sizevalue and then to spicy, so a spice level prints where a size
                // value would.
                var itemSizeName = item.optString("size_name", item.optString("sizename", ""))
                var itemSizeValue = item.optString("size_value", item.optString("sizevalue", item.optString("spicy", "")))
                if (item.has("addons")) {
                    val addons = item.getJSONArray("addons")
                    for (j in 0 until addons.length()) {
                        // An addon counts as a combo when combo_name, or failing that
                        // combo_menu_name, is non-blank after trimming; a single such addon
                        // decides the item, hence the break.
                        val addon = addons.getJSONObject(j)
                        val addonComboName = addon.optString("combo_name", addon.optString("combo_menu_name", ""))
                        if (addonComboName.trim().isNotEmpty()) {
                            hasComboNameForItem = true
                            break
                        }
                    }
                }
                
                // Try to get size from addons only if no size on item and no combo_name in addons
                if (itemSizeName.isEmpty() && itemSizeValue.isEmpty() && !hasComboNameForItem) {
                    // Addon sizes are borrowed only when the item has no size of its own and no
                    // combo addon. The loop takes sizes from the first non-combo addon that
                    // supplies a non-empty size_name or size_value, then stops.
                    if (item.has("addons")) {
                        val addons = item.getJSONArray("addons")
                        for (j in 0 until addons.length()) {
                            val addon = addons.getJSONObject(j)
                            // Skip addons with combo_name
                            val addonComboName = addon.optString("combo_name", addon.optString("combo_menu_name", ""))
                            if (addonComboName.trim().isEmpty()) {
                                if (addon.has("size_name") && itemSizeName.isEmpty()) {
                                    itemSizeName = addon.optString("size_name", "")
                                }
                                if (addon.has("size_value") && itemSizeValue.isEmpty()) {
                                    itemSizeValue = addon.optString("size_value", "")
                                }
                                if (itemSizeName.isNotEmpty() || itemSizeValue.isNotEmpty()) break
                            }
                        }
                    }
                }
                
                // Build item line: (#itemcode) itemname (sizename sizevalue) with price aligned to the right side
                val itemLineText = buildString {
                    // Example: quantity 2, menucode 12, menuname Pizza and size_name Large build
                    // "2(#12) Pizza (Large)"; when the item has a combo addon the size suffix is
                    // left off here and the combo header shows sizes instead.
                    append("$quantity")
                    if (menuCode.isNotEmpty()) {
                        append("(#$menuCode) ")
                    }
                    append(menuName)
                    // Only add size to item line if addons don't have combo_name
                    if (!hasComboNameForItem) {
                        append(formatSizeSuffix(itemSizeName, itemSizeValue))
                    }
                }
                
                // The price is measured first so the item text can wrap into the space left of it:
                // on a 384-wide receipt with a 90-pixel price the text gets 384 − 90 − 10 = 284
                // pixels.
                val itemPriceText = CurrencyHelper.formatCurrency(context, totalPrice)
                val itemPriceWidth = paint.measureText(itemPriceText)
                val maxItemWidth = (printerWidth - itemPriceWidth - 10).toInt() // 10px gap before price
                
                val itemLines = breakTextIntoLines(itemLineText, paint, maxItemWidth)
                for ((index, line) in itemLines.withIndex()) {
                    y += textSize
                    canvas.drawText(line, 0f, y, paint)
                    // Only the first wrapped line carries the right-aligned price, on the same
                    // baseline.
                    if (index == 0) {
                        // Draw price on first line only
                        val itemPriceX = printerWidth - itemPriceWidth
                        canvas.drawText(itemPriceText, itemPriceX, y, paint)
                    }
                    y += (lineHeight - textSize + 1)
                }
                
                // Addons - check for combo_name as combo header
                if (item.has("addons")) {
                    val addons = item.getJSONArray("addons")
                    for (j in 0 until addons.length()) {
                        val addon = addons.getJSONObject(j)
                        
                        // Check for combo_name as combo header (no price, just header)
                        val comboName = addon.optString("combo_name", addon.optString("combo_menu_name", ""))
                        val trimmedComboName = comboName.trim()
                        
                        // Get combo menu code if available
                        val comboMenuCode = addon.optString("combo_menu_code", "")
                        
                        if (trimmedComboName.isNotEmpty()) {
                            // Combo header: display as (itemcode) combo_name (size_name size_value) if available, no price
                            val comboText = buildString {
                                if (comboMenuCode.isNotEmpty()) {
                                    append("(#$comboMenuCode) ")
                                }
                                append(trimmedComboName)
                                val comboSizeName = addon.optString("size_name", addon.optString("sizename", ""))
                                val comboSizeValue = addon.optString("size_value", addon.optString("sizevalue", ""))
                                append(formatSizeSuffix(comboSizeName, comboSizeValue))
                            }
                            
                            val comboTextLines = breakTextIntoLines(comboText, paint, printerWidth - 30) // Indent for combo
                            for (comboLine in comboTextLines) {
                                y += textSize
                                canvas.drawText(comboLine, 30f, y, paint)
                                y += (lineHeight - textSize + 1)
                            }
                        }
                        
                        // Toppings (always displayed if present)
                        if (addon.has("topping")) {
                            // Toppings print under any addon, combo or not, indented 50 pixels as
                            // "+name (amount)"; a topping with an empty name is skipped entirely.
                            val toppings = addon.getJSONArray("topping")
                            for (k in 0 until toppings.length()) {
                                val topping = toppings.getJSONObject(k)
                                val toppingName = topping.optString("toppingname", "")
                                val toppingPrice = topping.optString("toppingprice", "0.00")
                                
                                if (toppingName.isNotEmpty()) {
                                    val toppingText = "+$toppingName (${CurrencyHelper.formatAmountOnly(context, toppingPrice)})"
                                    val maxWidth = printerWidth - 50 // Indent for toppings
                                    val toppingTextLines = breakTextIntoLines(toppingText, paint, maxWidth)
                                    for (toppingLine in toppingTextLines) {
                                        y += textSize
                                        canvas.drawText(toppingLine, 50f, y, paint)
                                        y += (lineHeight - textSize + 1)
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Special Instructions for this cart item (always displayed if it exists)
                val specialInstruction = item.optString("specialinstruction", "")
                if (specialInstruction.isNotEmpty()) {
                    val instLabel = LanguageHelper.getString(context, "instructions", "Instructions")
                    val instText = "  $instLabel: $specialInstruction"
                    val instLines = breakTextIntoLines(instText, paint, printerWidth)
                    for (instLine in instLines) {
                        y += textSize
                        canvas.drawText(instLine, 0f, y, paint)
                        y += (lineHeight - textSize + 1)
                    }
                }
                
                // Separator for each item
                y += 1
                // Every item ends with its own full-width separator one pixel below its last line.
                canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
            }
        }
        
        // Subtotal section with better spacing
        y += 1
        // Totals rows share one pattern: label at x 0, amount right-aligned by subtracting its
        // measured width from the printer width, then the usual lineHeight + 1 advance.
        y += textSize
        val subtotalLabel = LanguageHelper.getString(context, "order_subtotal", "Order Subtotal")
        canvas.drawText("$subtotalLabel:", 0f, y, paint)
        val subtotalValue = orderData.optString("ordersubtotal", "0.00")
        val subtotalText = CurrencyHelper.formatCurrency(context, subtotalValue)
        val subtotalTextWidth = paint.measureText(subtotalText)
        canvas.drawText(subtotalText, printerWidth - subtotalTextWidth, y, paint)
        y += (lineHeight - textSize + 1)
        
        // Tax 7%
        val taxLabel7 = orderData.optString("", "")
            .ifBlank { LanguageHelper.getString(context, "vat_7", "Vat 7%") }
        // The amount comes from tax_value1, or from percent_tax_7 when that is missing or blank.
        // The row prints only when the text parses as a non-zero number, so 0, 0.00 or non-numeric
        // text hide it.
        var taxRawValue7 = orderData.optString("tax_value1", "")
        if (taxRawValue7.isBlank()) {
            taxRawValue7 = orderData.optString("percent_tax_7", "0.00")
        }
        val taxValue7 = taxRawValue7.toDoubleOrNull()
        if (taxRawValue7.isNotEmpty() && taxValue7 != null && taxValue7 != 0.0) {
            y += textSize
            canvas.drawText("$taxLabel7:", 0f, y, paint)
            val taxText7 = CurrencyHelper.formatCurrency(context, taxRawValue7)
            val taxTextWidth7 = paint.measureText(taxText7)
            canvas.drawText(taxText7, printerWidth - taxTextWidth7, y, paint)
            y += (lineHeight - textSize + 1)
        }
        
        // Tax 19%
        val taxLabel19 = orderData.optString("", "")
            .ifBlank { LanguageHelper.getString(context, "vat_19", "Vat 19%") }
        // Same rule for the second rate: tax_value2 first, percent_tax_19 as the fallback.
        var taxRawValue19 = orderData.optString("tax_value2", "")
        if (taxRawValue19.isBlank()) {
            taxRawValue19 = orderData.optString("percent_tax_19", "0.00")
        }
        val taxValue19 = taxRawValue19.toDoubleOrNull()
        if (taxRawValue19.isNotEmpty() && taxValue19 != null && taxValue19 != 0.0) {
            y += textSize
            canvas.drawText("$taxLabel19:", 0f, y, paint)
            val taxText19 = CurrencyHelper.formatCurrency(context, taxRawValue19)
            val taxTextWidth19 = paint.measureText(taxText19)
            canvas.drawText(taxText19, printerWidth - taxTextWidth19, y, paint)
            y += (lineHeight - textSize + 1)
        }
        
        val totalDiscount = orderData.optString("total_discount", "0.00")
        if (totalDiscount != "0.00" && totalDiscount.isNotEmpty() && totalDiscount.toDoubleOrNull() != 0.0) {
            y += textSize
            val discountLabel = LanguageHelper.getString(context, "discount", "Discount")
            canvas.drawText("$discountLabel:", 0f, y, paint)
            val discountText = CurrencyHelper.formatCurrency(context, totalDiscount)
            val discountTextWidth = paint.measureText(discountText)
            canvas.drawText(discountText, printerWidth - discountTextWidth, y, paint)
            y += (lineHeight - textSize + 1)
        }
        
        val couponCode = orderData.optString("coupon_code", "")
        // The coupon amount row is nested, so it appears only when a coupon code exists; the code
        // itself is printed right-aligned as plain text, not as currency.
        if (couponCode.isNotEmpty()) {
            y += textSize
            val couponCodeLabel = LanguageHelper.getString(context, "coupon_code", "Coupon Code")
            canvas.drawText("$couponCodeLabel:", 0f, y, paint)
            canvas.drawText(couponCode, printerWidth - paint.measureText(couponCode), y, paint)
            y += (lineHeight - textSize + 1)
            
            val couponAmount = orderData.optString("coupon_amt", "0.00")
            if (couponAmount != "0.00" && couponAmount.isNotEmpty() && couponAmount.toDoubleOrNull() != 0.0) {
                y += textSize
                val couponAmountLabel = LanguageHelper.getString(context, "coupon_amount", "Coupon Amount")
                canvas.drawText("$couponAmountLabel:", 0f, y, paint)
                val couponAmountText = CurrencyHelper.formatCurrency(context, couponAmount)
                val couponAmountWidth = paint.measureText(couponAmountText)
                canvas.drawText(couponAmountText, printerWidth - couponAmountWidth, y, paint)
                y += (lineHeight - textSize + 1)
            }
        }
        
        val deliveryCharged = orderData.optString("delivery_charged", "0.00")
        // Delivery charge and extra cost use the same non-zero test as the discount.
        if (deliveryCharged != "0.00" && deliveryCharged.isNotEmpty() && deliveryCharged.toDoubleOrNull() != 0.0) {
            y += textSize
            val deliveryChargeLabel = LanguageHelper.getString(context, "delivery_charge", "Delivery Charge")
            canvas.drawText("$deliveryChargeLabel:", 0f, y, paint)
            val deliveryChargeText = CurrencyHelper.formatCurrency(context, deliveryCharged)
            val deliveryChargeWidth = paint.measureText(deliveryChargeText)
            canvas.drawText(deliveryChargeText, printerWidth - deliveryChargeWidth, y, paint)
            y += (lineHeight - textSize + 1)
        }
        
        val extraCost = orderData.optString("extra_cost", "0.00")
        if (extraCost != "0.00" && extraCost.isNotEmpty() && extraCost.toDoubleOrNull() != 0.0) {
            y += textSize
            val extraCostLabel = LanguageHelper.getString(context, "extra_cost", "Extra Cost")
            canvas.drawText("$extraCostLabel:", 0f, y, paint)
            val extraCostText = CurrencyHelper.formatCurrency(context, extraCost)
            val extraCostWidth = paint.measureText(extraCostText)
            canvas.drawText(extraCostText, printerWidth - extraCostWidth, y, paint)
            y += (lineHeight - textSize + 1)
        }
        
        // Total Price (right side)
        y += 1
        // The separator above the total is drawn unconditionally, even when none of the optional
        // totals rows printed.
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        y += textSize
        val totalLabel = LanguageHelper.getString(context, "total_price", "Total Price")
        // The total is drawn with textPaint, which has the same size and weight as paint.
        canvas.drawText("$totalLabel:", 0f, y, textPaint)
        val totalValue = orderData.optString("ordertotalprice", "0.00")
        val totalText = CurrencyHelper.formatCurrency(context, totalValue)
        val totalTextWidth = textPaint.measureText(totalText)
        canvas.drawText(totalText, printerWidth - totalTextWidth, y, textPaint)
        y += (lineHeight - textSize + 1)
        
        // Add QR code if URL exists and QR code is enabled
        if (qrCodeUrl.isNotEmpty() && showQRCode) {
            // Needs both a URL in the order and the setting enabled, the same condition the height
            // estimate used.
            y += 20 // Extra padding
            try {
                // A 300-pixel code fits both widths; on a 384-wide receipt it is centred at x =
                // (384 − 300) / 2 = 42.
                val qrBitmap = generateQRCode(qrCodeUrl, 300)
                if (qrBitmap != null) {
                    val qrX = (printerWidth - qrBitmap.width) / 2f
                    canvas.drawBitmap(qrBitmap, qrX, y, null)
                    y += qrBitmap.height + 10
                    qrBitmap.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            y += 10
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
            y += 2
        }
        
        // Trim bitmap to actual size
        val actualHeight = (y + 105).toInt()
        val finalBitmap = if (actualHeight < bitmap.height) {
            val trimmed = Bitmap.createBitmap(bitmap, 0, 0, printerWidth, actualHeight)
            if (trimmed != bitmap) {
                // The oversized original is recycled here, so only the trimmed bitmap goes back to
                // the caller, which owns it and recycles it after converting it.
                bitmap.recycle()
            }
            trimmed
        } else {
            bitmap
        }
        
        return finalBitmap
    }
    
    /**
     * Blank text, a lone dot and the word null in any case all count as no size, so such
     * placeholders never print as "(.)" or "(null)".
     */
    private fun normalizeSizeName(sizeName: String?): String {
        val trimmed = sizeName?.trim().orEmpty()
        return when {
            trimmed.isEmpty() -> ""
            trimmed == "." -> ""
            trimmed.equals("null", ignoreCase = true) -> ""
            else -> trimmed
        }
    }
    
    /**
     * Builds the bracketed suffix from whichever of name and value survive: Large and 30cm give "
     * (Large 30cm)", only a value of 2 gives " (2)", and both empty give an empty string. The
     * value is trimmed and null-filtered like the name, but a lone dot is kept.
     */
    private fun formatSizeSuffix(sizeName: String?, sizeValue: String?): String {
        val normalizedSizeName = normalizeSizeName(sizeName)
        val normalizedSizeValue = sizeValue?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
        if (normalizedSizeName.isNotEmpty() || !normalizedSizeValue.isNullOrEmpty()) {
            val sizeDisplay = listOf(normalizedSizeName, normalizedSizeValue.orEmpty())
                .filter { it.isNotEmpty() }
                .joinToString(" ")
            if (sizeDisplay.isNotEmpty()) {
                return " ($sizeDisplay)"
            }
        }
        return ""
    }
    
    /**
     * Convert bitmap to grayscale for thermal printing
     * Uses luminance formula: Gray = 0.299*R + 0.587*G + 0.114*B
     */
    private fun convertToGrayscale(bitmap: Bitmap): Bitmap {
        // Reads every pixel into one IntArray, replaces each with its luminance in all three
        // channels, and writes the array into a new bitmap; the source is left untouched and the
        // caller recycles both.
        val width = bitmap.width
        val height = bitmap.height
        val grayscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        
        // One int per pixel: a 384 × 2000 receipt needs 768,000 ints, about 3 MB, on top of the
        // two ARGB bitmaps.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        for (i in pixels.indices) {
            // Example: pure red (255, 0, 0) gives 0.299 × 255 ≈ 76, below the 128 threshold used
            // later, so red prints black; a light grey of 200 in every channel stays about 200 and
            // prints white. Alpha is dropped and every output pixel is opaque.
            val color = pixels[i]
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            
            // Calculate luminance (grayscale value)
            val gray = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()
            
            // Create grayscale pixel
            val grayPixel = Color.rgb(gray, gray, gray)
            pixels[i] = grayPixel
        }
        
        grayscaleBitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return grayscaleBitmap
    }
    
    /**
     * Send bitmap to printer as 1-bit monochrome data in chunks
     */
    private fun sendBitmapToPrinter(outputStream: OutputStream, bitmap: Bitmap) {
        // Sends the image as consecutive GS v 0 raster blocks of at most 255 rows each, all over
        // the one stream, after a single reset command.
        val width = bitmap.width
        val height = bitmap.height
        
        // ESC @ initialises the printer, clearing modes left over from earlier jobs, before any
        // image data is sent.
        outputStream.write(byteArrayOf(ESC, 0x40))
        
        // Rows are padded to whole bytes: 550 dots need (550 + 7) / 8 = 69 bytes, 384 dots exactly
        // 48.
        val bytesPerRow = (width + 7) / 8
        
        var y = 0
        while (y < height) {
            // Example: a 600-row image is sent as blocks of 255, 255 and 90 rows.
            val chunkHeight = minOf(MAX_CHUNK_HEIGHT, height - y)
            
            // Extract chunk
            val chunkBitmap = Bitmap.createBitmap(bitmap, 0, y, width, chunkHeight)
            
            // Convert to 1-bit monochrome
            val bitmapData = bitmapTo1BitData(chunkBitmap)
            // The chunk is recycled as soon as its bits are packed, so only one chunk bitmap is
            // alive at a time.
            chunkBitmap.recycle()
            
            // GS v 0 header: mode 0 after 0x30, then bytes per row and rows, each as low byte then
            // high byte; 69 bytes by 255 rows gives 69, 0, 255, 0.
            outputStream.write(byteArrayOf(GS, 0x76, 0x30, 0, (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(), (chunkHeight and 0xFF).toByte(), (chunkHeight shr 8).toByte()))
            
            // Send bitmap data
            outputStream.write(bitmapData)
            
            // Flushing per block hands each block to the socket before the next chunk is prepared.
            outputStream.flush()
            y += chunkHeight
        }
    }
    
    /**
     * Convert bitmap to 1-bit monochrome data
     * Returns byte array where each bit represents one pixel (1 = black, 0 = white)
     * Bits are packed MSB-first within each byte
     */
    private fun bitmapTo1BitData(bitmap: Bitmap): ByteArray {
        // Packs each row from its own offset y × bytesPerRow, so padding bits at the end of one
        // row never spill into the next.
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        val bytesPerRow = (width + 7) / 8 // Round up to nearest byte
        val bitmapData = ByteArray(bytesPerRow * height)
        
        for (y in 0 until height) {
            var byteIndex = y * bytesPerRow
            var currentByte = 0
            // Bits fill from the most significant end: the leftmost pixel of each group of eight
            // is bit 7.
            var bitPosition = 7 // Start with MSB
            
            for (x in 0 until width) {
                val pixelIndex = y * width + x
                val color = pixels[pixelIndex]
                
                // Only the red channel is tested, which is enough because convertToGrayscale has
                // made red, green and blue equal; the input must come from there, otherwise a
                // colour image would be thresholded on red alone.
                val red = Color.red(color)
                
                // Threshold on red channel: < 128 = black (bit = 1), >= 128 = white (bit = 0)
                if (red < 128) {
                    // A set bit means a black dot; the array starts zeroed, so white pixels need
                    // no write at all.
                    currentByte = currentByte or (1 shl bitPosition)
                }
                
                bitPosition--
                if (bitPosition < 0) {
                    // Move to next byte
                    bitmapData[byteIndex++] = currentByte.toByte()
                    currentByte = 0
                    bitPosition = 7
                }
            }
            
            // Write remaining bits if width is not multiple of 8
            if (bitPosition < 7) {
                // Example: a 550-dot row fills 68 full bytes, then 6 pixels remain and bitPosition
                // ends at 1, so this stores the partial byte with its two low bits left 0 as
                // white; at 384 dots bitPosition is back at 7 and nothing more is written.
                bitmapData[byteIndex] = currentByte.toByte()
            }
        }
        
        return bitmapData
    }
    
    /**
     * Parses with the input pattern and reformats with the output pattern in the default locale;
     * any failure returns the input unchanged, so callers can print the result without checks.
     * Parsing ignores text after the matched pattern, so yyyy-MM-dd also accepts a value that
     * continues with a time.
     */
    private fun formatDate(dateString: String, inputFormat: String, outputFormat: String): String {
        return try {
            val inputSdf = SimpleDateFormat(inputFormat, Locale.getDefault())
            val outputSdf = SimpleDateFormat(outputFormat, Locale.getDefault())
            val date = inputSdf.parse(dateString)
            if (date != null) outputSdf.format(date) else dateString
        } catch (e: Exception) {
            dateString
        }
    }
    
    // Format order date: show time first, then date
    private fun formatOrderDateTime(dateString: String): String {
        // Expects yyyy-MM-dd HH:mm:ss and puts the time first as "HH:mm | dd-MM-yyyy", dropping
        // the seconds; a value without a time part fails to parse and comes back unchanged.
        return try {
            val inputSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = inputSdf.parse(dateString)
            if (date != null) {
                val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                val timeStr = timeFormat.format(date)
                val dateStr = dateFormat.format(date)
                "$timeStr | $dateStr"
            } else {
                dateString
            }
        } catch (e: Exception) {
            dateString
        }
    }
    
    /**
     * Greedy word wrap: words are added to the current line while its measured width stays within
     * maxWidth, otherwise the line is closed and the word starts the next. Words are split on
     * single spaces and rejoined with one space. Empty text yields an empty list, so callers draw
     * nothing for it.
     */
    private fun breakTextIntoLines(text: String, paint: Paint, maxWidth: Int): List<String> {
        val lines = mutableListOf<String>()
        val words = text.split(" ")
        var currentLine = StringBuilder()
        
        for (word in words) {
            // The candidate includes the joining space, so its measured width is exactly what
            // would be drawn.
            val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
            val width = paint.measureText(testLine)
            
            if (width <= maxWidth) {
                currentLine.append(if (currentLine.isEmpty()) word else " $word")
            } else {
                if (currentLine.isNotEmpty()) {
                    lines.add(currentLine.toString())
                    currentLine = StringBuilder()
                }
                // If a single word is too long, break it character by character
                if (paint.measureText(word) > maxWidth) {
                    // A word wider than the line is split by breakLongWord and every piece is
                    // added as a finished line, including the last; the next word then starts a
                    // fresh line rather than continuing after that last piece.
                    val wordLines = breakLongWord(word, paint, maxWidth)
                    lines.addAll(wordLines)
                } else {
                    currentLine.append(word)
                }
            }
        }
        
        // Flushes the final partial line.
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine.toString())
        }
        
        return lines
    }
    
    /**
     * Cuts the word into the longest prefixes that fit, shrinking each candidate one character at
     * a time from the full remaining length.
     */
    private fun breakLongWord(word: String, paint: Paint, maxWidth: Int): List<String> {
        val lines = mutableListOf<String>()
        var currentWord = word
        
        while (currentWord.isNotEmpty()) {
            var breakPoint = currentWord.length
            var testWord = currentWord.substring(0, breakPoint)
            
            while (paint.measureText(testWord) > maxWidth && breakPoint > 0) {
                breakPoint--
                testWord = currentWord.substring(0, breakPoint)
            }
            
            // When even one character is too wide, as with a zero or negative maxWidth from a
            // price wider than the receipt, the piece is forced to one character so the outer loop
            // still shortens the word and ends.
            if (breakPoint == 0) {
                breakPoint = 1
                testWord = currentWord.substring(0, 1)
            }
            
            lines.add(testWord)
            currentWord = currentWord.substring(breakPoint)
        }
        
        return lines
    }
    
    /**
     * Downloads and decodes an image over a blocking HttpURLConnection; it must run off the main
     * thread, as all its callers here do.
     */
    private fun loadImageFromUrl(imageUrl: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(imageUrl)
            connection = url.openConnection() as HttpURLConnection
            // Each timeout is 10 seconds, so an unreachable logo host can hold up the receipt for
            // several seconds before the logo is skipped, and printOrder repeats the download for
            // every copy.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.doInput = true
            connection.connect()
            val inputStream = connection.inputStream
            // decodeStream returns null for data it cannot decode; that null is passed back, and
            // the caller then skips the logo.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            connection.disconnect()
            bitmap
        } catch (e: Exception) {
            // Any exception, including a malformed URL or a timeout, disconnects if a connection
            // was opened and returns null.
            connection?.disconnect()
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Encodes the text as a QR code with ZXing at the requested square size, then copies the bit
     * matrix into an ARGB bitmap pixel by pixel, black for set modules and white elsewhere.
     */
    private fun generateQRCode(url: String, size: Int): Bitmap? {
        return try {
            if (url.isEmpty()) return null
            
            val writer = MultiFormatWriter()
            val hints = HashMap<EncodeHintType, Any>()
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            // A quiet zone of one module around the code.
            hints[EncodeHintType.MARGIN] = 1
            
            // ZXing scales the code up to at least the requested size, so callers get a bitmap of
            // 300 × 300 or larger.
            val bitMatrix: BitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size, hints)
            val width = bitMatrix.width
            val height = bitMatrix.height
            
            val qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // setPixel per pixel means 90,000 calls for a 300 × 300 code.
                    qrBitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            qrBitmap
        } catch (e: Exception) {
            e.printStackTrace()
            // Encoding errors, for instance text too long for a QR code, return null and the
            // document prints without the code.
            null
        }
    }
    
    /**
     * Prints one copy of the sales report using the same address, adapter, device and socket steps
     * as printOrder. Failures are printed to the stack trace and toasted, but not passed to
     * PrinterLogHelper.
     */
    fun printSalesReport(context: Context, reportData: JSONObject) {
        Thread {
            var socket: BluetoothSocket? = null
            try {
                val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                val printerAddress = prefs.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val bluetoothAdapter = getBluetoothAdapter(context)
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val device: BluetoothDevice = try {
                    bluetoothAdapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                socket = try {
                    device.createRfcommSocketToServiceRecord(SPP_UUID)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                try {
                    // As in printOrder, only a SecurityException from connect is handled in place;
                    // other connect failures reach the catch below.
                    socket.connect()
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val outputStream: OutputStream = socket.outputStream
                
                // Create bitmap from sales report data
                val bitmap = createSalesReportBitmap(context, reportData)
                
                // Convert bitmap to grayscale
                val grayscaleBitmap = convertToGrayscale(bitmap)
                
                // Send bitmap to printer
                sendBitmapToPrinter(outputStream, grayscaleBitmap)
                
                outputStream.write(byteArrayOf(ESC, 0x64, 4))
                outputStream.write(byteArrayOf(GS, 0x56, 1))
                
                outputStream.flush()
                // Here both bitmaps stay alive until after the socket is closed and the toast is
                // posted, whereas the other print methods recycle each one as soon as it has been
                // used.
                socket.close()
                
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "sales_report_printed", "Sales report printed successfully"), Toast.LENGTH_SHORT).show()
                }
                
                // Recycle bitmaps
                bitmap.recycle()
                grayscaleBitmap.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // This error toast uses the print_failed_colon label and the short duration.
                    Toast.makeText(context, LanguageHelper.getString(context, "print_failed_colon", "Print failed") + ": ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Also when connecting or printing failed, so the printer is free for the next print
                runCatching { socket?.close() }
            }
        }.start()
    }
    
    /**
     * Lays out the sales report as a date range and a title, then up to three sections—order
     * types, payment methods and a summary—each drawn only when its key exists. The height is not
     * derived from the content but fixed at room for about sixty rows, so reports with more rows
     * need a larger allowance here.
     */
    private fun createSalesReportBitmap(context: Context, reportData: JSONObject): Bitmap {
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        val printerWidth = getPrinterWidth(context)
        val lineHeight = getLineHeight(context)
        
        // Check if printer logo exists
        val printerLogoUrl = reportData.optString("printer_logo", "")
        val estimatedLogoHeight = if (printerLogoUrl.isNotEmpty()) {
            200 + 10 // Logo + some spacing
        } else {
            0
        }
        
        // Calculate estimated height
        var estimatedHeight = estimatedLogoHeight + headerTextSize.toInt() * 3 + (lineHeight + 1) * 60 + 150
        
        // With header 36 and line height 49 the estimate is 0 + 108 + 50 × 60 + 150 = 3258 pixels
        // before trimming.
        val bitmap = Bitmap.createBitmap(printerWidth, estimatedHeight.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        
        val headerPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = headerTextSize
            typeface = getTypeface(context, true) // Bold for header
            isAntiAlias = true
        }
        
        val textPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context) // Use saved bold setting
            isAntiAlias = true
        }
        
        val linePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        
        var y = 0f
        
        // Draw printer logo if exists
        if (printerLogoUrl.isNotEmpty()) {
            try {
                val logoBitmap = loadImageFromUrl(printerLogoUrl)
                if (logoBitmap != null) {
                    // Scale logo to fit printer width while maintaining aspect ratio
                    val logoHeight = (logoBitmap.height * (printerWidth.toFloat() / logoBitmap.width)).toInt()
                    val scaledLogo = Bitmap.createScaledBitmap(logoBitmap, printerWidth, logoHeight, true)
                    
                    // Draw logo at top center
                    canvas.drawBitmap(scaledLogo, 0f, y, null)
                    y += logoHeight + 10
                    
                    // Recycle bitmap if it's a scaled version
                    if (scaledLogo != logoBitmap) {
                        scaledLogo.recycle()
                    }
                    logoBitmap.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Date range
        val startDate = reportData.optString("start_date", "")
        val endDate = reportData.optString("end_date", "")
        // A missing date formats to empty text, so a report without either date prints " - ".
        val dateRange = formatDate(startDate, "yyyy-MM-dd", "dd-MM-yyyy") + " - " +
                       formatDate(endDate, "yyyy-MM-dd", "dd-MM-yyyy")
        
        val dateRangePaint = Paint().apply {
            color = Color.BLACK
            // The date range is bold and one point smaller than body text.
            this.textSize = textSize - 1
            typeface = getTypeface(context, true)
            isAntiAlias = true
        }
        y += dateRangePaint.textSize + 1
        val dateRangeX = (printerWidth - dateRangePaint.measureText(dateRange)) / 2
        canvas.drawText(dateRange, dateRangeX, y, dateRangePaint)
        y += (lineHeight - textSize + 1)
        // The title baseline sits a full header size below the step after the range line.
        y += headerTextSize
        
        // Title (center aligned)
        val title = LanguageHelper.getString(context, "sales_report_heading", "Sales Report").uppercase()
        val titleX = (printerWidth - headerPaint.measureText(title)) / 2
        canvas.drawText(title, titleX, y, headerPaint)
        y += headerTextSize + 1
        
        // Separator
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        y += 2
        
        // Delivery Types
        if (reportData.has("delivery_type")) {
            val deliveryType = reportData.getJSONObject("delivery_type")
            // Rows in this report step textSize + 1 before the baseline, so each row advances
            // lineHeight + 2 in total, 51 pixels at the default.
            y += textSize + 1
            val orderTypeLabel = LanguageHelper.getString(context, "order_type_full", LanguageHelper.getString(context, "order_type", "Order Type"))
            val orderTypeText = orderTypeLabel.uppercase()
            val orderTypeX = (printerWidth - textPaint.measureText(orderTypeText)) / 2
            canvas.drawText(orderTypeText, orderTypeX, y, textPaint)
            y += (lineHeight - textSize + 1)
            
            // Delivery and pickup rows print only when their count is above zero; each shows label
            // and count on the left and the formatted amount right-aligned.
            if (deliveryType.has("delivery")) {
                val delivery = deliveryType.getJSONObject("delivery")
                val count = delivery.optInt("count", 0)
                val amount = delivery.optString("amount", "0.00")
                val amountText = CurrencyHelper.formatCurrency(context, amount)
                if (count > 0) {
                    y += textSize + 1
                    val deliveryLabel = LanguageHelper.getString(context, "delivery", "DELIVERY")
                    canvas.drawText("$deliveryLabel $count", 0f, y, textPaint)
                    val amountWidth = textPaint.measureText(amountText)
                    canvas.drawText(amountText, printerWidth - amountWidth, y, textPaint)
                    y += (lineHeight - textSize + 1)
                }
            }
            
            if (deliveryType.has("pickup")) {
                val pickup = deliveryType.getJSONObject("pickup")
                val count = pickup.optInt("count", 0)
                val amount = pickup.optString("amount", "0.00")
                val amountText = CurrencyHelper.formatCurrency(context, amount)
                if (count > 0) {
                    y += textSize + 1
                    val pickupLabel = LanguageHelper.getString(context, "pickup", "PICKUP")
                    canvas.drawText("$pickupLabel $count", 0f, y, textPaint)
                    val amountWidth = textPaint.measureText(amountText)
                    canvas.drawText(amountText, printerWidth - amountWidth, y, textPaint)
                    y += (lineHeight - textSize + 1)
                }
            }
            
            // The section ends with 10 pixels of space, a separator and 3 pixels below it; the
            // payment and summary sections end the same way.
            y += 10
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
            y += 3
        }
        
        // Payment Methods
        if (reportData.has("payment_methods")) {
            val paymentMethods = reportData.getJSONObject("payment_methods")
            y += textSize + 1
            val paymentModeLabel = LanguageHelper.getString(context, "payment_mode", "Payment mode")
            val paymentModeText = paymentModeLabel.uppercase()
            val paymentModeX = (printerWidth - textPaint.measureText(paymentModeText)) / 2
            canvas.drawText(paymentModeText, paymentModeX, y, textPaint)
            y += (lineHeight - textSize + 1)
            
            // Every payment method key becomes a row, in the order keys() yields them. Known codes
            // use labels; other keys print with their first letter title-cased, so bank_transfer
            // shows as Bank_transfer.
            val keys = paymentMethods.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // getJSONObject throws when a value is not an object, which aborts the whole print
                // through the catch in printSalesReport.
                val payment = paymentMethods.getJSONObject(key)
                val count = payment.optInt("count", 0)
                val amount = payment.optString("amount", "0.00")
                val amountText = CurrencyHelper.formatCurrency(context, amount)
                if (count > 0) {
                    y += textSize + 1
                    val labelText = when (key.uppercase()) {
                        "PAYPAL" -> LanguageHelper.getString(context, "payment_paypal", "PayPal")
                        "STRIPE" -> LanguageHelper.getString(context, "payment_stripe", "Online Payment")
                        "COD" -> LanguageHelper.getString(context, "payment_cod", "Cash")
                        "ECCARD" -> LanguageHelper.getString(context, "payment_eccard", "EC-Card")
                        else -> key.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                    }
                    canvas.drawText("$labelText $count", 0f, y, textPaint)
                    val amountWidth = textPaint.measureText(amountText)
                    canvas.drawText(amountText, printerWidth - amountWidth, y, textPaint)
                    y += (lineHeight - textSize + 1)
                }
            }
            
            y += 10
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
            y += 3
        }
        
        // Summary
        if (reportData.has("summary")) {
            val summary = reportData.getJSONObject("summary")
            y += textSize + 1
            val summaryLabel = LanguageHelper.getString(context, "summary", "Summary")
            val summaryText = summaryLabel.uppercase()
            val summaryX = (printerWidth - textPaint.measureText(summaryText)) / 2
            canvas.drawText(summaryText, summaryX, y, textPaint)
            y += (lineHeight - textSize + 1)
            
            val totalOrdersStr = summary.optString("total_orders", "0")
            // total_orders is read as text and parsed through Double, so 12, 12.0 and 12.7 all
            // show 12; non-numeric text becomes 0 and hides the row.
            val totalOrders = totalOrdersStr.toDoubleOrNull()?.toInt() ?: 0
            val totalAmount = summary.optString("total_amount", "0.00")
            val totalAmountText = CurrencyHelper.formatCurrency(context, totalAmount)
            if (totalOrders != 0) {
                y += textSize + 1
                val totalOrderLabel = LanguageHelper.getString(context, "total_order", "total order")
                val totalOrdersText = "$totalOrders"
                canvas.drawText(totalOrderLabel, 0f, y, textPaint)
                val ordersWidth = textPaint.measureText(totalOrdersText)
                canvas.drawText(totalOrdersText, printerWidth - ordersWidth, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
            if (totalAmount.toDoubleOrNull() != 0.0) {
                y += textSize + 1
                val totalAmountLabel = LanguageHelper.getString(context, "total_amount", "Total Amount")
                val totalAmountWidth = textPaint.measureText(totalAmountText)
                canvas.drawText(totalAmountLabel, 0f, y, textPaint)
                canvas.drawText(totalAmountText, printerWidth - totalAmountWidth, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
            
            // Cancelled Orders
            if (reportData.has("cancelled_orders")) {
                val cancelledOrders = reportData.getJSONObject("cancelled_orders")
                // Cancelled orders are read from the report root rather than from summary, yet
                // they are only drawn when a summary exists, because this block is nested inside
                // it.
                val cancelledCount = cancelledOrders.optInt("count", 0)
                val cancelledAmount = cancelledOrders.optString("amount", "0.00")
                val cancelledAmountText = CurrencyHelper.formatCurrency(context, cancelledAmount)
                if (cancelledCount > 0) {
                    y += textSize + 1
                    val cancelLabel = LanguageHelper.getString(context, "cancel_order", "Cancel order")
                    canvas.drawText("$cancelLabel $cancelledCount", 0f, y, textPaint)
                    val cancelledWidth = textPaint.measureText(cancelledAmountText)
                    canvas.drawText(cancelledAmountText, printerWidth - cancelledWidth, y, textPaint)
                    y += (lineHeight - textSize + 1)
                }
            }
            
            // Tax 7%
            val totalTax7 = summary.optString("total_tax_7", "0")
            // The test uses total_tax_7 with default 0 and the amount is read again with default
            // 0.00; a missing key hides the row either way.
            if (totalTax7.toDoubleOrNull() != 0.0) {
                y += textSize + 1
                val taxLabel7 = LanguageHelper.getString(context, "vat_7", "Vat 7%")
                val taxAmountText7 = CurrencyHelper.formatCurrency(context, summary.optString("total_tax_7", "0.00"))
                canvas.drawText(taxLabel7, 0f, y, textPaint)
                val taxAmountWidth7 = textPaint.measureText(taxAmountText7)
                canvas.drawText(taxAmountText7, printerWidth - taxAmountWidth7, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
            
            // Tax 19%
            val totalTax19 = summary.optString("total_tax_19", "0")
            if (totalTax19.toDoubleOrNull() != 0.0) {
                y += textSize + 1
                val taxLabel19 = LanguageHelper.getString(context, "vat_19", "Vat 19%")
                val taxAmountText19 = CurrencyHelper.formatCurrency(context, summary.optString("total_tax_19", "0.00"))
                canvas.drawText(taxLabel19, 0f, y, textPaint)
                val taxAmountWidth19 = textPaint.measureText(taxAmountText19)
                canvas.drawText(taxAmountText19, printerWidth - taxAmountWidth19, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
            
            // Total Delivery Charges
            val totalDeliveryCharges = summary.optString("total_delivery_charges", "0")
            if (totalDeliveryCharges.toDoubleOrNull() != 0.0) {
                y += textSize + 1
                val deliveryChargeLabel = LanguageHelper.getString(context, "delivery_charge", "Delivery Charge")
                val deliveryChargeAmountText = CurrencyHelper.formatCurrency(context, summary.optString("total_delivery_charges", "0.00"))
                canvas.drawText(deliveryChargeLabel, 0f, y, textPaint)
                val deliveryChargeAmountWidth = textPaint.measureText(deliveryChargeAmountText)
                canvas.drawText(deliveryChargeAmountText, printerWidth - deliveryChargeAmountWidth, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
            
            // Total Discount
            val totalDiscount = summary.optString("total_discount", "0")
            if (totalDiscount.toDoubleOrNull() != 0.0) {
                y += textSize + 1
                val discountLabel = LanguageHelper.getString(context, "total_discount", "Total Discount")
                val discountAmountText = CurrencyHelper.formatCurrency(context, summary.optString("total_discount", "0.00"))
                canvas.drawText(discountLabel, 0f, y, textPaint)
                val discountAmountWidth = textPaint.measureText(discountAmountText)
                canvas.drawText(discountAmountText, printerWidth - discountAmountWidth, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
            
            // Total Extra Cost
            val totalExtraCost = summary.optString("total_extra_cost", "0")
            if (totalExtraCost.toDoubleOrNull() != 0.0) {
                y += textSize + 1
                val extraCostLabel = LanguageHelper.getString(context, "extra_cost", "Extra Cost")
                val extraCostAmountText = CurrencyHelper.formatCurrency(context, summary.optString("total_extra_cost", "0.00"))
                canvas.drawText(extraCostLabel, 0f, y, textPaint)
                val extraCostAmountWidth = textPaint.measureText(extraCostAmountText)
                canvas.drawText(extraCostAmountText, printerWidth - extraCostAmountWidth, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
            
            // Grand Total
            y += 10
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
            y += 3
            val grandTotal = summary.optString("grand_total", "0.00")
            // The grand total uses its own bold paint two points above body text.
            if (grandTotal.toDoubleOrNull() != 0.0) {
                y += textSize + 1
                val grandTotalPaint = Paint().apply {
                    color = Color.BLACK
                    this.textSize = textSize + 2
                    typeface = getTypeface(context, true) // Bold
                    isAntiAlias = true
                }
                val grandTotalLabel = LanguageHelper.getString(context, "grand_total", "Grand Total")
                val grandTotalText = CurrencyHelper.formatCurrency(context, grandTotal)
                val labelWidth = grandTotalPaint.measureText(grandTotalLabel)
                val valueWidth = grandTotalPaint.measureText(grandTotalText)
                val spaceNeeded = labelWidth + valueWidth + 20
                
                // When label, value and a 20-pixel gap exceed the width, the value moves to the
                // next line, right-aligned; otherwise both share one baseline. Example: at 384
                // wide, a 250-pixel label and a 150-pixel value need 420 and split.
                if (spaceNeeded > printerWidth) {
                    canvas.drawText(grandTotalLabel, 0f, y, grandTotalPaint)
                    y += (lineHeight - textSize + 1)
                    canvas.drawText(grandTotalText, printerWidth - valueWidth, y, grandTotalPaint)
                } else {
                    canvas.drawText(grandTotalLabel, 0f, y, grandTotalPaint)
                    canvas.drawText(grandTotalText, printerWidth - valueWidth, y, grandTotalPaint)
                }
                y += (lineHeight - textSize + 1)
            }
            
            y += 10
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
            y += 2
        }
        
        // Keeps 150 pixels below the last content and trims the rest of the fixed estimate.
        val actualHeight = (y + 150).toInt()
        val finalBitmap = if (actualHeight < bitmap.height) {
            val trimmed = Bitmap.createBitmap(bitmap, 0, 0, printerWidth, actualHeight)
            if (trimmed != bitmap) {
                bitmap.recycle()
            }
            trimmed
        } else {
            bitmap
        }
        
        return finalBitmap
    }
    
    /**
     * Prints one booking slip: orderData supplies the logo, booking id and send date, while
     * bookingData supplies guest details, date and time, comment and status. The error log's
     * booking_id is read from bookingData's orderid key.
     */
    fun printTableBooking(context: Context, orderData: JSONObject, bookingData: JSONObject) {
        Thread {
            var socket: BluetoothSocket? = null
            try {
                val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                val printerAddress = prefs.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val bluetoothAdapter = getBluetoothAdapter(context)
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val device: BluetoothDevice = try {
                    bluetoothAdapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                socket = try {
                    device.createRfcommSocketToServiceRecord(SPP_UUID)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                try {
                    socket.connect()
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val outputStream: OutputStream = socket.outputStream
                
                // Create bitmap from table booking data
                val bitmap = createTableBookingBitmap(context, orderData, bookingData)
                
                // Convert bitmap to grayscale
                val grayscaleBitmap = convertToGrayscale(bitmap)
                
                // Recycle original bitmap
                bitmap.recycle()
                
                // Send bitmap to printer
                sendBitmapToPrinter(outputStream, grayscaleBitmap)
                
                // Recycle grayscale bitmap
                grayscaleBitmap.recycle()
                
                outputStream.write(byteArrayOf(ESC, 0x64, 4))
                outputStream.write(byteArrayOf(GS, 0x56, 1))
                
                outputStream.flush()
                
                // Small delay before closing
                TimeUnit.MILLISECONDS.sleep(500)
                
                // The 500 ms pause above runs before the socket is closed, after the feed and cut
                // commands have been flushed.
                socket.close()
                
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "table_booking_printed", "Table booking printed successfully"), Toast.LENGTH_SHORT).show()
                }
                
            } catch (e: Exception) {
                e.printStackTrace()
                PrinterLogHelper.logError(context, "PrinterHelper", "printTableBooking", e, null, mapOf(
                    "booking_id" to bookingData.optString("orderid", "")
                ))
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, "Print error: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Also when connecting or printing failed, so the printer is free for the next print
                runCatching { socket?.close() }
            }
        }.start()
    }
    
    /**
     * Draws a centred booking slip. The estimate allows thirty rows of lineHeight + 4 plus 200
     * pixels, and the final height is y plus 150 pixels of padding.
     */
    private fun createTableBookingBitmap(context: Context, orderData: JSONObject, bookingData: JSONObject): Bitmap {
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        val printerWidth = getPrinterWidth(context)
        val lineHeight = getLineHeight(context)
        
        // Check if printer logo exists
        val printerLogoUrl = orderData.optString("printer_logo", "")
        val estimatedLogoHeight = if (printerLogoUrl.isNotEmpty()) {
            200f + 10f // Logo + some spacing
        } else {
            0f
        }
        
        // Calculate estimated height based on content
        var estimatedHeight = estimatedLogoHeight
        estimatedHeight += headerTextSize.toInt() * 2 // Header + title
        // At a line height of 49 this adds 53 × 30 = 1590 pixels; with two header lines at 36 and
        // the 200 extra, a slip without a logo starts at 1862.
        estimatedHeight += (lineHeight + 1 + 3) * 30 // Approximate space for booking details
        estimatedHeight += 200 // Extra space
        
        val bitmap = Bitmap.createBitmap(printerWidth, estimatedHeight.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        
        // Paint for headers (bold, centered)
        val headerPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = headerTextSize
            typeface = getTypeface(context, true) // Bold
            isAntiAlias = true
        }
        
        // Paint for content
        val textPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context)
            isAntiAlias = true
        }
        
        val linePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        
        var y = 0f
        
        // Draw printer logo if exists
        if (printerLogoUrl.isNotEmpty()) {
            try {
                val logoBitmap = loadImageFromUrl(printerLogoUrl)
                if (logoBitmap != null) {
                    // Scale logo to fit printer width while maintaining aspect ratio
                    val logoHeight = (logoBitmap.height * (printerWidth.toFloat() / logoBitmap.width)).toInt()
                    val scaledLogo = Bitmap.createScaledBitmap(logoBitmap, printerWidth, logoHeight, true)
                    
                    // Draw logo at top center
                    canvas.drawBitmap(scaledLogo, 0f, y, null)
                    y += logoHeight + 10
                    
                    // Recycle bitmap if it's a scaled version
                    if (scaledLogo != logoBitmap) {
                        scaledLogo.recycle()
                    }
                    logoBitmap.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Title: "TABLE BOOKING" (center aligned, bold, large)
        y += headerTextSize + 1
        val title = LanguageHelper.getString(context, "table_booking_heading", "Table booking").uppercase()
        val titleX = (printerWidth - headerPaint.measureText(title)) / 2
        canvas.drawText(title, titleX, y, headerPaint)
        y += headerTextSize + 1
        
        // Separator
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        y += 3
        
        // Booking ID (center aligned)
        val bookingId = orderData.optString("orderid", "")
        if (bookingId.isNotEmpty()) {
            // Several single rows on this slip add 3 or 4 pixels beyond textSize before their
            // baseline, whereas wrapped lines add only textSize.
            y += textSize + 1 + 3 // textSize + lineSpace + spacer
            val bookingIdLabel = LanguageHelper.getString(context, "booking_id", "Booking ID")
            val bookingIdText = "$bookingIdLabel: $bookingId"
            val bookingIdX = (printerWidth - textPaint.measureText(bookingIdText)) / 2
            canvas.drawText(bookingIdText, bookingIdX, y, textPaint)
            y += (lineHeight - textSize + 1)
        }
        
        // Separator
        y += 5
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        y += 3
        
        // Guest Information (center aligned)
        val guestName = bookingData.optString("guest_book_name", "")
        // The guest name wraps and centres like the customer lines on the order receipt; email and
        // phone follow, each skipped when empty.
        if (guestName.isNotEmpty()) {
            val nameLines = breakTextIntoLines(guestName, textPaint, printerWidth)
            for (line in nameLines) {
                y += textSize
                val nameX = (printerWidth - textPaint.measureText(line)) / 2
                canvas.drawText(line, nameX, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
        }
        
        val email = bookingData.optString("guest_email_id", "")
        if (email.isNotEmpty()) {
            y += textSize + 3
            // Paint(textPaint) copies the typeface, colour and antialiasing, so only the size
            // changes: 5 points smaller, 27 at medium.
            val emailPaint = Paint(textPaint).apply {
                this.textSize = textSize - 5
            }
            val emailLines = breakTextIntoLines(email, emailPaint, printerWidth)
            for (line in emailLines) {
                y += emailPaint.textSize
                val x = (printerWidth - emailPaint.measureText(line)) / 2
                canvas.drawText(line, x, y, emailPaint)
                // The step after each email line still subtracts the body textSize, so each email
                // line advances lineHeight + 1 − 5 in total, 45 pixels at the defaults.
                y += lineHeight - textSize + 1
            }
        }
        
        val phone = bookingData.optString("guest_contact_no", "")
        if (phone.isNotEmpty()) {
            y += textSize + 1 + 3
            // The phone number is centred but not wrapped.
            val phoneX = (printerWidth - textPaint.measureText(phone)) / 2
            canvas.drawText(phone, phoneX, y, textPaint)
            y += (lineHeight - textSize + 1)
        }
        
        // Separator
        y += 5
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        // Beyond the 3 pixels under the separator this adds textSize + 4 of space before the date
        // block.
        y += 3 + (textSize + 1 + 3)
        
        // Booking Date and Time (center aligned)
        val bookingDate = bookingData.optString("guest_booking_date", "")
        var bookingTime = bookingData.optString("guest_booking_time", "")
        if (bookingDate.isNotEmpty() || bookingTime.isNotEmpty()) {
            y += textSize + 3
            val dateTimeLabel = LanguageHelper.getString(context, "booking_date_and_time", "Booking Date and Time")
            val labelX = (printerWidth - textPaint.measureText(dateTimeLabel)) / 2
            canvas.drawText(dateTimeLabel, labelX, y, textPaint)
            y += (lineHeight - textSize + 1)
            
            var dateTimeText = ""
            if (bookingDate.isNotEmpty()) {
                dateTimeText = formatDate(bookingDate, "yyyy-MM-dd", "dd-MM-yyyy")
            }
            if (bookingTime.isNotEmpty()) {
                // Keeps the first five characters, so a time stored as HH:mm:ss prints as HH:mm;
                // shorter strings print as stored.
                val timeFormatted = if (bookingTime.length >= 5) bookingTime.substring(0, 5) else bookingTime
                // Date and time are joined by " | "; when only one of them exists it prints alone.
                dateTimeText += if (dateTimeText.isNotEmpty()) " | $timeFormatted" else timeFormatted
            }
            if (dateTimeText.isNotEmpty()) {
                y += textSize
                val dateTimeX = (printerWidth - textPaint.measureText(dateTimeText)) / 2
                canvas.drawText(dateTimeText, dateTimeX, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
        }
        
        // Guest Count (if available)
        val guestCount = bookingData.optInt("guest_count", 0)
        if (guestCount > 0) {
            y += textSize + 3
            val guestsLabel = LanguageHelper.getString(context, "guests", "Guests")
            val guestsText = "$guestsLabel: $guestCount"
            val guestsX = (printerWidth - textPaint.measureText(guestsText)) / 2
            canvas.drawText(guestsText, guestsX, y, textPaint)
            y += (lineHeight - textSize + 1)
        }
        
        // Separator
        y += 5
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        y += 3
        
        // Comment (if exists)
        val comment = bookingData.optString("comment", "")
        if (comment.isNotEmpty()) {
            y += textSize + 1 + 3
            // The label is a fixed English string, not looked up through LanguageHelper; the
            // comment text below is wrapped and centred under it.
            val commentLabel = "Comment:"
            val commentLabelX = (printerWidth - textPaint.measureText(commentLabel)) / 2
            canvas.drawText(commentLabel, commentLabelX, y, textPaint)
            y += (lineHeight - textSize + 1)
            
            val commentLines = breakTextIntoLines(comment, textPaint, printerWidth)
            for (line in commentLines) {
                y += textSize
                val commentX = (printerWidth - textPaint.measureText(line)) / 2
                canvas.drawText(line, commentX, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
        }
        
        // Confirmation Status
        val isConfirmed = bookingData.optInt("isconfirmed", -1)
        // -1 is the default for a missing or non-numeric isconfirmed and hides the row; 1 prints
        // the confirmed label, and any other number, including 0, the not-confirmed label.
        if (isConfirmed != -1) {
            y += textSize + 1 + 3
            val statusLabel = LanguageHelper.getString(context, "status", "Status")
            val statusValue = if (isConfirmed == 1) {
                LanguageHelper.getString(context, "confirmed", "Confirmed")
            } else {
                LanguageHelper.getString(context, "not_confirmed", "Not Confirmed")
            }
            val statusText = "$statusLabel: $statusValue"
            val statusX = (printerWidth - textPaint.measureText(statusText)) / 2
            canvas.drawText(statusText, statusX, y, textPaint)
            y += (lineHeight - textSize + 1)
        }
        
        // Separator
        y += 10
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        y += 3 + (textSize + 3)
        
        // Booking Send Date (center aligned, from order data)
        val sendBookingDateLabel = LanguageHelper.getString(context, "booking_send_date", "Booking Send Date")
        val sendBookingDateX = (printerWidth - textPaint.measureText(sendBookingDateLabel)) / 2
        canvas.drawText(sendBookingDateLabel, sendBookingDateX, y, textPaint)
        // The step after this label is lineHeight + 3, and the date below adds textSize on top, so
        // this gap is larger than between the other rows.
        y += (lineHeight + 3)
        
        val orderDate = orderData.optString("orderdate", "")
        // Tries orderdate first and order_date second; when neither exists only the label is
        // printed.
        if (orderDate.isNotEmpty()) {
            y += textSize
            // Try to parse and format the date
            val formattedDate = try {
                // formatDate gives the text back unchanged when it does not parse, so a date without a time tries the short format
                formatDate(orderDate, "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy").takeIf { it != orderDate } ?: formatDate(orderDate, "yyyy-MM-dd", "dd-MM-yyyy")
            } catch (e: Exception) {
                // Try short date format
                try {
                    formatDate(orderDate, "yyyy-MM-dd", "dd-MM-yyyy")
                } catch (e2: Exception) {
                    orderDate
                }
            }
            
            val dateX = (printerWidth - textPaint.measureText(formattedDate)) / 2
            canvas.drawText(formattedDate, dateX, y, textPaint)
            y += (lineHeight - textSize + 1)
        } else {
            // Fallback to order_date field
            val orderDateFallback = orderData.optString("order_date", "")
            if (orderDateFallback.isNotEmpty()) {
                y += textSize
                // The fallback field is parsed with the date-only pattern; since parsing ignores
                // trailing text, a value that also carries a time still yields its date.
                val formattedDate = formatDate(orderDateFallback, "yyyy-MM-dd", "dd-MM-yyyy")
                val dateX = (printerWidth - textPaint.measureText(formattedDate)) / 2
                canvas.drawText(formattedDate, dateX, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
        }
        
        // Trim bitmap to actual size
        y += 150 // Extra padding at bottom
        // The 150 pixels of bottom padding were already added to y, so the trim uses y directly.
        val actualHeight = y.toInt()
        val finalBitmap = if (actualHeight < bitmap.height) {
            val trimmed = Bitmap.createBitmap(bitmap, 0, 0, printerWidth, actualHeight)
            if (trimmed != bitmap) {
                bitmap.recycle()
            }
            trimmed
        } else {
            bitmap
        }
        
        return finalBitmap
    }
    
    /**
     * Prints a fixed test page with the saved width, text sizes, bold setting and line height,
     * using the same connection steps as the other print methods; failures are logged without
     * extra fields.
     */
    fun printTestMessage(context: Context) {
        Thread {
            var socket: BluetoothSocket? = null
            try {
                val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                val printerAddress = prefs.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val bluetoothAdapter = getBluetoothAdapter(context)
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val device: BluetoothDevice = try {
                    bluetoothAdapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                socket = try {
                    device.createRfcommSocketToServiceRecord(SPP_UUID)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                try {
                    socket.connect()
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val outputStream: OutputStream = socket.outputStream
                
                // Create bitmap from test message data
                val bitmap = createTestMessageBitmap(context)
                
                // Convert bitmap to grayscale
                val grayscaleBitmap = convertToGrayscale(bitmap)
                
                // Recycle original bitmap
                bitmap.recycle()
                
                // Send bitmap to printer
                sendBitmapToPrinter(outputStream, grayscaleBitmap)
                
                // Recycle grayscale bitmap
                grayscaleBitmap.recycle()
                
                outputStream.write(byteArrayOf(ESC, 0x64, 4))
                outputStream.write(byteArrayOf(GS, 0x56, 1))
                
                outputStream.flush()
                
                // Small delay before closing
                TimeUnit.MILLISECONDS.sleep(500)
                
                socket.close()
                
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "test_message_printed", "Test message printed successfully"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Log error
                PrinterLogHelper.logError(context, "PrinterHelper", "printTestMessage", e)
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, "Print error: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Also when connecting or printing failed, so the printer is free for the next print
                runCatching { socket?.close() }
            }
        }.start()
    }
    
    /**
     * The title is 10 points above the header size and the content 5 above body text, so at medium
     * they are 46 and 37.
     */
    private fun createTestMessageBitmap(context: Context): Bitmap {
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        val printerWidth = getPrinterWidth(context)
        // Title and content text sizes
        val titleTextSize = headerTextSize + 10f
        val contentTextSize = textSize + 5f
        val lineHeight = getLineHeight(context)
        
        // Calculate estimated height
        var estimatedHeight = (titleTextSize.toInt() * 2) + ((contentTextSize.toInt() + 1) * 12) + 20 + 50
        
        // The estimate is an Int: at medium, 92 + 38 × 12 + 70 = 618 pixels.
        val bitmap = Bitmap.createBitmap(printerWidth, estimatedHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        
        // Paint for title (bold, centered, larger)
        val titlePaint = Paint().apply {
            color = Color.BLACK
            this.textSize = titleTextSize
            typeface = getTypeface(context, true) // Bold
            isAntiAlias = true
        }
        
        // Paint for content (normal, centered)
        val contentPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = contentTextSize
            typeface = getTypeface(context)
            isAntiAlias = true
        }
        
        val linePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        
        var y = 0f
        
        // Title (center aligned, bold, large)
        y += titleTextSize
        val title = "welcome to Acme Crew"
        val titleX = (printerWidth - titlePaint.measureText(title)) / 2
        canvas.drawText(title, titleX, y, titlePaint)
        // The title advances by its own size plus 2 before the content lines.
        y += titleTextSize + 2
        
        // Content lines (center aligned, normal weight)
        val lines = listOf("", "", "", "", "", "", "", "")
        
        for (line in lines) {
            // Each content line advances lineHeight + 1 in total, since contentTextSize is added
            // before drawing and subtracted after.
            y += contentTextSize
            val x = (printerWidth - contentPaint.measureText(line)) / 2
            canvas.drawText(line, x, y, contentPaint)
            y += (lineHeight - contentTextSize + 1)
        }
        
        // Bottom separator line
        y += 10
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        y += 2
        
        // Trim bitmap to actual size
        val actualHeight = (y + 105).toInt()
        val finalBitmap = if (actualHeight < bitmap.height) {
            val trimmed = Bitmap.createBitmap(bitmap, 0, 0, printerWidth, actualHeight)
            if (trimmed != bitmap) {
                bitmap.recycle()
            }
            trimmed
        } else {
            bitmap
        }
        
        return finalBitmap
    }
    
    /**
     * Prints one invoice using the same connection, send, feed and cut steps as the booking slip;
     * errors are logged with invoice_id read from the orderid key.
     */
    fun printInvoice(context: Context, invoiceData: JSONObject) {
        Thread {
            var socket: BluetoothSocket? = null
            try {
                val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                val printerAddress = prefs.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val bluetoothAdapter = getBluetoothAdapter(context)
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val device: BluetoothDevice = try {
                    bluetoothAdapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                socket = try {
                    device.createRfcommSocketToServiceRecord(SPP_UUID)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                try {
                    socket.connect()
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val outputStream: OutputStream = socket.outputStream
                
                // Create bitmap from invoice data
                val bitmap = createInvoiceBitmap(context, invoiceData)
                
                // Convert bitmap to grayscale
                val grayscaleBitmap = convertToGrayscale(bitmap)
                
                // Recycle original bitmap
                bitmap.recycle()
                
                // Send bitmap to printer
                sendBitmapToPrinter(outputStream, grayscaleBitmap)
                
                // Recycle grayscale bitmap
                grayscaleBitmap.recycle()
                
                outputStream.write(byteArrayOf(ESC, 0x64, 4))
                outputStream.write(byteArrayOf(GS, 0x56, 1))
                
                outputStream.flush()
                
                // Small delay before closing
                TimeUnit.MILLISECONDS.sleep(500)
                
                socket.close()
                
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "invoice_printed_successfully", "Invoice printed successfully"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Log error
                PrinterLogHelper.logError(context, "PrinterHelper", "printInvoice", e, null, mapOf(
                    "invoice_id" to invoiceData.optString("orderid", "")
                ))
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, "Print error: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Also when connecting or printing failed, so the printer is free for the next print
                runCatching { socket?.close() }
            }
        }.start()
    }
    
    /**
     * Lays out an invoice: an optional logo, the invoice number, the amount in a large title font,
     * then optional comma-separated text, bank details, two payment link sections with optional QR
     * codes, and contact lines. The estimate grows only for sections that exist, using the same
     * conditions as the drawing.
     */
    private fun createInvoiceBitmap(context: Context, invoiceData: JSONObject): Bitmap {
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        val showQRCode = isQRCodeEnabled(context)
        val printerWidth = getPrinterWidth(context)
        val lineHeight = getLineHeight(context)
        // The title size is 1.5 times the header size: 54 at medium, 61.5 at large.
        val titleTextSize = headerTextSize * 1.5f // Much bigger for title
        
        // Check if printer logo exists
        val printerLogoUrl = invoiceData.optString("printer_logo", invoiceData.optString("company_logo", ""))
        val estimatedLogoHeight = if (printerLogoUrl.isNotEmpty()) {
            200f + 10f // Logo + some spacing
        } else {
            0f
        }
        
        // Calculate estimated height based on content
        var estimatedHeight = estimatedLogoHeight
        estimatedHeight += 40 // Spacing after logo
        estimatedHeight += headerTextSize.toInt() // Header line
        estimatedHeight += titleTextSize.toInt() + 2 // Title line
        estimatedHeight += (lineHeight + 1) // Separator
        
        // Text section (if exists)
        val text = invoiceData.optString("text", "")
        if (text.isNotEmpty()) {
            // Sections are budgeted at fixed line counts—ten for the text, five for bank details,
            // twenty for contact—however many comma-separated entries they really hold.
            estimatedHeight += (10 * lineHeight + 10) + (lineHeight + 1) // Text lines + separator
        }
        
        // Bank account section (if exists)
        val bankAccount = invoiceData.optString("bank_account", "")
        if (bankAccount.isNotEmpty()) {
            estimatedHeight += (5 * lineHeight + 5) // Bank details
        }
        
        // Payment URL 1 section (if exists)
        val paymentUrl1 = invoiceData.optString("payment_url_1", "")
        if (paymentUrl1.isNotEmpty()) {
            estimatedHeight += (lineHeight + 1) + (2 * lineHeight + 2) // Separator + title + value
            if (showQRCode) {
                // Each payment link with QR enabled reserves 330 pixels, matching the 20 + 300 +
                // 10 the drawing advances for it.
                estimatedHeight += 20 + 300 + 10 // QR code space
            }
        }
        
        // Payment URL 2 section (if exists)
        val paymentUrl2 = invoiceData.optString("payment_url_2", "")
        if (paymentUrl2.isNotEmpty()) {
            estimatedHeight += (lineHeight + 1) + (2 * lineHeight + 2) // Separator + title + value
            if (showQRCode) {
                estimatedHeight += 20 + 300 + 10 // QR code space
            }
        }
        
        // Contact section (if exists)
        val contact = invoiceData.optString("contact", "")
        if (contact.isNotEmpty()) {
            estimatedHeight += (lineHeight + 1) + (20 * lineHeight + 20) // Separator + title + value
        }
        
        // A 300-pixel allowance at the bottom, more than the 225 kept after trimming.
        estimatedHeight += 300 // Extra padding for bottom
        
        val bitmap = Bitmap.createBitmap(printerWidth, estimatedHeight.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        
        // Paint for headers (bold, centered)
        val headerPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = headerTextSize
            typeface = getTypeface(context, true) // Bold
            isAntiAlias = true
        }
        
        // Paint for title (even bigger and bold)
        val titlePaint = Paint().apply {
            color = Color.BLACK
            this.textSize = titleTextSize
            typeface = getTypeface(context, true) // Bold
            isAntiAlias = true
        }
        
        // Paint for labels
        val labelPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context) // Use saved bold setting
            isAntiAlias = true
        }
        
        // Paint for content
        val textPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context)
            isAntiAlias = true
        }
        
        val linePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        
        var y = 0f
        
        // Draw printer logo if exists
        if (printerLogoUrl.isNotEmpty()) {
            try {
                val logoBitmap = loadImageFromUrl(printerLogoUrl)
                if (logoBitmap != null) {
                    // Scale logo to fit printer width while maintaining aspect ratio
                    val logoHeight = (logoBitmap.height * (printerWidth.toFloat() / logoBitmap.width)).toInt()
                    val scaledLogo = Bitmap.createScaledBitmap(logoBitmap, printerWidth, logoHeight, true)
                    
                    // Draw logo at top center
                    canvas.drawBitmap(scaledLogo, 0f, y, null)
                    y += logoHeight + 10
                    
                    // Recycle bitmap if it's a scaled version
                    if (scaledLogo != logoBitmap) {
                        scaledLogo.recycle()
                    }
                    logoBitmap.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Top line (center aligned)
        y += textSize
        val topText = ""
        val topTextX = (printerWidth - labelPaint.measureText(topText)) / 2
        canvas.drawText(topText, topTextX, y, labelPaint)
        y += (10 + lineHeight)
        
        // Invoice number
        val invoiceNoValue = invoiceData.optString("invoice_no", invoiceData.optString("orderid", ""))
        // The invoice number falls back to orderid. The baseline is stepped once before the loop
        // and again for every wrapped line, so the first line sits two header sizes below the
        // content above it.
        if (invoiceNoValue.isNotEmpty()) {
            y += headerTextSize
            val invoiceNoText = LanguageHelper.getString(context, "invoice_number", "Invoice Number") + " #" + invoiceNoValue
            val invoiceLines = breakTextIntoLines(invoiceNoText, headerPaint, printerWidth)
            for (line in invoiceLines) {
                y += headerTextSize
                val invoiceX = (printerWidth - headerPaint.measureText(line)) / 2
                canvas.drawText(line, invoiceX, y, headerPaint)
                y += (headerTextSize + 1)
            }
        }
        
        // Amount with separator
        val amountValue = invoiceData.optString("amount", "")
        if (amountValue.isNotEmpty()) {
            // The amount is centred in the title font and not wrapped.
            y += titlePaint.textSize
            val amountText = CurrencyHelper.formatCurrency(context, amountValue)
            val amountX = (printerWidth - titlePaint.measureText(amountText)) / 2
            canvas.drawText(amountText, amountX, y, titlePaint)
            y += (titlePaint.textSize + 1)
        }
        
        // Separator
        canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
        // Leaves a blank line's worth of space after the separator before the first text line.
        y += (lineHeight + 1)
        
        // Text section (if exists)
        if (text.isNotEmpty()) {
            // Split by comma and display each value on a new line
            val lines = text.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            // Commas act as line breaks: "A, ,B" becomes the two lines A and B, because entries
            // are trimmed and empty ones dropped; each entry is also wrapped if too wide.
            for (lineText in lines) {
                val textLines = breakTextIntoLines(lineText, textPaint, printerWidth)
                for (textLine in textLines) {
                    y += textSize
                    val textX = (printerWidth - textPaint.measureText(textLine)) / 2
                    canvas.drawText(textLine, textX, y, textPaint)
                    y += (lineHeight - textSize + 1)
                }
            }
            y += 1
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
            y += (lineHeight + 1)
        }
        
        // Bank account section (if exists)
        if (bankAccount.isNotEmpty()) {
            // Split by comma and display each value on a new line
            val lines = bankAccount.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            // Bank details use the same comma rule but end without a separator; the next section's
            // own separator follows.
            for (lineText in lines) {
                val bankLines = breakTextIntoLines(lineText, textPaint, printerWidth)
                for (bankLine in bankLines) {
                    y += textSize
                    val bankX = (printerWidth - textPaint.measureText(bankLine)) / 2
                    canvas.drawText(bankLine, bankX, y, textPaint)
                    y += (lineHeight - textSize + 1)
                }
            }
        }
        
        // Payment URL 1 section (if exists)
        if (paymentUrl1.isNotEmpty()) {
            y += 1
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
            y += (lineHeight + 1)
            y += textSize
            // Each link section has its own title label and prints its URL wrapped and centred. A
            // URL has no spaces, so breakTextIntoLines hands it to breakLongWord and it is cut
            // wherever the width runs out.
            val payPalTitle = LanguageHelper.getString(context, "pay_by_paypal", "Pay by PayPal")
            val payPalX = (printerWidth - labelPaint.measureText(payPalTitle)) / 2
            canvas.drawText(payPalTitle, payPalX, y, labelPaint)
            y += (lineHeight + 1)
            
            val urlLines = breakTextIntoLines(paymentUrl1, textPaint, printerWidth)
            for (urlLine in urlLines) {
                y += textSize
                val urlX = (printerWidth - textPaint.measureText(urlLine)) / 2
                canvas.drawText(urlLine, urlX, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
            
            // Generate QR code if enabled
            if (showQRCode) {
                y += 20 // Extra padding
                try {
                    // Encodes the full URL; a null result from generateQRCode leaves only the
                    // 20-pixel gap.
                    val qrBitmap = generateQRCode(paymentUrl1, 300)
                    if (qrBitmap != null) {
                        val qrX = (printerWidth - qrBitmap.width) / 2f
                        canvas.drawBitmap(qrBitmap, qrX, y, null)
                        y += qrBitmap.height + 10
                        qrBitmap.recycle()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        
        // Payment URL 2 section (if exists)
        if (paymentUrl2.isNotEmpty()) {
            y += 1
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
            y += (lineHeight + 1)
            y += textSize
            val otherPaymentTitle = LanguageHelper.getString(context, "other_online_payment", "Other Online Payment")
            val otherX = (printerWidth - labelPaint.measureText(otherPaymentTitle)) / 2
            canvas.drawText(otherPaymentTitle, otherX, y, labelPaint)
            y += (lineHeight + 1)
            
            val urlLines = breakTextIntoLines(paymentUrl2, textPaint, printerWidth)
            for (urlLine in urlLines) {
                y += textSize
                val urlX = (printerWidth - textPaint.measureText(urlLine)) / 2
                canvas.drawText(urlLine, urlX, y, textPaint)
                y += (lineHeight - textSize + 1)
            }
            
            // Generate QR code if enabled
            if (showQRCode) {
                y += 20 // Extra padding
                try {
                    val qrBitmap = generateQRCode(paymentUrl2, 300)
                    if (qrBitmap != null) {
                        val qrX = (printerWidth - qrBitmap.width) / 2f
                        canvas.drawBitmap(qrBitmap, qrX, y, null)
                        y += qrBitmap.height + 10
                        qrBitmap.recycle()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        
        // Contact section (if exists)
        if (contact.isNotEmpty()) {
            y += 1
            canvas.drawLine(0f, y, printerWidth.toFloat(), y, linePaint)
            y += (lineHeight + 1)
            y += textSize
            // Contact entries follow the same comma rule under their own label.
            val contactTitle = LanguageHelper.getString(context, "contact_now", "Contact Now")
            val contactTitleX = (printerWidth - labelPaint.measureText(contactTitle)) / 2
            canvas.drawText(contactTitle, contactTitleX, y, labelPaint)
            y += (lineHeight + 1)
            
            // Split by comma and display each value on a new line
            val lines = contact.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            for (lineText in lines) {
                val contactLines = breakTextIntoLines(lineText, textPaint, printerWidth)
                for (contactLine in contactLines) {
                    y += textSize
                    val contactX = (printerWidth - textPaint.measureText(contactLine)) / 2
                    canvas.drawText(contactLine, contactX, y, textPaint)
                    y += (lineHeight - textSize + 1)
                }
            }
        }
        
        // Trim bitmap to actual size
        val actualHeight = (y + 225).toInt()
        val finalBitmap = if (actualHeight < bitmap.height) {
            val trimmed = Bitmap.createBitmap(bitmap, 0, 0, printerWidth, actualHeight)
            if (trimmed != bitmap) {
                bitmap.recycle()
            }
            trimmed
        } else {
            bitmap
        }
        
        return finalBitmap
    }
}
