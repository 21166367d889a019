package app.belvito.camera.transport

fun normalizeAvc(bytes: ByteArray, start: Int, end: Int): Boolean {
    if (end - start < 4) return false
    val annexB = bytes[start].toInt() == 0 && bytes[start + 1].toInt() == 0 &&
        (bytes[start + 2].toInt() == 1 || bytes[start + 2].toInt() == 0 && bytes[start + 3].toInt() == 1)
    // A length prefix of 1 or 256 to 511 also reads as a start code, so the whole length chain is
    // checked before anything is written; only a chain that fails leaves the start code to decide.
    for (write in booleanArrayOf(false, true)) {
        var index = start
        while (index < end) {
            if (end - index < 5) return annexB
            var length = 0L
            repeat(4) { length = (length shl 8) or (bytes[index + it].toLong() and 0xff) }
            if (length < 1 || length > end - index - 4) return annexB
            if (write) {
                bytes[index] = 0
                bytes[index + 1] = 0
                bytes[index + 2] = 0
                bytes[index + 3] = 1
            }
            index += 4 + length.toInt()
        }
    }
    return true
}
