/*
 * Draws a folder glyph: a tab with bevelled top corners over the right 35% of the top quarter, and
 * below it a body rectangle filling the rest of the height. Each shape is filled and then outlined
 * with its own pair of paints. onDraw rebuilds one reused Path from the current size on every
 * draw. setFolderColor and setTabColor change only the fill paints and call invalidate so the next
 * draw uses the new color.
 */
package org.test.flashtest.browser.search.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import org.test.flashtest.util.DensityUtil

/**
 * op.绘制 Tab 风格的 文件夹
 */
class FolderTabView: View {
    /**
     * The bevel length is in raw pixels, not dp, so it does not scale with screen density.
     */
    private val cornerSize =4f  //op.tab 斜角大小
    private val defaultSize by lazy { (DensityUtil.dpToPx(48f)).toInt()}

    private fun getDefaultViewSize(): Int {
        return defaultSize
    } //op.默认的 View 大小

    //op.tab 纸片 画笔
    private val tabPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFFFFA726.toInt()   //op.橙色
    }

    //op.tab 纸片描边 画笔
    private val tabStrokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f    //op.描边宽度
        color = 0xFFEF6C00.toInt()  //op.较暗的橙色
    }

    //op.文件夹主体 画笔
    private val folderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFF424242.toInt()   //op.深灰色
    }

    //op.文件夹主体描边 画笔
    private val folderStrokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = 0xFF212121.toInt()  //op.较暗的灰色
    }

    //op.复用的 Path 对象, 避免频繁创建
    private val tabPath = Path()

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (width == 0 || height == 0) return

        val viewWidth = width.toFloat()
        val tabBottom = (height * 0.25f)

        // Example for a 100x100 px view: tabBottom = 25 and tx = 65, so the path runs (65,25) to
        // (65,4) to (69,0) to (96,0) to (100,4) to (100,25) and closes back to the start.
        val tx = viewWidth - 0.35f * viewWidth  //op.tab 的左边位置 (65%)
        val ty = 0f //op.tab 的顶部

        //op.绘制tab Path 路径
        tabPath.reset()
        tabPath.moveTo(tx, tabBottom)   //op.左下角起始点
        tabPath.lineTo(tx, ty + cornerSize) //op.左侧向上
        tabPath.lineTo(tx + cornerSize, ty) //op.左上角斜角
        tabPath.lineTo(viewWidth - cornerSize, ty)  //op.右上角
        tabPath.lineTo(viewWidth, ty + cornerSize)  //op.右上角斜角
        tabPath.lineTo(viewWidth, tabBottom)   //op.右下角
        tabPath.close() //op.闭合路径（这是tab 部分的路径)

        //op.绘制tab 纸片
        canvas.drawPath(tabPath, tabPaint)
        canvas.drawPath(tabPath, tabStrokePaint)

        //op.绘制文件夹主体
        canvas.drawRect(0f, tabBottom, viewWidth, height.toFloat(), folderPaint)
        // The body is drawn after the tab and starts at tabBottom, so it covers the tab's bottom
        // edge and the two shapes meet along one line.
        canvas.drawRect(0f, tabBottom, viewWidth, height.toFloat(), folderStrokePaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desirWidth = getDefaultViewSize()
        val desiredHeight = getDefaultViewSize()
        // With no constraint from the parent the view asks for 48dp square; resolveSize caps this
        // at the parent's limit for AT_MOST and takes the parent's size for EXACTLY.
        setMeasuredDimension(
            resolveSize(desirWidth, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec)
        )
    }

    //op.设置文件夹的颜色
    fun setFolderColor(color: Int) {
        folderPaint.color = color
        invalidate()
    }

    //op.设置tab 颜色
    fun setTabColor(color: Int) {
        tabPaint.color = color
        invalidate()
    }
}
