/*
 * Holds fixed package-name sets that sort foreground apps into blocked, title-from-window,
 * readable-node, ignored and default-reader groups, plus a table of display names. isBlocked
 * checks the exact set before the keyword regex. label resolves a name from the static table
 * first, then a cache, then the package manager, and caches whatever that lookup returns.
 */
package com.belvoto.app

/**
 * App 分类：屏蔽（敏感）/ 窗口标题 / 可读节点 / 忽略的前台 / 默认阅读器，以及常见 App 的显示名称。
 */
object KnownApps {

    // ── 屏蔽 ──
    private val sensitive = Regex(
        "bank|pay|wallet|alipay|unionpay|securit|stock|finance|wealth|fund|insur|" +
            "password|passwd|keepass|bitwarden|1password|lastpass|dashlane|enpass|" +
            "authenticator|otp|2fa|vault|keychain|" +
            "cmbchina|icbc|ccb|abchina|boc|bankcomm|psbc|cib|spdb|citic|pingan|webank|mybank|" +
            "huatai|gtja|eastmoney|tonghuashun|hexin|futu|tiger|" +
            "binance|okx|mexc|huobi|coinbase|metamask", RegexOption.IGNORE_CASE)

    /**
     * Blocked by exact match in addition to the regex, because none of these four names contains
     * any of its keywords.
     */
    private val sensitiveExact = setOf(
        "com.android.settings", "com.android.phone",
        "com.android.dialer", "com.google.android.dialer")

    // ── 从窗口标题取标题 ──
    val titleFromWindow = setOf(
        "com.xrz.ebook",
    )

    // ── 可读节点的阅读器（微信读书）──
    val readableNodes = setOf(
        "com.tencent.weread",
        "com.tencent.weread.eink",
    )

    // ── 忽略的前台（系统/悬浮助手）──
    val ignoredForeground = setOf(
        "com.android.systemui",
        "com.coloros.floatassistant",
        "com.coloros.gesture",
        "android",
    )

    /**
     * Null counts as not blocked. Otherwise the exact set is checked first. After that the regex
     * is searched anywhere in the name and ignores case, so a package such as com.Example.PayHub
     * matches on "Pay".
     */
    fun isBlocked(pkg: String?): Boolean {
        if (pkg == null) return false
        if (pkg in sensitiveExact) return true
        return sensitive.containsMatchIn(pkg)
    }

    // 默认白名单
    val defaultReaders = setOf(
        "com.tencent.weread",
        "com.tencent.weread.eink",
        "com.chaozh.iReaderFree",
        "com.chaozh.iReader",
        "com.qq.reader",
        "com.xrz.ebook",
        "com.android.chrome",
        "com.heytap.browser",
        "com.b300.xrz.web",
    )

    /**
     * label checks this table before any package-manager lookup, and several packages can share
     * one display name.
     */
    val names = mapOf(
        "com.tencent.weread" to "微信读书",
        "com.tencent.weread.eink" to "微信读书",
        "com.chaozh.iReaderFree" to "掌阅",
        "com.chaozh.iReader" to "掌阅",
        "com.qq.reader" to "QQ阅读",
        "com.xrz.ebook" to "xReader",
        "com.android.chrome" to "Chrome",
        "com.heytap.browser" to "浏览器",
        "com.b300.xrz.web" to "浏览器",
        "com.sina.weibo" to "微博",
        "com.xingin.xhs" to "小红书",
        "com.twitter.android" to "X（Twitter）",
        "com.zhihu.android" to "知乎",
        "com.tencent.mm" to "微信",
        "com.douban.frodo" to "豆瓣",
        "com.ss.android.article.news" to "今日头条",
        "tv.danmaku.bili" to "哔哩哔哩",
        "com.ss.android.ugc.aweme" to "抖音",
        "com.ruguoapp.jike" to "即刻",
        "org.telegram.messenger" to "Telegram",
        "com.reddit.frontpage" to "Reddit",
        "com.google.android.gm" to "Gmail",
        "com.tencent.androidqqmail" to "QQ邮箱",
        "com.microsoft.emmx" to "Edge",
        "com.UCMobile" to "UC浏览器",
        "com.quark.browser" to "夸克",
        "com.tencent.mtt" to "QQ浏览器",
        "com.medium.reader" to "Medium",
        "com.netease.newsreader.activity" to "网易新闻",
        "com.tencent.news" to "腾讯新闻",
    )

    /**
     * Holds labels fetched from the package manager, including the fallback text, so a package
     * whose lookup failed is not queried again.
     */
    private val labelCache = HashMap<String, String>()

    fun label(pkg: String?): String {
        if (pkg == null) return "当前 App"
        names[pkg]?.let { return it }
        labelCache[pkg]?.let { return it }
        // A missing package or any exception thrown during the lookup yields the generic fallback
        // text, which is then cached like a real label.
        val l = runCatching {
            val pm = App.instance.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault("当前 App")
        labelCache[pkg] = l
        return l
    }
}
