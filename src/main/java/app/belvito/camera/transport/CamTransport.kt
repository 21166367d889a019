/*
 * Exposes one closeable connection as a paired input and output byte stream.
 */
package app.belvito.camera.transport

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** A bidirectional socket-shaped stream. */
interface CamTransport : Closeable {
    val input: InputStream
    val output: OutputStream
}
