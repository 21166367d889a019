/*
 * Lists link transports, each mapped to a numeric id: 1, 2, 3 and 5.
 */
package app.belvito.camera.protocol

enum class TransportKind(val id: Int) {
    Wifi(1), UsbAdb(2), UsbAoa(3), UsbTether(5)
}
