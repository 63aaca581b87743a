/*
 * Supplies typefaces. The serif is a bundled font loaded once, falling back to the system bold
 * serif if loading throws. The medium, regular and bold faces are system sans.
 */
package com.belvoto.app

import android.graphics.Typeface
import android.os.Build

/**
 * 字体：衬线用 app 自带的 [R.font.serif_sc_600]，加载失败时退回系统衬线粗体；
 * UI 用系统 sans。
 */
object Fonts {
    /** 衬线字体；weight 不影响结果，所有字重共用同一个字体对象。 */
    fun serif(weight: Int = 600): Typeface = bundledSerif

    /**
     * Loaded on the first serif() call, so App.instance must be set before then.
     */
    private val bundledSerif: Typeface by lazy {
        runCatching { App.instance.resources.getFont(R.font.serif_sc_600) }
            .getOrElse { Typeface.create(Typeface.SERIF, Typeface.BOLD) }
    }

    /** 中等字重 sans：API 28+ 用 500 字重，更低版本用 sans-serif-medium。 */
    val medium: Typeface get() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(Typeface.DEFAULT, 500, false)
        else Typeface.create("sans-serif-medium", Typeface.NORMAL)

    val regular: Typeface get() = Typeface.DEFAULT
    val bold: Typeface get() = Typeface.DEFAULT_BOLD
}
