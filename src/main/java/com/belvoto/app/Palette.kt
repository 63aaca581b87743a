/*
 * Resolves the app's colors once, at construction. The e-ink setting wins, then night from the
 * context's UI mode, and light otherwise. pick chooses one of the three values for each role. A
 * Palette made before a theme or setting change keeps the old colors.
 */
package com.belvoto.app

import android.content.Context
import android.content.res.Configuration

class Palette(ctx: Context) {
    val eink = App.settings.eink
    val night = !eink && (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES

    /**
     * eink is checked first, and night is already false when eink is true, so e-ink never gets
     * dark values.
     */
    private fun pick(light: Int, dark: Int, ink: Int) = if (eink) ink else if (night) dark else light
    val bg          = pick(0xFFF5F3EE.toInt(), 0xFF1E2024.toInt(), 0xFFFFFFFF.toInt())
    val card        = pick(0xFFFBFAF7.toInt(), 0xFF26292E.toInt(), 0xFFFFFFFF.toInt())
    val text        = pick(0xFF1B1F2A.toInt(), 0xFFE8E6E1.toInt(), 0xFF000000.toInt())
    val sub         = pick(0xFF5B6070.toInt(), 0xFFA3A7B0.toInt(), 0xFF000000.toInt())
    val line        = pick(0xFFD9D5CB.toInt(), 0xFF3A3E45.toInt(), 0xFF000000.toInt())
    /** 控件色 */
    val ctrl        = pick(0xFF7D786D.toInt(), 0xFF7A7F89.toInt(), 0xFF000000.toInt())
    /** 强调色 */
    val accent      = pick(0xFF2B3F8C.toInt(), 0xFF9DB0F5.toInt(), 0xFF000000.toInt())
    /** 浅 chip 底（#ECE9E1） */
    val chip        = pick(0xFFECE9E1.toInt(), 0xFF33363C.toInt(), 0xFFFFFFFF.toInt())
    /** surf=卡面色（同 card）  raise=抬升面  track=轨道底 */
    val surf        = pick(0xFFFBFAF7.toInt(), 0xFF26292E.toInt(), 0xFFFFFFFF.toInt())
    val raise       = pick(0xFFFFFFFF.toInt(), 0xFF3A3E45.toInt(), 0xFF000000.toInt())
    val track       = pick(0xFFEAE7DF.toInt(), 0xFF2C2F35.toInt(), 0xFFFFFFFF.toInt())
    /** 分隔线颜色：半透明细线色；墨水屏为黑。 */
    val hair        = pick(0x141B1F2A, 0x17E8E6E1, 0xFF000000.toInt())
    /** 强调色上的文字色：亮屏白/暗屏暗块上深字 */
    val onAccent    = if (!night) 0xFFFFFFFF.toInt() else 0xFF1E2024.toInt()
    /** 抬升面上的字色：eink 白，其余 = text。 */
    val onRaise     = if (eink) 0xFFFFFFFF.toInt() else text

    /**
     * Returns the border width in pixels: 2dp on e-ink, 1dp otherwise.
     */
    fun bw(ctx: Context) = dp(ctx, if (eink) 2 else 1)
}
