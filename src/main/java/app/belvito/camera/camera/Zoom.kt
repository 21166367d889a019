package app.belvito.camera.camera

/** Accepts only a nonzero sequence newer than [previous] (wrap-safe comparison). */
fun newerZoomSequence(seq: Int, previous: Int): Boolean =
    seq != 0 && (previous == 0 || seq - previous > 0)
