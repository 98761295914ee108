package com.example.helloworldapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

/**
 * The Bluetooth receipt printer for tests: Robolectric's Bluetooth shadows with one bonded device.
 * `install()` sets it up; `capture()` before a print gives the bytes the app sends.
 */
object PrinterStandIn {
    const val ADDRESS = "00:11:22:33:44:55"
    const val NAME = "Test Printer"

    private fun adapter(): BluetoothAdapter =
        RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter

    /** Grants BLUETOOTH_CONNECT, turns the adapter on (or off) and bonds the printer (unless not); returns its address. */
    fun install(enabled: Boolean = true, bonded: Boolean = true): String {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance(ADDRESS)
        shadowOf(device).setName(NAME)
        shadowOf(adapter()).apply {
            setEnabled(enabled)
            setState(if (enabled) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
            setBondedDevices(if (bonded) setOf(device) else emptySet())
        }
        ShadowBluetoothDevice.reset()
        return ADDRESS
    }

    /** A fresh socket: the shadows hand out one static socket, so the app's next print gets this one. */
    fun socket(): android.bluetooth.BluetoothSocket {
        ShadowBluetoothDevice.reset()
        return adapter().getRemoteDevice(ADDRESS)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    }

    /** A fresh socket whose written bytes are collected. */
    fun capture(): Capture = Capture(socket())

    /** Runs the main looper until [text] is the latest toast (prints post their result from their thread). */
    fun awaitToast(text: String, timeoutMs: Long = 20000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (ShadowToast.getTextOfLatestToast() != text) {
            check(System.currentTimeMillis() < end) { "no toast '$text', latest '${ShadowToast.getTextOfLatestToast()}'" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    class Capture(private val socket: android.bluetooth.BluetoothSocket) {
        private val out = ByteArrayOutputStream()
        private val done = CountDownLatch(1)

        init {
            // Drains the 1 KB pipe while the app writes; the print has ended once the app closed
            // the socket it connected and the pipe is empty
            val sink = shadowOf(socket).outputStreamSink
            Thread {
                var connected = false
                val buf = ByteArray(4096)
                while (true) {
                    val ended = connected && !socket.isConnected
                    connected = connected || socket.isConnected
                    val n = sink.available()
                    if (n > 0) {
                        synchronized(out) { out.write(buf, 0, sink.read(buf, 0, minOf(n, buf.size))) }
                        // a writer waiting for room in the pipe is woken only by a notify
                        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
                        synchronized(sink) { (sink as java.lang.Object).notifyAll() }
                    } else if (ended) break
                    else Thread.sleep(5)
                }
                done.countDown()
            }.apply { isDaemon = true }.start()
        }

        /** Waits until the print has ended (or the timeout) and gives the bytes written so far. */
        fun awaitBytes(timeoutMs: Long = 20000): ByteArray {
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
            return synchronized(out) { out.toByteArray() }
        }

        fun awaitReceipts(timeoutMs: Long = 20000): List<Receipt> = Receipt.parse(awaitBytes(timeoutMs))
    }

    /** One printed copy: raster width in bytes, total height in dots, and the raster rows. */
    class Receipt(val widthBytes: Int, val height: Int, val data: ByteArray) {
        companion object {
            /** Strict: each copy is ESC @, one or more `GS v 0` rasters, a feed (ESC d n) and a cut (GS V m). */
            fun parse(bytes: ByteArray): List<Receipt> {
                val receipts = mutableListOf<Receipt>()
                var i = 0
                fun u(k: Int) = bytes[i + k].toInt() and 0xFF
                fun expect(vararg b: Int) = check(b.indices.all { u(it) == b[it] }) { "at $i: expected ${b.toList()}" }
                while (i < bytes.size) {
                    expect(0x1B, 0x40); i += 2
                    val data = ByteArrayOutputStream()
                    var width = -1; var height = 0
                    while (u(0) == 0x1D && u(1) == 0x76) {
                        expect(0x1D, 0x76, 0x30, 0)
                        val w = u(4) + (u(5) shl 8); val h = u(6) + (u(7) shl 8)
                        check(width == -1 || width == w) { "raster width changed at $i" }
                        width = w; height += h; i += 8
                        data.write(bytes, i, w * h); i += w * h
                    }
                    check(width > 0) { "no raster at $i" }
                    expect(0x1B, 0x64); i += 3
                    expect(0x1D, 0x56); i += if (u(2) == 65 || u(2) == 66) 4 else 3
                    receipts += Receipt(width, height, data.toByteArray())
                }
                return receipts
            }
        }
    }
}
