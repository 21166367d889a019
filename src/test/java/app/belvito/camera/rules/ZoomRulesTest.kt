package app.belvito.camera.rules

import app.belvito.camera.camera.LensZoomRequest
import app.belvito.camera.camera.PhoneZoomGesture
import app.belvito.camera.camera.newerZoomSequence
import org.junit.Assert.*
import org.junit.Test

class ZoomRulesTest {
    @Test fun lensZoomRequestConfirmsOnlyTheCurrentRequest() {
        val request = LensZoomRequest()
        assertEquals(1f, request.current)
        request.set(2f, 1)
        assertEquals(2f, request.current)
        assertTrue(request.confirm(0, 2f, 1, 1.98f))
        assertEquals(1.98f, request.current)
        // Re-sending the same request keeps the confirmation; a new sequence or ratio drops it.
        request.set(2f, 1)
        assertEquals(1.98f, request.current)
        request.set(2f, 2)
        assertEquals(2f, request.current)
        assertFalse(request.confirm(0, 2f, 1, 1.5f) || request.confirm(0, 2.5f, 2, 1.5f))
        assertEquals(2f, request.current)
        assertTrue(request.confirm(0, 2f, 2, 1.99f))
        request.set(3f, 2)
        assertEquals(3f, request.current)
        // A new session clears the confirmation and rejects callbacks of the old one.
        assertTrue(request.confirm(0, 3f, 2, 2.9f))
        request.beginSession()
        assertEquals(3f, request.current)
        assertFalse(request.confirm(0, 3f, 2, 2.9f))
        assertTrue(request.confirm(1, 3f, 2, 3.01f))
        assertEquals(3.01f, request.current)
    }

    @Test fun zoomSequencesAreNewerWrapSafe() {
        val newer = listOf(1 to 0, -1 to 0, 5 to 4, 1 to -1, Int.MIN_VALUE to Int.MAX_VALUE, Int.MIN_VALUE + 5 to Int.MAX_VALUE - 5)
        val notNewer = listOf(0 to 0, 0 to 5, 0 to -5, 4 to 5, 5 to 5, Int.MAX_VALUE to Int.MIN_VALUE, -1 to 1)
        newer.forEach { (seq, prev) -> assertTrue("$seq after $prev", newerZoomSequence(seq, prev)) }
        notNewer.forEach { (seq, prev) -> assertFalse("$seq after $prev", newerZoomSequence(seq, prev)) }
    }

    @Test fun gestureThrottlesDragAndGuardsAfterRelease() {
        val gesture = PhoneZoomGesture()
        assertTrue(gesture.acceptsRemote(0))
        val drag = listOf(1000L, 1010L, 1032L, 1033L, 1065L, 1066L).map { gesture.edit(true, it) }
        assertEquals(listOf(true, false, false, true, false, true), drag)
        assertTrue(gesture.dragging)
        assertFalse(gesture.acceptsRemote(100_000))
        // The release value is always sent, even inside the throttle window, and starts a 250 ms guard.
        assertTrue(gesture.edit(false, 1070))
        assertFalse(gesture.dragging)
        assertEquals(listOf(false, false, true), listOf(1070L, 1319L, 1320L).map { gesture.acceptsRemote(it) })
        // A later release moves the guard; a new drag blocks remote updates at once.
        gesture.edit(false, 2000)
        assertFalse(gesture.acceptsRemote(2249))
        assertTrue(gesture.edit(true, 5000))
        assertFalse(gesture.acceptsRemote(5000))
    }
}
