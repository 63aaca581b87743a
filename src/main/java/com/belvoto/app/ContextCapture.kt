/*
 * Collects the text around a selected sentence, either from the accessibility node tree or, when
 * that is too thin, from a screenshot run through Chinese OCR. capture picks the source, and both
 * paths report back through onScreenGrabbed and then onDone on the main thread. Screen grabs hide
 * the overlays first, restore them as soon as the bitmap arrives, and hand OCR to the shared
 * background handler. The normalization and 4-gram helpers decide whether the tree really contains
 * the selection, and locate, paragraphAround and trimAround use the same normalization to cut text
 * around it.
 */
package com.belvoto.app

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlin.math.max
import kotlin.math.min

// 取选中句子周围的文字，作 AI 检索的依据。
// 优先走「无障碍读节点树」；节点文字不够时才退化为「截屏 + 中文 OCR」。
// 截屏需要无障碍截屏（API 30+）或 MediaProjection 之一。
object ContextCapture {
    // 截屏后处理与 OCR 专用的后台线程。
    private val bg = HandlerThread("capture").apply { start() }.let { Handler(it.looper) }
    // 懒加载：首次使用时才创建中文文字识别器。
    private val recognizer: TextRecognizer by lazy {
        TextRecognition.getClient(
            ChineseTextRecognizerOptions.Builder().build()
        )
    }

    // App 刚起时调一次：后台空跑一次识别，把 ML Kit 模型提前热到内存。
    fun preloadOcr(): Boolean = bg.post {
        // The warm-up runs on a blank white 64×32 bitmap, and its result is discarded. Only
        // exceptions thrown synchronously by process are caught.
        val b = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.WHITE)
        runCatching { recognizer.process(InputImage.fromBitmap(b, 0)) }
    }

    // 后台拿上下文。
    // onScreenGrabbed：截屏完成（或无需截屏）时回调。
    // onDone(text, 来源说明, bookTitle)：得到上下文后回调，失败时 text 为空。
    //   bookTitle 是根据 OCR 正文里的《书名》推断出来的。
    fun capture(
        selection: String?,
        pkg: String?,
        onScreenGrabbed: () -> Unit,
        onDone: (text: String, descriptor: String, bookTitle: String) -> Unit
    ) {
        // 1) 黑名单：直接返回，不读屏也不截屏。
        if (KnownApps.isBlocked(pkg)) {
            // Blocked apps still get both callbacks, so callers always see a completion.
            onScreenGrabbed()
            onDone("", "无", "")
            return
        }
        val svc = ExploreA11yService.instance
        // A missing service or a throwing dump both yield "", which can never pass the
        // 50-character check below.
        val tree = runCatching { svc?.dumpText()?.text }.getOrNull() ?: ""
        // 2) 读节点树：文字够量，且未选句时应用在可读节点名单里、或选句在树中（4-gram 覆盖 >=60%）时直接使用。
        val treeOk = tree.length >= 50 && (
            (selection == null && pkg in KnownApps.readableNodes) ||
            (selection != null && coverage(selection, tree) >= 0.6)
        )
        if (treeOk) {
            onScreenGrabbed()
            onDone(tree, "文字节点", "")
            return
        }
        // 3) 截屏 + OCR 兜底。隐藏浮层 → 截屏 → OCR。
        val overlay = OverlayService.instance
        overlay?.setOverlaysHidden(true)
        // The grab starts 250 ms after the overlays are told to hide.
        App.main.postDelayed({
            fun done(bmp: Bitmap?) {
                // onScreenGrabbed and the overlay restore run even when the bitmap is null or
                // blank.
                App.main.post { overlay?.setOverlaysHidden(false); onScreenGrabbed() } // 截完立刻复位浮层，不等 OCR
                if (bmp == null || isBlank(bmp)) { App.main.post { onDone("", "无", "") }; return }
                bg.post { ocr(bmp, onDone) } // OCR 在后台线程执行
            }
            when {
                // The accessibility screenshot wins whenever the service exists on API 30+, and
                // MediaProjection is tried only otherwise.
                svc != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> svc.screenshot(::done)
                overlay != null && overlay.hasProjection() -> overlay.grabFrame(::done)
                else -> done(null)
            }
        }, 250)
    }

    // OCR 前裁去状态栏 + 导航栏。
    private fun cropBars(b: Bitmap): Bitmap {
        val res = App.instance.resources
        val sb = barDimension(res, "status_bar_height")
        val nb = barDimension(res, "navigation_bar_height")
        val remain = b.height - sb - nb
        // For example, height 2400 with bars of 80 and 120 leaves 2200, which is more than 1200,
        // so rows 80 through 2279 are kept.
        if (remain > b.height / 2) {
            return Bitmap.createBitmap(b, 0, sb, b.width, remain)
        }
        return b // 裁完太小就用原截屏
    }

    private fun barDimension(res: Resources, name: String): Int {
        val id = res.getIdentifier(name, "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }

    // OCR → 拼文字；并从前 200 字里第一个《…》粗猜书名。结果 post 回主线程。
    private fun ocr(full: Bitmap, onDone: (String, String, String) -> Unit) {
        val cropped = cropBars(full)
        recognizer.process(InputImage.fromBitmap(cropped, 0))
            .addOnSuccessListener { res ->
                val all = res.textBlocks.joinToString("\n") { b -> b.lines.joinToString("") { it.text } }
                // The title must be 2 to 40 characters between the brackets, and it must start
                // within the first 200 characters of the joined text.
                val m = Regex("《([^》]{2,40})》").find(all.take(200))
                val picked = m?.groupValues?.get(1) ?: ""
                App.main.post { onDone(all, "截图识别", picked) }
            }
            .addOnFailureListener { App.main.post { onDone("", "无", "") } }
    }

    // 30×30 点采样灰度，标准差极低 → 纯色 / 空白屏，不做 OCR。
    private fun isBlank(b: Bitmap): Boolean {
        var sum = 0.0; var sumSq = 0.0; var n = 0
        for (px in 0 until 30) for (py in 0 until 30) {
            // The 900 samples sit at fractions 0/30 to 29/30 of each axis, so the last row and
            // column are never read.
            val c = b.getPixel((b.width * px) / 30, (b.height * py) / 30)
            val g = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)
            sum += g; sumSq += g * g; n++
        }
        val mean = sum / n
        // Rounding can push the computed variance slightly below zero, so it is clamped before the
        // square root.
        val sd = Math.sqrt(max(0.0, sumSq / n - mean * mean))
        return sd < 3.0
    }

    // ---------- 句子定位与截取 ----------

    // NFKC 折宽后转小写。
    private fun norm(c: Char): String {
        val n = java.text.Normalizer.normalize(c.toString(), java.text.Normalizer.Form.NFKC)
        return n.lowercase(java.util.Locale.ROOT)
    }

    // 只保留字母数字，并记下归一化后每个字符对应的原文下标。
    private fun normalized(s: String): Pair<String, IntArray> {
        val os = StringBuilder(); val idx = ArrayList<Int>()
        for ((i, raw) in s.withIndex()) {
            // NFKC can expand one raw character into several, and each kept one maps back to the
            // same raw index. Punctuation and spaces are dropped.
            for (ch in norm(raw)) if (ch.isLetterOrDigit()) { os.append(ch); idx.add(i) }
        }
        return os.toString() to idx.toIntArray()
    }

    // 归一化后按 4-gram 计算选句中被正文覆盖的字符比例；不足 4 字时要求正文整体包含。
    fun coverage(selection: String, context: String): Double {
        val s = normalized(selection).first
        val c = normalized(context).first
        val n = s.length
        if (n < 4) {
            return if (s.isNotEmpty() && c.contains(s)) 1.0 else 0.0
        }
        val grams = HashSet<String>()
        // When the context has fewer than 4 normalized characters, no grams exist and coverage is
        // 0.
        for (i in 0..c.length - 4) grams.add(c.substring(i, i + 4))
        var hit = 0
        val mark = BooleanArray(n)
        for (i in 0..n - 4) {
            if (grams.contains(s.substring(i, i + 4))) {
                for (j in i..i + 3) mark[j] = true
            }
        }
        // For example, a 10-character selection where only the grams at 0 and 2 match marks
        // characters 0 through 5, giving 0.6, which just passes the tree check.
        for (m in mark) if (m) hit++
        return hit.toDouble() / n
    }

    // 依次用选句前 12 / 6 / 4 个字符在正文中查找，返回对应的原文下标范围。
    private fun locate(selection: String, context: String): IntRange? {
        val s = normalized(selection).first
        val (c, map) = normalized(context)
        if (s.isEmpty() || c.isEmpty()) return null
        // A 5-character selection tries lengths 5 and 4, skipping 6. A 3-character one tries only
        // 3.
        for (p in listOf(Math.min(s.length, 12), 6, 4)) {
            if (p > s.length) continue
            val i = c.indexOf(s.substring(0, p))
            if (i >= 0) {
                // The end assumes the selection runs on contiguously from the match, clamped to
                // the last normalized character.
                val last = Math.min(c.length - 1, i + s.length - 1)
                return map[i]..map[last]
            }
        }
        return null
    }

    // 定位选句后前后各取 150 字，再向外扩到最近的句末标点（距选句最多 220 字）；定位失败返回 ""。
    fun paragraphAround(selection: String, context: String): String {
        val r = locate(selection, context) ?: return ""
        var s = max(0, r.first - 150)
        var e = min(context.length, r.last + 150)
        val stops = "。！？!?\n"
        // For r = 300..320, s starts at 150 and can fall to 80 at most. e starts at 470 and can
        // rise to 540, each stopping after a stop character.
        while (s > 0 && context[s - 1] !in stops && r.first - s < 220) s--
        while (e < context.length && context[e - 1] !in stops && e - r.last < 220) e++
        return context.substring(s, e).trim()
    }

    // 实际送 AI 的文字：超过 max 字时，以选句位置为中心截取 max 字。
    fun trimAround(selection: String?, context: String, max: Int = 3000): String {
        if (context.length <= max) return context
        val s = selection?.let { locate(it, context)?.first } ?: 0
        // For example, with 5000 characters, max 3000 and a match at 4500, start 3000 is clamped
        // to 2000. No selection or no match keeps the first 3000 characters.
        val start = (s - max / 2).coerceIn(0, context.length - max)
        return context.substring(start, (start + max))
    }
}
