/*
 * Wraps an opened Android Open Accessory connection as a CamTransport, reading and writing through
 * streams on one file descriptor. It logs opening and closing when Usb info logging is enabled.
 */
package app.belvito.camera.transport

import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor

import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.diagnostics.Tag

import java.io.FileInputStream
import java.io.FileOutputStream

class UsbAccessoryTransport(manager: UsbManager, accessory: UsbAccessory) : CamTransport, AutoCloseable {
    /**
     * openAccessory returns null on failure; requireNotNull then throws, so construction fails.
     */
    private val descriptor: ParcelFileDescriptor = requireNotNull(manager.openAccessory(accessory))

    init {
        val events = PCamLog.events
        if (events.enabled(Tag.Usb, Level.INFO)) {
            events.write(Tag.Usb, Level.INFO, "AOA accessory opened")
        }
    }

    override val input = FileInputStream(descriptor.fileDescriptor)
    override val output = FileOutputStream(descriptor.fileDescriptor)

    /**
     * Both streams use this descriptor, so closing it ends them.
     */
    override fun close() {
        descriptor.close()
        val events = PCamLog.events
        if (events.enabled(Tag.Usb, Level.INFO)) {
            events.write(Tag.Usb, Level.INFO, "AOA accessory closed")
        }
    }
}
