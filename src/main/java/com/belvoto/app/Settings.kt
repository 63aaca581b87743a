/*
 * Persists account, reading-profile, appearance and reader-app preferences in one private
 * SharedPreferences file named "settings". Each property reads its key on every access and falls
 * back to a default, and setters write through apply(). Nothing is cached in the object, so
 * separate Settings instances see the same values. readerProfile combines the depth, familiar,
 * unfamiliar and note fields into one text. isEinkDevice supplies both the font-size default and
 * the automatic eink choice.
 */
package com.belvoto.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

class Settings(ctx: Context) {
    private val sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // ---- 用户系统 ----
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) { sp.edit().putString("token", v).apply() }
    /**
     * Login state comes only from the token, so an empty or whitespace-only token counts as logged
     * out.
     */
    val loggedIn: Boolean get() = token.isNotBlank()
    /**
     * Balance and masked phone are removed along with the token. deviceId, consent and all reading
     * settings survive logout.
     */
    fun logout() { sp.edit().remove("token").remove("balance").remove("phone_masked").apply() }
    /** 本机匿名设备 ID：首次读取时生成并保存。 */
    val deviceId: String
        get() = sp.getString("device_id", null) ?: UUID.randomUUID().toString().replace("-", "").also {
            // A UUID with its dashes removed gives 32 hex characters. It is stored on first read
            // so that later reads return the same id.
            sp.edit().putString("device_id", it).apply()
        }

    /** 是否已同意数据外发。 */
    var dataConsent: Boolean
        get() = sp.getBoolean("data_consent", false)
        set(v) { sp.edit().putBoolean("data_consent", v).apply() }

    /** 是否已向后端上报过安装量。 */
    var installReported: Boolean
        get() = sp.getBoolean("install_reported", false)
        set(v) { sp.edit().putBoolean("install_reported", v).apply() }

    /**
     * logout removes this key, so afterwards it reads -1 again; callers must tell that apart from
     * a real zero balance.
     */
    var balance: Int
        get() = sp.getInt("balance", -1)   // -1 = 未获取
        set(v) { sp.edit().putInt("balance", v).apply() }
    var phoneMasked: String
        get() = sp.getString("phone_masked", "") ?: ""
        set(v) { sp.edit().putString("phone_masked", v).apply() }

    // ---- 解读参数 ----
    /** 解读模式，默认 balanced。 */
    var mode: String
        get() = sp.getString("mode", "balanced") ?: "balanced"
        set(v) { sp.edit().putString("mode", v).apply() }

    /**
     * An empty string means no level chosen. Any value other than the three labels readerProfile
     * recognises adds no depth sentence.
     */
    var depthLevel: String
        get() = sp.getString("depth_level", "") ?: ""
        set(v) { sp.edit().putString("depth_level", v).apply() }

    /**
     * Trimming in the setter makes whitespace-only input store as empty, so readerProfile skips
     * it.
     */
    var familiar: String
        get() = sp.getString("familiar", "") ?: ""
        set(v) { sp.edit().putString("familiar", v.trim()).apply() }
    var unfamiliar: String
        get() = sp.getString("unfamiliar", "") ?: ""
        set(v) { sp.edit().putString("unfamiliar", v.trim()).apply() }
    /**
     * Trimming happens before take(100), so surrounding spaces don't use up the limit. The cut
     * counts UTF-16 chars.
     */
    var profileNote: String   // 一句话自由补充（如「正在读老子」「写毕业论文用这本」），最多 100 字
        get() = sp.getString("profile_note", "") ?: ""
        set(v) { sp.edit().putString("profile_note", v.trim().take(100)).apply() }

    // ---- 外观 ----
    var fontSp: Int
        get() = sp.getInt("font_sp", if (isEinkDevice()) 18 else 17)
        set(v) { sp.edit().putInt("font_sp", v.coerceIn(14, 22)).apply() }
    /**
     * Any stored value other than "on" or "off" falls back to device detection in eink.
     */
    var einkSetting: String   // "auto" | "on" | "off"
        get() = sp.getString("eink", "auto") ?: "auto"
        set(v) { sp.edit().putString("eink", v).apply() }
    /**
     * Computed on every read, so a change to einkSetting takes effect at once.
     */
    val eink: Boolean
        get() = when (einkSetting) {
            "on" -> true; "off" -> false
            else -> isEinkDevice()
        }

    var webVerify: Boolean
        get() = sp.getBoolean("web_verify", true)
        set(v) { sp.edit().putBoolean("web_verify", v).apply() }

    var autoExploreOnCopy: Boolean
        get() = sp.getBoolean("auto_copy", true)
        set(v) { sp.edit().putBoolean("auto_copy", v).apply() }

    /** 气泡出现范围，默认 all。 */
    var bubbleScope: String
        get() = sp.getString("bubble_scope", "all") ?: "all"
        set(v) { sp.edit().putString("bubble_scope", v).apply() }

    // ---- 阅读器白名单 ----
    var readerApps: Set<String>
        get() = sp.getString("reader_apps", null)
            ?.split(",")?.filter { it.isNotBlank() }?.toSet()
            ?: KnownApps.defaultReaders
        set(v) { sp.edit().putString("reader_apps", v.joinToString(",")).apply() }

    /** 按阅读器包名记忆的书名。 */
    fun bookTitle(pkg: String): String = sp.getString("book_$pkg", "") ?: ""
    /**
     * The key carries the package name, so each reader app keeps its own title. An empty title is
     * stored as empty rather than removed.
     */
    fun setBookTitle(pkg: String, title: String) {
        sp.edit().putString("book_$pkg", title.trim()).apply()
    }

    // ---- 其它 ----
    var onboarded: Boolean
        get() = sp.getBoolean("onboarded", false)
        set(v) { sp.edit().putBoolean("onboarded", v).apply() }
    var bubblePaused: Boolean
        get() = sp.getBoolean("bubble_paused", false)
        set(v) { sp.edit().putBoolean("bubble_paused", v).apply() }

    /**
     * 生成"读者画像"文本。
     * @param depthOverride 本次覆盖的档位（不落盘）；传 null 用已保存的档位。
     */
    fun readerProfile(depthOverride: String? = null): String {
        // Sentences are added in a fixed order (depth, familiar, unfamiliar, note) and joined with
        // no separator, since each ends in a full stop.
        val parts = mutableListOf<String>()
        // The override applies only to this call. For example, override "适中" with familiar "物理"
        // yields "讲解深浅：适中。熟悉：物理。".
        when (depthOverride ?: depthLevel) {
            "通俗入门" -> parts.add("讲解深浅：通俗入门，少用术语，多用生活中的例子。")
            "适中" -> parts.add("讲解深浅：适中。")
            "专业深入" -> parts.add("讲解深浅：专业深入，可以使用专业术语和较完整的推导。")
        }
        if (familiar.isNotBlank()) parts.add("熟悉：" + familiar + "。")
        if (unfamiliar.isNotBlank()) parts.add("不熟悉：" + unfamiliar + "。")
        if (profileNote.isNotBlank()) parts.add("补充：" + profileNote + "。")
        // When no field contributes, a default audience instruction is returned instead of an
        // empty string.
        if (parts.isEmpty()) return "未提供。按受过高等教育、但不是该领域专业人士的读者来讲。"
        return parts.joinToString("")
    }

    companion object {
        /**
         * Case-insensitive match against Build model, manufacturer and brand. It gives fontSp its
         * default of 18 instead of 17 and decides eink in "auto" mode.
         */
        fun isEinkDevice(): Boolean {
            val m = Build.MODEL
            val maker = Build.MANUFACTURER
            val brand = Build.BRAND
            return m.equals("T1", true) || maker.contains("Allwinner", true) ||
                    brand.contains("boox", true) || maker.contains("onyx", true)
        }
    }
}
