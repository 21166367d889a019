package app.belvito.camera.rules

import app.belvito.camera.camera.CaptureChange
import app.belvito.camera.camera.CapturePlan
import app.belvito.camera.camera.CaptureSize
import app.belvito.camera.camera.Mode
import app.belvito.camera.camera.captureChange
import app.belvito.camera.camera.choose
import app.belvito.camera.protocol.Profile
import org.junit.Assert.*
import org.junit.Test

class CapturePlanTest {
    private fun hw(w: Int, h: Int, min: Int = 15, max: Int = 30, enc: String = "hw.avc", mime: String = "video/avc", maxBitrate: Int = 500_000) =
        Mode(w, h, min, max, enc, maxBitrate = maxBitrate, mime = mime)
    private fun sw(w: Int, h: Int, min: Int = 1, minBitrate: Int = 1) = Mode(w, h, min, 30, "sw.avc", minBitrate = minBitrate, software = true)
    private fun pick(modes: List<Mode>, target: Profile = Profile(1920, 1080, 30, 7000), size: CaptureSize? = null) =
        choose(modes, target, size).mode

    @Test fun chooseOrdersModes() {
        val fhd = hw(1920, 1080); val hd = hw(1280, 720); val swFhd = sw(1920, 1080)
        // Largest fitting 16:9 hardware mode; a requested size wins over everything, even hardware.
        assertEquals(fhd, pick(listOf(hd, fhd, swFhd)))
        assertEquals(hd, pick(listOf(fhd, hd, swFhd), size = CaptureSize(1280, 720)))
        assertEquals(hd, pick(listOf(swFhd, hd)))
        assertEquals(hw(1440, 1080), pick(listOf(sw(1280, 720), hw(1440, 1080))))
        assertEquals(swFhd, pick(listOf(hd, swFhd), size = CaptureSize(1920, 1080)))
        // 16:9 before area: 1440x1080 is bigger than 1280x720 but 4:3.
        assertEquals(hd, pick(listOf(hw(1440, 1080), hd)))
        // Then frame rate reachable (capped at the target), then AVC over HEVC.
        val fast = hw(1280, 720, max = 60, enc = "b")
        assertEquals(fast, pick(listOf(hd, fast), Profile(1280, 720, 60)))
        val hevc = hw(1280, 720, enc = "hevc", mime = "video/hevc")
        assertEquals(hd, pick(listOf(hevc, hd), Profile(1280, 720, 30)))
        // Too big, or a minimum frame rate above the target, does not fit; nothing fitting throws.
        assertEquals(hd, pick(listOf(hw(3840, 2160), hw(1920, 1080, min = 45, max = 60), hd)))
        rejects("no mode fits") { choose(listOf(hw(3840, 2160), hw(1280, 720, min = 60, max = 60)), Profile(1920, 1080, 30)) }
        // The profile caps fps at the mode's maximum and clamps the bitrate into the mode's bounds.
        assertEquals(Profile(1920, 1080, 30, 5000), choose(listOf(hw(1920, 1080, maxBitrate = 5000)), Profile(3840, 2160, 60, 7000)).profile)
        assertEquals(Profile(1280, 720, 30, 8000), choose(listOf(sw(1280, 720, minBitrate = 8000)), Profile(1280, 720, 30, 7000)).profile)
    }

    @Test fun planAttemptsAndBitrateFallback() {
        val fhd = hw(1920, 1080); val hd = hw(1280, 720); val soft = sw(1280, 720, minBitrate = 200)
        val plan = CapturePlan(listOf(soft, hd, fhd), Profile(1920, 1080, 30, 7000), null, supportsTuning = true)
        val seen = mutableListOf<String>()
        val bitrates = mutableListOf<Int>()
        do {
            val a = plan.current
            seen += "${a.mode.encoder} ${a.mode.height}p${a.fps}${if (a.tuned) " tuned" else ""}"
            bitrates += plan.choice(7000).profile.bitrateKbps
        } while (plan.advance())
        // Selected setup tuned, then untuned, then smaller sizes and lower rates, software last.
        assertEquals(listOf("hw.avc 1080p30 tuned", "hw.avc 1080p30", "hw.avc 720p30", "hw.avc 1080p15", "hw.avc 720p15",
            "sw.avc 720p30", "sw.avc 720p15", "sw.avc 720p1"), seen)
        // Smaller or software attempts scale the bitrate with their pixel rate (3500 kbps at 720p30), floor 128,
        // then the mode's own minimum.
        assertEquals(listOf(7000, 7000, 3500, 3937, 1750, 3500, 1750, 200), bitrates)
        assertEquals(seen.size, plan.count)
        assertFalse(plan.advance())
        assertEquals(plan.count - 1, plan.index)
        // No tuning support: the selected setup appears once. A software-only plan scales even its first attempt.
        val only30 = listOf(hw(1920, 1080, min = 30))
        assertEquals(listOf(1, 2), listOf(false, true).map { CapturePlan(only30, Profile(1920, 1080, 30, 7000), null, it).count })
        val softOnly = CapturePlan(listOf(sw(1280, 720)), Profile(1280, 720, 30, 7000), null, true)
        assertFalse(softOnly.current.tuned)
        assertEquals(3500, softOnly.choice(7000).profile.bitrateKbps)
        assertEquals(128, CapturePlan(listOf(hw(176, 144), hw(320, 240)), Profile(320, 240, 15, 7000), null, false)
            .apply { advance() }.choice(7000).profile.bitrateKbps)
        rejects("plan without a fitting mode") { CapturePlan(listOf(fhd), Profile(1280, 720), null, true) }
        // matches: same size, fps and requested size; bitrate does not matter.
        val sized = CapturePlan(listOf(hd), Profile(1920, 1080, 30, 7000), CaptureSize(1280, 720), true)
        assertTrue(sized.matches(Profile(1920, 1080, 30, 100), CaptureSize(1280, 720)))
        assertFalse(sized.matches(Profile(1920, 1080, 30, 7000), null))
        assertFalse(sized.matches(Profile(1920, 1080, 60, 7000), CaptureSize(1280, 720)))
        assertFalse(sized.matches(Profile(1280, 720, 30, 7000), CaptureSize(1280, 720)))
    }

    @Test fun captureChangeKinds() {
        val p = Profile(1920, 1080, 30, 7000)
        assertEquals(CaptureChange.Restart, captureChange(null, p, true))
        assertEquals(CaptureChange.Restart, captureChange(p, p, false))
        for (next in listOf(p.copy(width = 1280), p.copy(height = 720), p.copy(fps = 60), p.copy(fps = 15, bitrateKbps = 1)))
            assertEquals("$next", CaptureChange.Restart, captureChange(p, next, true))
        assertEquals(CaptureChange.Bitrate, captureChange(p, p.copy(bitrateKbps = 3500), true))
        assertEquals(CaptureChange.None, captureChange(p, p.copy(), true))
    }
}
