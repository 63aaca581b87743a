/*
 * Stand-in for ML Kit's Chinese text recognition (com.google.mlkit), which no registry here
 * serves. Only the members ContextCapture calls are here. The recognising is handed on to
 * Debian's tesseract-ocr (chi_sim + eng): the bitmap is written as a PPM file, tesseract reads
 * it, and its paragraphs and lines become text blocks and lines. process() recognises on the
 * caller's thread and answers with Play services' own Task, whose listeners run on the main thread.
 */

package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.File

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String)
}

interface TextRecognizerOptionsInterface

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> = TaskCompletionSource<Text>().apply {
        try { setResult(recognise(image.bitmap)) } catch (e: Exception) { setException(e) }
    }.task

    private fun recognise(b: Bitmap): Text {
        val img = File.createTempFile("ocr", ".ppm")
        try {
            val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            val rgb = ByteArray(px.size * 3)
            px.forEachIndexed { i, c ->
                rgb[3 * i] = (c shr 16).toByte(); rgb[3 * i + 1] = (c shr 8).toByte(); rgb[3 * i + 2] = c.toByte()
            }
            img.outputStream().use { it.write("P6\n${b.width} ${b.height}\n255\n".toByteArray()); it.write(rgb) }
            val p = ProcessBuilder("tesseract", img.path, "stdout", "-l", "chi_sim+eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = p.inputStream.bufferedReader().readText()
            if (p.waitFor() != 0) throw IllegalStateException("tesseract failed")
            return Text(out.split(Regex("\n\\s*\n")).map { block ->
                Text.TextBlock(block.lines().filter { it.isNotBlank() }.map { Text.Line(it.trim()) })
            }.filter { it.lines.isNotEmpty() })
        } finally {
            img.delete()
        }
    }
}

object TextRecognition {
    fun getClient(options: TextRecognizerOptionsInterface) = TextRecognizer()
}
