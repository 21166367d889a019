package app.belvito.camera.diagnostics

/** The parts of the app that write events: the app's pages, the service, the camera, the network and USB. */
enum class Tag { App, Svc, Cam, Net, Usb }
