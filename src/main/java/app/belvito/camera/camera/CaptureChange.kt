/*
 * Three enum values, None, Bitrate and Restart, with no further behaviour.
 */
package app.belvito.camera.camera

enum class CaptureChange { None, Bitrate, Restart }
