/*
 * Lists message kinds, each with a numeric id and payload byte sizes.
 */
package app.belvito.camera.protocol

/**
 * The legacySize, zoomSize and rotationSize values default to size, so kinds without variants keep
 * one length.
 */
enum class Kind(val id: Int, val size: Int, val legacySize: Int = size, val zoomSize: Int = size, val rotationSize: Int = size) {
    Hello(1,191,176,188,190), HelloAck(2,12), VideoFrame(3,-1), Telemetry(4,35,16,32,34), CameraControl(5,48,44), Heartbeat(6,0), RequestKeyframe(7,0), RotateCamera(8,0), SetTorch(9,2);
}
