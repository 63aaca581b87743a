package com.belvoto.app

import android.animation.ValueAnimator
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.math.abs

class OverlayService : Service() {

    companion object {
        const val ACTION_EXPLORE = "explore"
        const val ACTION_STOP = "stop"
        const val ACTION_PROJECTION = "projection"
        const val EXTRA_TEXT = "text"
        const val EXTRA_PKG = "pkg"
        const val EXTRA_CODE = "code"
        const val EXTRA_DATA = "data"

        @Volatile
        var instance: OverlayService? = null

        /**
         * setClass makes any passed intent target this service, whatever it was built for.
         */
        fun start(ctx: Context, i: Intent = Intent(ctx, OverlayService::class.java)) {
            i.setClass(ctx, OverlayService::class.java)
            ctx.startForegroundService(i)
        }
    }

    lateinit var wm: WindowManager
    lateinit var card: CardWindow
        private set
    var current: Session? = null
        private set

    private val main = App.main
    private val settings = App.settings

    private val bubbleWin get() = dp(68) // window size (gives every transform headroom)
    private val bubbleInset get() = (bubbleWin - dp(48)) / 2 // the visible bubble is 48dp
    private var bubble: BubbleView? = null
    private var bubbleLp: WindowManager.LayoutParams? = null
    private var bubbleMover: ValueAnimator? = null
    private var bubbleSide = "right"
    private var dozing = false
    private var lastExplored = ""
    private var lastExploredAt = 0L
    private var clipListener: ClipboardManager.OnPrimaryClipChangedListener? = null

    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    @Volatile private var lastFrame: Bitmap? = null
    @Volatile private var lastCopyAt = 0L
    @Volatile private var wantFrame = false
    private var overlaysHidden = false
    private val frameThread = HandlerThread("frames").apply { start() }
    private val frameHandler = Handler(frameThread.looper)

    private val dozeRunnable = Runnable { doze() } // half-hides the bubble after 3s idle
    private fun screenW() = resources.displayMetrics.widthPixels
    private fun screenH() = resources.displayMetrics.heightPixels
    /**
     * The window is 68dp with a 10dp inset on each side of the 48dp bubble. Docked left, x = -10dp
     * + 8dp = -2dp, so the visible bubble sits 8dp from the edge. Docked right, the bubble also
     * ends 8dp from the edge.
     */
    private fun dockedX() = if (bubbleSide == "left") -bubbleInset + dp(8) else screenW() - bubbleWin + bubbleInset - dp(8)
    /**
     * Half the window, 34dp, goes off screen, so about half of the 48dp bubble stays visible.
     */
    private fun dozeX() = if (bubbleSide == "left") -bubbleWin / 2 else screenW() - bubbleWin / 2
    /**
     * On a screen shorter than the window, the upper bound would fall below 0. Flooring it at 0
     * keeps the range valid.
     */
    private fun clampY(y: Int) = y.coerceIn(0, (screenH() - bubbleWin).coerceAtLeast(0))

    override fun onCreate() {
        super.onCreate()
        instance = this
        wm = getSystemService(WindowManager::class.java)
        card = CardWindow(this)
        ContextCapture.preloadOcr() // warm the OCR engine

        // Android 9 and below: copies trigger exploration.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            val cm = getSystemService(ClipboardManager::class.java)
            val listener = ClipboardManager.OnPrimaryClipChangedListener {
                val pkg = ExploreA11yService.lastPackage
                // With the accessibility service on, a copy outside the reader apps only pulses the bubble.
                if (!KnownApps.isBlocked(pkg)) {
                    val readerHandled = ExploreA11yService.instance != null && pkg !in settings.readerApps
                    when {
                        readerHandled -> pulseBubble()
                        settings.autoExploreOnCopy -> {
                            val text = runCatching {
                                cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()
                            }.getOrNull()
                            // The 300ms delay gives the copy time to settle before exploring.
                            if (!text.isNullOrBlank()) main.postDelayed({ explore(text, pkg) }, 300)
                        }
                    }
                }
            }
            clipListener = listener
            cm.addPrimaryClipChangedListener(listener)
        }
    }

    override fun onDestroy() {
        clipListener?.let { getSystemService(ClipboardManager::class.java).removePrimaryClipChangedListener(it) }
        card.close()
        main.removeCallbacks(dozeRunnable)
        bubbleMover?.cancel()
        bubble?.let { runCatching { wm.removeView(it) } }
        stopProjection()
        // The thread quits after stopProjection, because the reader and the virtual display post
        // to frameHandler.
        frameThread.quitSafely()
        instance = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopSelf()
                return START_NOT_STICKY
            }

            ACTION_EXPLORE -> {
                startFg(hasProjection())
                showBubble()
                intent.getStringExtra(EXTRA_TEXT)?.takeIf { it.isNotBlank() }?.let { text ->
                    explore(text, intent.getStringExtra(EXTRA_PKG), force = true)
                }
            }

            ACTION_PROJECTION -> {
                // The foreground service has to carry the media-projection type before
                // getMediaProjection is called, so startFg runs before startProjection.
                startFg(hasProjection = true)
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(EXTRA_DATA)?.let {
                    startProjection(intent.getIntExtra(EXTRA_CODE, 0), it)
                }
                showBubble()
            }

            else -> {
                startFg(hasProjection())
                showBubble()
            }
        }
        // STOP returns earlier with NOT_STICKY, so only the running modes ask to be restarted.
        return START_STICKY
    }

    private fun startFg(hasProjection: Boolean) {
        val openPi = PendingIntent.getActivity(
            this, 2, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val stopPi = PendingIntent.getService(
            this, 1, Intent(this, OverlayService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(this, App.CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_mole)
            .setColor(getColor(R.color.brand_indigo))
            .setContentTitle("Digwhy 已就绪")
            .setContentText("复制文字或点小鼹鼠浮标即可解释")
            .setContentIntent(openPi)
            .addAction(Notification.Action.Builder(null, "停止", stopPi).build())
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
                    // The media-projection type is added only when a projection is held or is
                    // about to be started. Otherwise only special use is declared.
                    if (hasProjection) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0
            startForeground(1, n, type)
        } else {
            startForeground(1, n)
        }
    }

    // --- Bubble -------------------------------------------------------------

    private fun showBubble() {
        // Only one bubble window exists at a time, and none is added without overlay permission.
        if (bubble != null || !android.provider.Settings.canDrawOverlays(this)) return
        val prefs = getSharedPreferences("bubble", MODE_PRIVATE)
        // No saved side: derive it from a saved x if there is one, otherwise dock right.
        bubbleSide = prefs.getString("side", null)
            ?: if (prefs.contains("x") && prefs.getInt("x", 0) + dp(26) < screenW() / 2) "left" else "right"
        val b = BubbleView(this)
        val lp = WindowManager.LayoutParams(
            bubbleWin, bubbleWin, // headroom: the press animation never clips
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )
        lp.gravity = Gravity.TOP or Gravity.START
        lp.x = dockedX()
        // saved y, or 40% down the screen by default
        lp.y = clampY(prefs.getInt("y", screenH() * 2 / 5))

        var downX = 0f; var downY = 0f; var winX = 0; var winY = 0
        var moved = false; var downAt = 0L
        b.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    main.removeCallbacks(dozeRunnable)
                    if (dozing) wake()
                    downX = e.rawX; downY = e.rawY
                    winX = dockedX(); winY = lp.y
                    downAt = SystemClock.uptimeMillis(); moved = false
                    b.held = true
                }

                MotionEvent.ACTION_MOVE -> {
                    // Movement has to exceed 6dp before a touch counts as a drag. Smaller jitter
                    // still counts as a tap.
                    if (!moved && (abs(e.rawX - downX) > dp(6) || abs(e.rawY - downY) > dp(6))) {
                        moved = true; b.held = false
                        bubbleMover?.cancel()
                    }
                    if (moved) {
                        lp.x = winX + (e.rawX - downX).toInt()
                        lp.y = clampY(winY + (e.rawY - downY).toInt())
                        updateBubble()
                    }
                }

                // CANCEL ends a drag like UP does, but it never fires a tap or a long press.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    b.held = false
                    if (moved) {
                        // snap to the nearest edge
                        bubbleSide = if (lp.x + bubbleWin / 2 < screenW() / 2) "left" else "right"
                        getSharedPreferences("bubble", MODE_PRIVATE).edit()
                            .putString("side", bubbleSide).putInt("y", lp.y).apply()
                        moveBubbleTo(dockedX())
                    } else if (e.actionMasked == MotionEvent.ACTION_UP) {
                        // tap explores; long-press opens the app
                        if (SystemClock.uptimeMillis() - downAt > 600) {
                            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } else onBubbleTap()
                    }
                    scheduleDoze()
                }
            }
            true
        }
        wm.addView(b, lp)
        bubble = b
        bubbleLp = lp
        onForegroundChanged(ExploreA11yService.lastPackage) // apply the scope/blocklist visibility rules
        scheduleDoze()
    }

    private fun updateBubble() {
        val b = bubble ?: return
        val lp = bubbleLp ?: return
        // Animator updates can arrive after the view is removed. Updating a detached view would
        // throw, so those updates are skipped.
        if (b.isAttachedToWindow) runCatching { wm.updateViewLayout(b, lp) }
    }

    /** Slides the bubble to [targetX]; jumps there directly on e-ink or with animations off. */
    private fun moveBubbleTo(targetX: Int) {
        val lp = bubbleLp ?: return
        bubbleMover?.cancel()
        if (settings.eink || !ValueAnimator.areAnimatorsEnabled()) {
            lp.x = targetX
            updateBubble()
            return
        }
        bubbleMover = ValueAnimator.ofInt(lp.x, targetX).apply {
            duration = 200
            addUpdateListener {
                lp.x = it.animatedValue as Int
                updateBubble()
            }
            start()
        }
    }

    //  Dozing

    private fun scheduleDoze() {
        main.removeCallbacks(dozeRunnable)
        main.postDelayed(dozeRunnable, 3000)
    }

    private fun doze() {
        val b = bubble ?: return
        // A busy bubble never dozes. trackBusy clears busy and schedules the doze again.
        if (dozing || b.busy) return
        dozing = true
        moveBubbleTo(dozeX())
        if (!settings.eink) b.animate().alpha(0.6f).setDuration(200).start() // e-ink keeps the bubble solid
    }

    private fun wake() {
        val b = bubble ?: return
        if (!dozing) return
        dozing = false
        moveBubbleTo(dockedX())
        b.animate().cancel() // a queued fade-to-0.6 must not land after the wake
        b.alpha = 1f
    }

    /** Keep the bubble awake and busy until [until] holds (by default: the quick stage is done). */
    private fun trackBusy(s: Session, until: () -> Boolean = { s.quickDone }) {
        val b = bubble ?: return
        main.removeCallbacks(dozeRunnable)
        wake()
        b.busy = true
        // safety and idle refer to each other, so idle is declared first and assigned after safety
        // exists.
        lateinit var idle: () -> Unit
        // time out on our OWN session, not current — a newer explore must not leave us spinning forever
        val safety = Runnable {
            s.unlisten(idle)
            // If a newer session has taken over, its own trackBusy owns the busy flag, so this one
            // only stops listening and leaves the flag alone.
            if (current === s || current == null) {
                b.busy = false; scheduleDoze()
            }
        }
        idle = {
            if (until() || current !== s) {
                main.removeCallbacks(safety)
                safety.run() // resolved, or a newer explore took over
            }
        }
        s.listen(idle)
        main.postDelayed(safety, 120_000) // 2-min safety net
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val lp = bubbleLp ?: return
        bubbleMover?.cancel()
        // A rotation changes the screen width. Because x is absolute, it is recomputed for the
        // current side and state.
        lp.x = if (dozing) dozeX() else dockedX() // gravity is top|start: x is absolute
        lp.y = clampY(lp.y)
        updateBubble()
    }

    //  Visibility by foreground app

    fun onForegroundChanged(pkg: String?) {
        val b = bubble ?: return
        // Without the accessibility service, or with no known foreground app, the bubble always
        // shows. The app itself and the launcher hide it.
        val show = ExploreA11yService.instance == null || pkg == null || (
                !KnownApps.isBlocked(pkg) && pkg != packageName && pkg != launcherPkg &&
                        (settings.bubbleScope == "all" || pkg in settings.readerApps))
        // overlaysHidden is checked when the post runs, so a hide requested in between wins.
        main.post { if (!overlaysHidden) b.visibility = if (show) View.VISIBLE else View.GONE }
    }

    private val launcherPkg: String? by lazy {
        runCatching {
            packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0
            )?.activityInfo?.packageName
        }.getOrNull()
    }

    /** Hides or shows the bubble and the card, e.g. while the screen is captured. */
    fun setOverlaysHidden(hidden: Boolean) {
        overlaysHidden = hidden
        // INVISIBLE keeps the bubble's layout in place while it is hidden. Showing it again
        // re-applies the per-app rules.
        bubble?.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
        card.hidden = hidden
        if (!hidden) onForegroundChanged(ExploreA11yService.lastPackage)
    }

    /** Brief bubble pulse (bubble visibility handled by onForegroundChanged). */
    fun pulseBubble() {
        val b = bubble ?: return
        main.post {
            wake()
            b.animate().cancel() // a doze mid-flight must not strand the bubble at 0.6
            b.alpha = 1f; b.scaleX = 1.3f; b.scaleY = 1.3f
            main.postDelayed({ b.scaleX = 1f; b.scaleY = 1f }, 400)
            scheduleDoze()
        }
    }

    //  Bubble tap

    /** Tap: explore fresh clipboard text, else read this page. */
    private fun onBubbleTap() {
        if (card.isMinimized) {
            card.restore()
            return
        }
        if (KnownApps.isBlocked(ExploreA11yService.lastPackage)) {
            toast("为保护账号安全，这个 App 里不能使用")
            return
        }
        readClipboard { text, age ->
            val pkg = ExploreA11yService.lastPackage
            // A tap explores clipboard text only if it was copied within the last minute and was
            // not explored in the last 10 minutes.
            if (text != null && text.isNotBlank() && age in 0L..60_000L && !isRecentDuplicate(text)) explore(text, pkg)
            else explorePage(pkg) // no fresh copy: read the visible page
        }
    }

    /** A copy was clicked: pulse the bubble; auto-explore only in reader apps. */
    fun onCopyClicked(pkg: String) {
        // Below Android 10, the clipboard listener in onCreate handles copies, so this path does
        // nothing there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || KnownApps.isBlocked(pkg)) return
        pulseBubble()
        if (settings.autoExploreOnCopy && pkg in settings.readerApps) {
            main.postDelayed({
                readClipboard { text, age ->
                    if (!text.isNullOrBlank() && age in 0L..5_000L) explore(text, pkg)
                }
            }, 400)
        }
    }

    /**
     * Read the clipboard through a tiny focusable overlay view, read on its first window focus;
     * 1.2s safety timeout. Reports text and its age — freshness gates auto-explore.
     */
    private fun readClipboard(cb: (String?, Long) -> Unit) {
        // The first window focus and the 1.2s timeout both try to finish the read. This flag makes
        // sure the callback and removeView happen only once.
        var done = false
        val probe = object : View(this) {
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                super.onWindowFocusChanged(hasFocus)
                if (hasFocus && !done) {
                    done = true
                    finishRead(this, cb)
                }
            }
        }
        // The probe is left focusable on purpose, because on Android 10 and above only the app
        // with input focus can read the clipboard. FLAG_NOT_TOUCH_MODAL lets touches outside the
        // 1x1 view pass through.
        val lp = WindowManager.LayoutParams(
            1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT
        )
        lp.gravity = Gravity.TOP or Gravity.START
        // If adding the probe fails, it never gets focus. The timeout below still reads the
        // clipboard and calls back.
        runCatching { wm.addView(probe, lp) }
        main.postDelayed({ if (!done) { done = true; finishRead(probe, cb) } }, 1200)
    }

    private fun finishRead(probe: View, cb: (String?, Long) -> Unit) {
        val clip = runCatching { getSystemService(ClipboardManager::class.java).primaryClip }.getOrNull()
        runCatching { wm.removeView(probe) }
        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
        val ts = clip?.description?.timestamp ?: 0L
        // A clip with no timestamp reports an age of 0, so callers treat it as fresh. A clock
        // change can produce a negative age, which the callers' 0-based ranges reject.
        cb(text, if (ts > 0) System.currentTimeMillis() - ts else 0)
    }

    /** Did we already explore this exact text in the last 10 min? */
    private fun isRecentDuplicate(text: String) =
        text.trim() == lastExplored && SystemClock.elapsedRealtime() - lastExploredAt < 600_000

    /**
     * [parent]: a follow-up explored from a parent session's answer; the parent's answer
     * stands in for the screen text.
     */
    fun explore(
        raw: String, pkg: String?, force: Boolean = false, parent: Session? = null
    ) {
        // Input is trimmed and capped at 2000 characters. lastExplored stores this trimmed form,
        // which isRecentDuplicate compares against.
        val text = raw.trim().take(2000)
        if (text.isEmpty()) return
        if (!force && isRecentDuplicate(text)) {
            current?.let { card.show(it) } // already explored: show the current card again
            return
        }
        if (!settings.loggedIn) {
            toast("请先登录 Digwhy")
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        lastExplored = text
        lastExploredAt = SystemClock.elapsedRealtime()

        // The previous session's pipeline is released before current is replaced.
        current?.let { Pipeline.release(it.id) }

        // Book title: this app's mapped title wins; otherwise the title the accessibility service saw.
        val book = settings.bookTitle(pkg ?: "").ifBlank { (pkg?.let { ExploreA11yService.titles[it] } ?: "") }
        val ctx = if (parent == null) {
            ReadingContext(
                selection = text,
                pkg = pkg,
                appLabel = KnownApps.label(pkg),
                book = book
            )
        } else {
            // follow-up from a parent answer
            ReadingContext(
                selection = text,
                pkg = parent.ctx.pkg,
                appLabel = parent.ctx.appLabel,
                book = parent.ctx.book,
                paragraph = "",
                screenText = "",
                source = "上一级回答",
                parentPath = (parent.ctx.parentPath.ifBlank { parent.ctx.selection.take(16) })
                        + " › " + text.take(16),
                parentQuestion = parent.plan?.optString("core_question").orEmpty()
            )
        }
        val session = Session(UUID.randomUUID().toString(), System.currentTimeMillis(), ctx)
        current = session
        trackBusy(session)
        // The pipeline waits on this gate until the screen context is in.
        val gate = CountDownLatch(1)
        val pipeline = Pipeline(session, gate)
        Pipeline.register(session, pipeline)
        if (parent != null) {
            // Parent's answers stand in for the screen text this time.
            val parentCards = (parent.quick + "\n\n" + parent.deep).trim()
            ctx.paragraph = ContextCapture.paragraphAround(text, parentCards)
            ctx.screenText = "【上一级回答】\n" + parentCards.take(2000) +
                    "\n【原书段落】\n" + parent.ctx.paragraph
            gate.countDown() // no OCR needed — release the gate
            card.show(session)
            pipeline.start()
            return
        }
        session.ocrPending = true
        // The first callback shows the card and starts the pipeline, which then waits on the gate.
        // The second fills the context and opens the gate.
        ContextCapture.capture(text, pkg, {
            card.show(session)
            pipeline.start()
        }, { screen, source, bookFromOcr ->
            ctx.screenText = ContextCapture.trimAround(text, screen)
            ctx.paragraph = ContextCapture.paragraphAround(text, screen)
            ctx.source = source
            if (ctx.book.isBlank() && bookFromOcr.isNotBlank()) ctx.book = bookFromOcr
            session.ocrPending = false
            gate.countDown()
            session.changed()
        })
    }

    fun retry(s: Session, stage: Pipeline.Stage) {
        if (!Pipeline.of(s).retry(stage)) {
            // The pipeline refuses a retry it can no longer run, and no busy tracking starts in
            // that case.
            toast("这一步不能再重试了，请重新探索")
            return
        }
        when (stage) {
            Pipeline.Stage.QUICK -> trackBusy(s) { s.quickDone }
            Pipeline.Stage.DEEP -> trackBusy(s) { s.deepDone }
            Pipeline.Stage.CHAT -> Unit // no visible spinner behind this one
        }
    }

    /** 重新探索: same selection, with the user's hint put in front of the paragraph. */
    fun reexplore(old: Session, hint: String) {
        Pipeline.release(old.id)
        startPrepared(old.ctx.copy(paragraph = hint + "\n" + old.ctx.paragraph))
    }

    /** 补充段落: read the current page again and add it to the old screen text. */
    fun supplement(old: Session) {
        ContextCapture.capture(null, old.ctx.pkg, {}, { screen, _, _ ->
            if (screen.isBlank()) {
                toast("这一页读不到文字")
            } else {
                Pipeline.release(old.id)
                // Each page is capped at 2500 characters, so the combined screen text stays under
                // about 5000 characters plus the labels.
                startPrepared(old.ctx.copy(screenText = "【补充的一页】\n" + screen.take(2500) +
                        "\n【原来那页】\n" + old.ctx.screenText.take(2500)))
            }
        })
    }

    private fun startPrepared(ctx: ReadingContext) {
        val session = Session(UUID.randomUUID().toString(), System.currentTimeMillis(), ctx)
        current = session
        trackBusy(session)
        // A latch of 0 is already open, because the context was prepared up front and no capture
        // is awaited.
        val pipeline = Pipeline(session, CountDownLatch(0))
        Pipeline.register(session, pipeline)
        card.show(session)
        pipeline.start()
    }

    /** Reads the visible page and lets the user pick a passage to explore. */
    fun explorePage(pkg: String?) {
        ContextCapture.capture(null, pkg, {}, { screen, _, bookFromOcr ->
            when {
                screen.isBlank() -> toast("这一页读不到文字，请复制后再点我")
                else -> {
                    // Book: app mapping wins; else the accessibility titles; else this page's OCR title
                    val book = settings.bookTitle(pkg ?: "")
                        .ifBlank { pkg?.let { ExploreA11yService.titles[it] } ?: bookFromOcr }
                    card.showPage(screen, pkg, book) { picked ->
                        explore(picked, pkg, force = true)
                    }
                }
            }
        })
    }

    // --- Helpers --------------------------------------------------------------------------

    fun toast(s: String) = main.post { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // --- Screen capture -------------------------------------

    fun hasProjection() = projection != null

    /** Starts mirroring the screen into an ImageReader with the granted projection. */
    private fun startProjection(code: Int, data: Intent) {
        // Any earlier projection is torn down first, so only one reader and one display exist.
        stopProjection()
        val mp = runCatching {
            getSystemService(MediaProjectionManager::class.java).getMediaProjection(code, data)
        }.getOrNull() ?: return
        mp.registerCallback(object : MediaProjection.Callback() {
            // the projection was stopped from outside: release our side on the main thread
            override fun onStop() {
                // stopProjection touches fields also used on the main thread, so the release is
                // posted there, and only while this projection is still the one held.
                main.post { if (projection === mp) stopProjection() }
            }
        }, main)
        val m = resources.displayMetrics
        // The reader holds at most 2 images. acquireLatestImage drops older ones, and closing
        // every acquired image is what keeps new frames flowing.
        val r = ImageReader.newInstance(m.widthPixels, m.heightPixels, PixelFormat.RGBA_8888, 2)
        // copy a frame only when one is wanted, or at most every 1.5s
        r.setOnImageAvailableListener({ ir ->
            var img: android.media.Image? = null
            try {
                img = runCatching { ir.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
                val now = SystemClock.elapsedRealtime()
                // The listener runs for every mirrored frame. Copying happens only while grabFrame
                // has asked for a frame, or when the last copy is more than 1.5s old, which keeps
                // idle capture cheap.
                if (wantFrame || now - lastCopyAt > 1500) {
                    val plane = img.planes[0]
                    // Rows in the image buffer can be padded past the visible width, so the bitmap
                    // is made rowStride / pixelStride pixels wide to take the buffer as-is. For
                    // example, a 1080-wide frame with a 4352-byte row stride and 4-byte pixels
                    // gives a 1088-wide bitmap.
                    val bmp = Bitmap.createBitmap(
                        plane.rowStride / plane.pixelStride, img.height, Bitmap.Config.ARGB_8888
                    )
                    bmp.copyPixelsFromBuffer(plane.buffer)
                    // Crops the padding columns back off, so the 1088-wide example becomes 1080
                    // wide again. When there is no padding, the bitmap is used directly.
                    lastFrame = if (bmp.width != img.width) Bitmap.createBitmap(bmp, 0, 0, img.width, img.height) else bmp
                    lastCopyAt = now
                }
            } finally {
                img?.close() // always close: unclosed images exhaust the reader
            }
        }, frameHandler)
        display = mp.createVirtualDisplay(
            "read-explorer", m.widthPixels, m.heightPixels, m.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, frameHandler
        )
        projection = mp; reader = r
    }

    private fun stopProjection() {
        // The virtual display is released before the reader whose surface it draws into is closed.
        display?.release(); display = null
        reader?.close(); reader = null
        projection?.let { runCatching { it.stop() } }
        projection = null
    }

    /** The latest captured frame after a short wait, or null. */
    fun grabFrame(cb: (Bitmap?) -> Unit) {
        wantFrame = true
        // The 600ms wait gives the reader time to deliver a frame while wantFrame is set. The
        // callback runs on frameHandler, the same thread as the image listener, so it never runs
        // in the middle of a copy.
        frameHandler.postDelayed({
            wantFrame = false
            // hand out a copy, not the shared frame
            cb(lastFrame?.copy(Bitmap.Config.ARGB_8888, false))
        }, 600)
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
