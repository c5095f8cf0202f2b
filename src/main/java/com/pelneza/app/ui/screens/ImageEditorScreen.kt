/*
 * Implements a full-screen image editor that keeps a base bitmap plus a list of edit operations
 * and renders them into the bitmap on screen. Draw, mosaic, text and sticker edits append an op
 * through commit, which clears the redo list and calls rerender; rerender swaps the op list at
 * once, renders on Dispatchers.Default and drops results that are out of date. Mosaic strokes
 * paint from a pixelated copy of the base held in mosaicSrc. Before cropping, the ops are baked
 * into a new base with flattenAndReplace, which resets both op lists and rebuilds the mosaic copy.
 * Touches map between screen and image pixels through scale and the centring offsets dx and dy.
 */
package com.pelneza.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelneza.app.ui.theme.wxGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Emoji offered in the sticker grid.
 */
internal val EditorEmojis = listOf(
    "😀", "😂", "🥰", "😍", "😎", "🤔", "😭", "😡", "👍", "👏", "🙏", "💪", "❤️", "💔",
    "🔥", "✨", "🎉", "🌹", "🌈", "⭐", "☀️", "🌙", "🐶", "🐱", "🍺", "🍰", "💯", "✅",
)

/**
 * Written as Long literals because opaque ARGB values above 0x7FFFFFFF do not fit an Int literal;
 * toInt keeps the same 32 bits.
 */
private val EditorColors = listOf(
    0xFFFFFFFF, 0xFF000000, 0xFFFA5151, 0xFFFFC300, 0xFF07C160, 0xFF10AEFF, 0xFF6467F0,
).map { it.toInt() }

/** 图片编辑器：涂鸦、马赛克、文字、贴纸、裁剪/旋转，撤销；完成时把合成图交给 onDone。 */
@Composable
fun ImageEditorScreen(bitmap: Bitmap, onCancel: () -> Unit, onDone: (Bitmap) -> Unit) {
    val scope = rememberCoroutineScope()
    val srcBitmap = remember { mutableStateOf(bitmap) }
    // Built synchronously on first composition; later bases rebuild it in the background through
    // flattenAndReplace.
    val mosaicSrc = remember { mutableStateOf(makeMosaic(bitmap)) }
    val displayed = remember { mutableStateOf(bitmap) }
    val ops = remember { mutableStateOf<List<EditOp>>(emptyList()) }
    val redoOps = remember { mutableStateOf<List<EditOp>>(emptyList()) }
    val tool = remember { mutableStateOf(EditorTool.NONE) }
    val brushColor = remember { mutableStateOf(EditorColors[2]) }
    // Scales with image width, e.g. a 1600px-wide image starts at 20px, and never goes below 6px.
    val brushWidth = remember { mutableStateOf(max(6f, bitmap.width / 80f)) }
    val liveStroke = remember { mutableStateOf<List<Offset>>(emptyList()) }
    // -1 means no text or sticker is being dragged.
    val dragIndex = remember { mutableStateOf(-1) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    val cropMode = remember { mutableStateOf(false) }
    val cropRect = remember { mutableStateOf<Rect?>(null) }
    // -1 means no crop edge is being dragged.
    val cropDragCorner = remember { mutableStateOf(-1) }
    val canvasSize = remember { mutableStateOf(Size.Zero) }
    val showEmojiPanel = remember { mutableStateOf(false) }
    val showTextInput = remember { mutableStateOf(false) }
    val textDraft = remember { mutableStateOf("") }

    val imgW = srcBitmap.value.width.toFloat()
    val imgH = srcBitmap.value.height.toFloat()
    val cs = canvasSize.value
    // Fit scale, e.g. a 1080×1500 canvas and a 2000×1000 image give min(0.54, 1.5) = 0.54, so dx =
    // 0 and dy = (1500 − 540) / 2 = 480; before the canvas is measured the scale is 1.
    val scale = if (cs.width > 0f && cs.height > 0f) min(cs.width / imgW, cs.height / imgH) else 1f
    val dx = (cs.width - imgW * scale) / 2f
    val dy = (cs.height - imgH * scale) / 2f

    // usePlatformDefaultWidth = false lets the dialog fill the whole screen.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                EditorButton("取消", false, onCancel)
                Box(Modifier.weight(1f))
                // Undo shows only while ops is non-empty, so it cannot step back past the flatten
                // done when cropping starts.
                if (ops.value.isNotEmpty()) EditorButton("撤销", false, UndoAction(ops, redoOps, scope, srcBitmap, mosaicSrc, displayed))
                Text("完成", Modifier.clip(RoundedCornerShape(6.dp)).background(wxGreen)
                    .clickable(onClick = ExportAction(scope, onDone, srcBitmap, mosaicSrc, ops))
                    .padding(horizontal = 14.dp, vertical = 6.dp), color = Color.White, fontSize = 15.sp)
            }
            Box(
                Modifier.weight(1f).fillMaxWidth().onSizeChanged(CanvasSizeUpdater(canvasSize))
                    .pointerInput(cropMode.value, scale, dx, dy, imgW, imgH) {
                        if (cropMode.value) detectDragGestures(
                            onDragStart = CropCornerSelector(cropRect, scale, dx, dy, cropDragCorner),
                            onDragEnd = ResetDragCorner(cropDragCorner),
                            onDrag = CropDragHandler(imgW, imgH, cropRect, dx, scale, dy, cropDragCorner),
                        ) else detectImageEditorGestures(
                            cropMode, cropRect, scale, dx, dy, cropDragCorner, imgW, imgH, tool, liveStroke, ops,
                            dragIndex, dragOffset, brushColor, brushWidth, redoOps, scope, srcBitmap, mosaicSrc, displayed,
                        )
                    },
            ) {
                // ContentScale.Fit centres the image exactly as scale, dx and dy assume, which
                // keeps the overlay canvas aligned with it.
                Image(displayed.value.asImageBitmap(), "图片", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                Canvas(Modifier.fillMaxSize(), onDraw = CropOverlayDraw(scale, liveStroke, dx, dy, brushColor, brushWidth, cropMode, cropRect))
            }
            if (cropMode.value) {
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    EditorButton("取消", false, CropCancelAction(cropMode, cropRect, tool))
                    EditorButton("旋转", false, CropRotateAction(srcBitmap, cropRect, scope, mosaicSrc, ops, redoOps, displayed))
                    EditorButton("确定", false, CropConfirmAction(cropRect, cropMode, tool, srcBitmap, scope, mosaicSrc, ops, redoOps, displayed))
                }
            } else {
                if (tool.value == EditorTool.DRAW || tool.value == EditorTool.TEXT) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        EditorColors.forEach { c ->
                            Box(Modifier.size(24.dp).clip(CircleShape).background(Color(c))
                                .border(if (brushColor.value == c) 3.dp else 1.dp, Color.White, CircleShape)
                                .clickable(onClick = BrushColorPick(c, brushColor)))
                        }
                    }
                }
                if (tool.value == EditorTool.DRAW || tool.value == EditorTool.MOSAIC) {
                    Slider(brushWidth.value, BrushWidthChange(brushWidth), Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        valueRange = 2f..max(40f, imgW / 15f))
                }
                if (tool.value == EditorTool.STICKER && showEmojiPanel.value) {
                    LazyVerticalGrid(GridCells.Adaptive(52.dp), Modifier.fillMaxWidth().height(200.dp).padding(8.dp)) {
                        gridContent(imgW, imgH, redoOps, ops, scope, srcBitmap, mosaicSrc, displayed, showEmojiPanel)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    EditorButton("涂鸦", tool.value == EditorTool.DRAW, ToolToggle(tool))
                    EditorButton("马赛克", tool.value == EditorTool.MOSAIC, ToggleMosaicTool(tool))
                    EditorButton("文字", tool.value == EditorTool.TEXT, SelectTextTool(tool, textDraft, showTextInput))
                    EditorButton("贴纸", tool.value == EditorTool.STICKER, StickerToolAction(tool, showEmojiPanel))
                    // The bake runs before StartCrop, which still receives imgW and imgH read in
                    // this composition.
                    EditorButton("裁剪", false) {
                        // Bake the edits into the base first, so cropping and rotating keep them.
                        flattenAndReplace(scope, srcBitmap, mosaicSrc, ops, redoOps, displayed, flattenRender(srcBitmap, mosaicSrc, ops))
                        StartCrop(imgW, imgH, cropMode, tool, cropRect)()
                    }
                }
            }
        }
        if (showTextInput.value) {
            AlertDialog(
                onDismissRequest = DismissTextInput(showTextInput, tool),
                title = { Text("添加文字") },
                text = { OutlinedTextField(textDraft.value, UpdateTextDraft(textDraft)) },
                confirmButton = {
                    TextButton(CommitTextDraft(imgW, imgH, textDraft, brushColor, redoOps, ops, scope, srcBitmap, mosaicSrc, displayed, showTextInput)) { Text("确定") }
                },
                dismissButton = { TextButton(DismissTextInput(showTextInput, tool)) { Text("取消") } },
            )
        }
    }
}

@Composable
private fun EditorButton(label: String, active: Boolean, onClick: () -> Unit) {
    Text(label, Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (active) wxGreen else Color.White, fontSize = 15.sp)
}

/** 基图 + 操作列表 → 新位图。马赛克笔用马赛克底图作画笔着色器；文字与贴纸以 (x, y) 为左上角。 */
internal fun renderOps(base: Bitmap, mosaic: Bitmap?, ops: List<EditOp>): Bitmap {
    // Drawing goes onto a mutable ARGB_8888 copy, so base stays untouched and can be re-rendered.
    val out = base.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(out)
    for (op in ops) when (op) {
        is EditOp.Stroke -> {
            // Strokes with no points are skipped.
            if (op.points.isEmpty()) continue
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = op.width; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
                // The colour is forced to full alpha whatever alpha op.color carries.
                color = op.color or 0xFF000000.toInt()
                // Without a mosaic bitmap a mosaic stroke falls back to a plain stroke in
                // op.color.
                if (op.mosaic && mosaic != null) shader = BitmapShader(mosaic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            val path = Path().apply {
                moveTo(op.points[0].x, op.points[0].y)
                // A single tap becomes a 0.1px segment so the round cap paints a visible dot.
                if (op.points.size == 1) lineTo(op.points[0].x + 0.1f, op.points[0].y)
                for (i in 1 until op.points.size) lineTo(op.points[i].x, op.points[i].y)
            }
            canvas.drawPath(path, paint)
        }
        is EditOp.StickerOp -> {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = op.size }
            // ascent is negative, so subtracting it lowers the baseline and (x, y) becomes the
            // text's top.
            canvas.drawText(op.emoji, op.x, op.y - paint.ascent(), paint)
        }
        is EditOp.TextOp -> {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = op.size; color = op.color }
            canvas.drawText(op.text, op.x, op.y - paint.ascent(), paint)
        }
    }
    return out
}

/** 新增一步操作：清空重做栈并重新渲染。 */
internal fun commit(
    redoOps: MutableState<List<EditOp>>,
    ops: MutableState<List<EditOp>>,
    scope: CoroutineScope,
    srcBitmap: MutableState<Bitmap>,
    mosaicSrc: MutableState<Bitmap>,
    displayed: MutableState<Bitmap>,
    op: EditOp,
) {
    // Any new edit makes the redo list invalid.
    redoOps.value = emptyList()
    rerender(scope, srcBitmap, mosaicSrc, ops, displayed, ops.value + op)
}

/** ops 立即换成 next；画面在后台渲染，期间若 ops 又变了则丢弃这次结果。 */
internal fun rerender(
    scope: CoroutineScope,
    srcBitmap: MutableState<Bitmap>,
    mosaicSrc: MutableState<Bitmap>,
    ops: MutableState<List<EditOp>>,
    displayed: MutableState<Bitmap>,
    next: List<EditOp>,
) {
    // ops changes synchronously so undo and the next commit see it at once.
    ops.value = next
    // Both bitmaps are read before launching, so the render uses the base as it stood at this
    // call.
    val base = srcBitmap.value
    val mos = mosaicSrc.value
    scope.launch {
        val r = withContext(Dispatchers.Default) { rerenderBitmap(base, mos, next) }
        // Identity check: if a later call set ops to another list during the render, e.g. two fast
        // strokes, the first result is dropped and only the newest is shown.
        if (ops.value === next) displayed.value = r
    }
}

/** 用新底图（裁剪/旋转/合成结果）替换原图，清空操作与重做栈，马赛克底图在后台重建。 */
internal fun flattenAndReplace(
    scope: CoroutineScope,
    srcBitmap: MutableState<Bitmap>,
    mosaicSrc: MutableState<Bitmap>,
    ops: MutableState<List<EditOp>>,
    redoOps: MutableState<List<EditOp>>,
    displayed: MutableState<Bitmap>,
    newBase: Bitmap,
) {
    // With the op list cleared the new base can be shown directly, with no render.
    srcBitmap.value = newBase
    ops.value = emptyList()
    redoOps.value = emptyList()
    displayed.value = newBase
    scope.launch {
        val mos = withContext(Dispatchers.Default) { makeMosaic(newBase) }
        // Discarded if another flatten replaced the base while this mosaic was being built.
        if (srcBitmap.value === newBase) mosaicSrc.value = mos
    }
}

/** 马赛克底图：缩小成色块（约短边 1/40）再放大，不做插值。 */
internal fun makeMosaicSource(base: Bitmap): Bitmap {
    // Block size from the short side, e.g. 1200×800 gives 800/40 = 20 and a 60×40 thumbnail, while
    // 200×150 gives 3, raised to 8.
    val block = max(8, min(base.width, base.height) / 40)
    // filter = false uses nearest-neighbour scaling, so the blocks keep hard edges on the way up.
    val small = Bitmap.createScaledBitmap(base, max(1, base.width / block), max(1, base.height / block), false)
    return Bitmap.createScaledBitmap(small, base.width, base.height, false)
}

/** 点中的文字/贴纸操作下标（后加的优先），没有则 -1。 */
internal fun hitTest(ops: List<EditOp>, pt: Offset): Int = ops.indexOfLast { op ->
    when (op) {
        is EditOp.TextOp -> pt.x in (op.x - 20)..(op.x + 220) && pt.y in (op.y - 20)..(op.y + 60)
        is EditOp.StickerOp -> pt.x in (op.x - 40)..(op.x + 300) && pt.y in (op.y - 40)..(op.y + 200)
        else -> false
    }
}

/** 屏幕坐标下离触点 48px 内的裁剪框边：0 左、1 上、2 右、3 下；都不近则 -1。 */
internal fun hitCropEdge(x: Float, y: Float, l: Float, t: Float, r: Float, b: Float): Int {
    val tol = 48f
    val inY = y in (t - tol)..(b + tol)
    val inX = x in (l - tol)..(r + tol)
    // Checked left, top, right, bottom in that order, so near a corner the vertical edge wins,
    // e.g. a touch 10px from both left and top returns 0.
    return when {
        inY && abs(x - l) < tol -> 0
        inX && abs(y - t) < tol -> 1
        inY && abs(x - r) < tol -> 2
        inX && abs(y - b) < tol -> 3
        else -> -1
    }
}

/**
 * Image pixels to canvas pixels; toImage below is its inverse.
 */
internal fun toScreen(scale: Float, dx: Float, dy: Float, pt: Offset): Offset = Offset(pt.x * scale + dx, pt.y * scale + dy)

internal fun toImage(dx: Float, scale: Float, dy: Float, pt: Offset): Offset = Offset((pt.x - dx) / scale, (pt.y - dy) / scale)

/**
 * Guards roundToInt, which throws on NaN, as happens when a coordinate is divided by a zero scale.
 */
internal fun roundToIntSafe(v: Float): Int = if (v.isNaN()) 0 else v.roundToInt()

/**
 * filter = true smooths the result; a 90° turn swaps width and height.
 */
internal fun rotateBitmap(src: Bitmap, degrees: Float): Bitmap =
    Bitmap.createBitmap(src, 0, 0, src.width, src.height, Matrix().apply { postRotate(degrees) }, true)
