/*
 * Pairs a message Kind with its raw payload bytes.
 */
package app.belvito.camera.protocol

/**
 * Data-class equality compares the payload array by reference, not contents.
 */
data class Packet(val kind: Kind, val payload: ByteArray)
