/*
 * Draws four rounded corner brackets in cyan with a stroke width scaled by screen density. One
 * bracket path is built for the top-left corner and drawn four times, rotated in 90-degree steps
 * around the view centre.
 */
package app.belvito.camera.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class ScanBrackets(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MobileUi.Cyan
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 3
        strokeCap = Paint.Cap.ROUND
    }
    private val path = Path()
    override fun onDraw(canvas: Canvas) {
        // Insetting by the stroke width keeps the stroke from being clipped at the edge; arm
        // length is 14% and corner radius 4.5% of the view width.
        val inset = paint.strokeWidth
        val size = width * 0.14f
        val radius = width * 0.045f
        path.reset()
        path.moveTo(inset, size); path.lineTo(inset, inset + radius)
        path.quadTo(inset, inset, inset + radius, inset); path.lineTo(size, inset)
        repeat(4) {
            canvas.save(); canvas.rotate(it * 90f, width / 2f, height / 2f); canvas.drawPath(path, paint); canvas.restore()
        }
    }
}
