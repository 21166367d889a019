/*
 * Bundles a Profile with an integer lens index as one immutable value.
 */
package app.belvito.camera.protocol

data class Ack(val profile: Profile, val lens: Int)
