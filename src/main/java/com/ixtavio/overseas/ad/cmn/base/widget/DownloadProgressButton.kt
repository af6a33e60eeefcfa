/*
 * Draws a CTA button itself: a rounded bar with the current text centered on it, instead of
 * TextView's own text drawing. In the downloading (1) and paused (2) states, unless isNormal is
 * set, the bar splits at the progress percent of the width. The left part uses the progress color
 * with the cover text color, and the right part uses the second color with the not-cover text
 * color. Every setter stores its value and invalidates, so the next onDraw uses it. The text
 * setters go through TextView.setText.
 */
package com.ixtavio.overseas.ad.cmn.base.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import com.ixtavio.overseas.ad.cmn.base.R

/**
 * The CTA button of template ads. State 0: normal; 1: downloading and 2: paused, both drawn as a
 * progress bar (0..100) with the text in two colours; 3: finished (installing, open).
 */
class DownloadProgressButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    /**
     * Center alignment makes the x passed to drawText the middle of the text.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rect = RectF()
    /**
     * Starts true, so a new button draws plain until setIsNormal(false).
     */
    private var isNormal = true
    /**
     * Any value other than 1, 2 or 3 draws like 0.
     */
    private var state = 0
    /**
     * A percentage, kept within 0 to 100 by setProgress.
     */
    private var progress = 0f
    /**
     * 0 means the TextView's textSize is used.
     */
    private var iconTextSize = 0f
    /**
     * 4 dp in pixels, for example 12 px at density 3.
     */
    private var buttonRadius = 4 * resources.displayMetrics.density
    /**
     * The colors come from resources at construction, and the setters replace them.
     */
    private var backgroundColorNormal = context.getColor(R.color.ad_btn_bg_normal)
    private var backgroundColorFinish = context.getColor(R.color.ad_btn_bg_finish)
    private var progressBackgroundColor = context.getColor(R.color.ad_btn_progress)
    private var progressBackgroundSecondColor = context.getColor(R.color.ad_btn_progress_second)
    private var textColorNormal = context.getColor(R.color.ad_btn_text_normal)
    private var textColorFinish = context.getColor(R.color.ad_btn_text_finish)
    private var textCoverColor = context.getColor(R.color.ad_btn_text_cover)
    private var textNotCoverColor = context.getColor(R.color.ad_btn_text_not_cover)

    /** True draws a plain button whatever the state. */
    fun setIsNormal(isNormal: Boolean) = update { this.isNormal = isNormal }

    fun setState(state: Int) = update { this.state = state }

    /**
     * For example, 120 becomes 100 and -5 becomes 0, so the split point never leaves the button.
     */
    fun setProgress(progress: Float) = update { this.progress = progress.coerceIn(0f, 100f) }

    /** Shows the text followed by the progress in percent. */
    fun setProgressText(text: String, progress: Float) {
        // toInt truncates, so a text of "Downloading " with 45.7 shows Downloading 45%.
        setText("$text${progress.toInt()}%")
        setProgress(progress)
    }

    fun setCurrentText(text: CharSequence?) = setText(text)

    fun setCurrentResume() = setText(R.string.ad_download_resume)

    fun setCurrentInstalling() = setText(R.string.ad_download_installing)

    fun setCurrentTextOpen() = setText(R.string.ad_download_open)

    /** Size of the progress text while downloading. */
    fun setIconTextSize(unit: Int, size: Float) = update { iconTextSize = TypedValue.applyDimension(unit, size, resources.displayMetrics) }

    fun setButtonRadius(radius: Float) = update { buttonRadius = radius }

    fun setBackgroundColorNormal(color: Int) = update { backgroundColorNormal = color }

    fun setBackgroundColorFinish(color: Int) = update { backgroundColorFinish = color }

    fun setProgressBackgroundColor(color: Int) = update { progressBackgroundColor = color }

    fun setProgressBackgroundSecondColor(color: Int) = update { progressBackgroundSecondColor = color }

    fun setTextColorNormal(color: Int) = update { textColorNormal = color }

    fun setTextColorFinish(color: Int) = update { textColorFinish = color }

    fun setTextCoverColor(color: Int) = update { textCoverColor = color }

    fun setTextNotCoverColor(color: Int) = update { textNotCoverColor = color }

    private inline fun update(change: () -> Unit) {
        // The lambda is inlined, so no object is created. invalidate schedules a redraw that uses
        // the new value.
        change()
        invalidate()
    }

    /**
     * super.onDraw is not called, so the TextView never draws its own text; only the drawing below
     * appears.
     */
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val label = text?.toString().orEmpty()
        // iconTextSize applies only while downloading; paused and the other states use textSize.
        paint.textSize = if (state == 1 && iconTextSize > 0) iconTextSize else textSize
        // isNormal wins over state. States 0 and 3, and unknown values, take this single-color
        // branch.
        if (isNormal || (state != 1 && state != 2)) {
            val finish = !isNormal && state == 3
            drawBar(canvas, w, h, if (finish) backgroundColorFinish else backgroundColorNormal)
            drawLabel(canvas, label, w, h, if (finish) textColorFinish else textColorNormal)
            return
        }
        // For example, a width of 200 px with progress 30 splits at 60 px.
        val split = w * progress / 100f
        // The second color fills the whole bar first, and the progress color is then drawn only to
        // the left of the split.
        drawBar(canvas, w, h, progressBackgroundSecondColor)
        canvas.save()
        canvas.clipRect(0f, 0f, split, h)
        drawBar(canvas, w, h, progressBackgroundColor)
        // The text is drawn twice, each time clipped to one side, so a letter that crosses the
        // split shows both colors.
        drawLabel(canvas, label, w, h, textCoverColor)
        canvas.restore()
        // The restore before this is needed because a second clipRect would intersect the left
        // clip and show nothing.
        canvas.save()
        canvas.clipRect(split, 0f, w, h)
        drawLabel(canvas, label, w, h, textNotCoverColor)
        canvas.restore()
    }

    private fun drawBar(canvas: Canvas, w: Float, h: Float, color: Int) {
        paint.color = color
        rect.set(0f, 0f, w, h)
        // Every layer uses the same rectangle and radius, so the clipped layers line up exactly.
        canvas.drawRoundRect(rect, buttonRadius, buttonRadius, paint)
    }

    private fun drawLabel(canvas: Canvas, label: String, w: Float, h: Float, color: Int) {
        paint.color = color
        // ascent is negative, so this centers the glyphs on h/2. For example, an ascent of -30 and
        // a descent of 8 put the baseline at h/2 + 11.
        canvas.drawText(label, w / 2, h / 2 - (paint.descent() + paint.ascent()) / 2, paint)
    }
}
