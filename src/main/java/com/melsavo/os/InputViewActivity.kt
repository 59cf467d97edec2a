/*
 * Plays one TV input full-screen in a TvView and tells the viewer what is happening while no
 * picture arrives. The activity is started by open(), which puts the input id and label into the
 * intent. onStart tunes the TvView to the input's passthrough channel URI and starts a main-thread
 * poll every TICK_MS. The TvView callbacks set answered and update the status line or the action
 * panel. On each tick, stageOf turns the elapsed time and answered into a stage, which decides
 * whether to keep waiting, show a no-answer notice or give up. A connection failure, a disconnect
 * or a tune exception goes through fail, which tries TvActions.openViaHandler once and otherwise
 * shows the panel.
 */
package com.melsavo.os

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.tv.TvContract
import android.media.tv.TvInputManager
import android.media.tv.TvView
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/**
 * Shows one TV input full-screen through a TvView and tells the viewer when no picture arrives,
 * falling back to another way of opening the input or to a panel of remote buttons.
 */
class InputViewActivity : Activity(), RemoteOpen {

    /**
     * Read from EXTRA_ID in onCreate and passed to tune and to fail; if it is null or empty, the
     * activity finishes at once.
     */
    private var inputId: String? = null
    /**
     * Input label, shown in messages; where it is blank, the translated "HDMI" is shown instead.
     */
    private var label = ""
    private var tv: TvView? = null
    private var rootView: FrameLayout? = null
    private var status: TextView? = null
    // the call-to-action is a row of big buttons (remote-friendly: focusable, OK activates). Built once and reused.
    private var panel: LinearLayout? = null
    private var reasonView: TextView? = null
    /**
     * elapsedRealtime when the tune was sent; stageOf measures the wait from here, so a deep-sleep
     * gap still counts.
     */
    private var startedAt = 0L

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        inputId = intent.getStringExtra(EXTRA_ID)
        label = intent.getStringExtra(EXTRA_LABEL) ?: ""
        // Finishing before any view is built leaves tv, status and rootView null, which is why
        // every later use goes through ?.
        if (inputId.isNullOrEmpty()) { finish(); return }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val v = TvView(this).apply { setBackgroundColor(Color.BLACK) }
        // Each callback sets answered, so the next tick reaches ANSWERED and the polling chain
        // stops; connection failures and disconnects also start the one-time fallback.
        v.setCallback(object : TvView.TvInputCallback() {
            override fun onConnectionFailed(id: String) { answered = true; fail("onConnectionFailed", id) }
            override fun onDisconnected(id: String) { answered = true; fail("onDisconnected", id) }
            override fun onVideoAvailable(id: String) {
                answered = true
                HdmiDiag.note("video-available")
                runOnUiThread { status?.visibility = View.GONE; panel?.visibility = View.GONE }  // status and call-to-action hidden
            }
            override fun onVideoUnavailable(id: String, reason: Int) {
                answered = true
                HdmiDiag.note("video-unavailable:$reason")
                runOnUiThread { showReason(reason) }
            }
        })
        tv = v
        status = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 18f; gravity = Gravity.CENTER
            setPadding(40, 20, 40, 20); setBackgroundColor(0x99000000.toInt())
            text = tr("Opening the input")
        }
        // Here -1 is MATCH_PARENT and -2 is WRAP_CONTENT: the TvView fills the frame, and the
        // status text sits centred above it.
        rootView = FrameLayout(this).apply { addView(v, FrameLayout.LayoutParams(-1, -1)); addView(status, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)) }
        setContentView(rootView)
    }

    override fun onStart() {
        super.onStart()
        val id = inputId ?: return
        try {
            HdmiDiag.note("tune")
            // If tune throws, the catch sets answered as well, so the poll stops and fail takes
            // over.
            tv?.tune(id, TvContract.buildChannelUriForPassthroughInput(id))
        } catch (e: Exception) { answered = true; fail("tune:${e.javaClass.simpleName}", id) }
        // poll until the TV answers or the time runs out
        startedAt = android.os.SystemClock.elapsedRealtime()
        // Removing the tick first keeps a second onStart from running two polling chains at once.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MS)
    }

    private val handler = android.os.Handler(android.os.Looper.getMainLooper())
    private var answered = false     // TvView delivered an input answer (available/unavailable/connection-failed)
    /**
     * Set in onStop; it stops the ticks, blocks the fallback and stops BACK from calling finish
     * again.
     */
    private var stopped = false
    private val tick = Runnable { onTick() }

    private fun onTick() {
        // A tick that was already queued may still run after onStop or finish, so it returns here
        // and does not post again.
        if (stopped || isFinishing) return
        // Ticks come about every 2 s. Without an answer, those up to just under 8 s WAIT. From 8 s
        // up to just under 25 s they are NO_ANSWER and keep polling, and the first tick at or
        // after 25 s (about 26 s) is GIVE_UP.
        when (stageOf(android.os.SystemClock.elapsedRealtime() - startedAt, answered)) {
            Stage.ANSWERED -> {}   // the callbacks already update the screen
            Stage.WAIT -> handler.postDelayed(tick, TICK_MS)   // nothing painted yet; give the tune room
            Stage.NO_ANSWER -> { HdmiDiag.note("no-callback")
                status?.let { it.text = tr("The TV did not answer. Press Back to return.") + HdmiDiag.suffix()
                    it.visibility = View.VISIBLE }
                handler.postDelayed(tick, TICK_MS) }
            Stage.GIVE_UP -> {
                HdmiDiag.note("no-callback-exit")
                // Same wording as fail's panel title, plus the diagnostic suffix, shown as a toast
                // because the activity finishes right after.
                android.widget.Toast.makeText(this, trf("Could not switch to %s", label.ifBlank { tr("HDMI") }) + HdmiDiag.suffix(),
                    android.widget.Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    enum class Stage { ANSWERED, WAIT, NO_ANSWER, GIVE_UP }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // BACK finishes on key up; the key is consumed either way
        if (e.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only ACTION_UP finishes, but ACTION_DOWN is consumed too, so no other view or the
            // default Back handling sees either event.
            if (e.action == KeyEvent.ACTION_UP && !stopped) finish()
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    // turns a TvView video-unavailable reason into the text shown to the viewer
    private fun showReason(reason: Int) {
        val text = when (kindOf(reason)) {
            Kind.OPENING -> tr("Opening the input")
            Kind.NOT_CONNECTED -> tr("The TV reports the source is not connected")
            Kind.WEAK_SIGNAL -> tr("The TV reports a weak signal")
            Kind.LOADING -> tr("The TV is loading the picture")
            Kind.AUDIO_ONLY -> tr("The TV reports audio only")
            Kind.OTHER -> trf("The TV reports no picture (code %s)", reason.toString())
        }
        val msg = when (kindOf(reason)) {
            // the opening text carries no diagnostic suffix
            Kind.OPENING -> text
            // Weak signal uses its own two-line text with the input label and no diagnostic
            // suffix, so the text built above is not used for it.
            Kind.WEAK_SIGNAL -> weakSignalText(Lang.ar, label)
            else -> text + HdmiDiag.suffix()
        }
        // only a disconnected source gets the action panel; other reasons show a line of text
        if (kindOf(reason) == Kind.NOT_CONNECTED) { showPanel(text); return }
        // Hiding the panel lets a later reason that is not "not connected" replace a panel shown
        // earlier with the plain status line.
        panel?.visibility = View.GONE
        status?.let { it.text = msg; it.visibility = View.VISIBLE }
    }

    // A bottom call-to-action: title, reason, then a row of remote buttons (Back, TV settings, Retry, Switch input).
    // Built once; later calls only update the reason and show it again.
    private fun showPanel(text: String?) {
        if (isFinishing) return
        val d = resources.displayMetrics.density
        status?.visibility = View.GONE
        // When the panel already exists, only the reason line is updated; a null or blank reason
        // hides it. The return skips the build below.
        panel?.let { p -> reasonView?.text = text.orEmpty(); reasonView?.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE; p.visibility = View.VISIBLE; return }
        val ar = Lang.ar
        val appLabel = applicationInfo.loadLabel(packageManager).toString()
        // Local shorthand that passes this call's density to button; every button built here
        // shares that d.
        fun btn(label: String, primary: Boolean = false, act: () -> Unit): TextView = button(d, label, primary, act)
        val retryBtn = btn(tr("Retry")) { retryNow() }

        val center = LinearLayout(this).apply {
            // Arabic switches the panel and its button row to right-to-left, so the view-start
            // text alignment and the button order follow it.
            orientation = LinearLayout.VERTICAL; layoutDirection = if (ar) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            setPadding((12 * d).toInt(), (12 * d).toInt(), (12 * d).toInt(), (12 * d).toInt())
            background = GradientDrawable().apply { cornerRadius = 26 * d; setColor(0xF00B0B16.toInt()); setStroke((1 * d).toInt(), 0x22FFFFFF) }
            addView(TextView(context).apply { this.text = tr("The screen shows no inputs available to the app. Open TV settings."); setTextColor(Color.WHITE); textSize = 20f; gravity = Gravity.START; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                setPadding((8 * d).toInt(), (4 * d).toInt(), (8 * d).toInt(), (4 * d).toInt()) })
            val reason = TextView(context).apply { visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE; this.text = text.orEmpty(); setTextColor(0xAAFFFFFF.toInt()); textSize = 12f; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.START; textAlignment = View.TEXT_ALIGNMENT_VIEW_START; setPadding((8 * d).toInt(), 0, (8 * d).toInt(), (8 * d).toInt()) }
            reasonView = reason; addView(reason)
            val acts = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = if (ar) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR }
            // Width 0 with weight 1f makes the four buttons share the row equally. Each gets a 4dp
            // margin, for example 8 px when d is 2.
            fun cell(b: TextView) = acts.addView(b, LinearLayout.LayoutParams(0, -2, 1f).apply { val g = (4 * d).toInt(); setMargins(g, g, g, g) })
            cell(btn(trf("Back to %s", appLabel), primary = true) { finish() })
            cell(btn(tr("TV settings")) { TvActions.settings(this@InputViewActivity) })
            // Switch input opens the inputs list and finishes this screen, so Back from that list
            // does not return here.
            cell(retryBtn); cell(btn(tr("Switch input")) { startActivity(Intent(this@InputViewActivity, InputsActivity::class.java)); finish() })
            addView(acts, LinearLayout.LayoutParams(-1, -2))
        }
        // The panel spans the width at the bottom, with 24dp side margins and a 16dp bottom
        // margin, above the TvView.
        val slot = FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { val h = (24 * d).toInt(); setMargins(h, 0, h, (16 * d).toInt()) }
        panel = center; rootView?.addView(center, slot)
        // Giving focus to a button lets the remote's OK work at once without first moving focus.
        retryBtn.requestFocus()  // Retry takes the initial focus
    }

    /**
     * Builds a focusable, clickable text button; d is the display density, used to scale padding,
     * corner radius and stroke from dp to pixels.
     */
    private fun button(d: Float, label: String, primary: Boolean, act: () -> Unit): TextView =
        TextView(this).apply {
            text = label; setTextColor(Color.WHITE); textSize = 15f; gravity = Gravity.CENTER; isFocusable = true; isClickable = true
            setPadding((10 * d).toInt(), (14 * d).toInt(), (10 * d).toInt(), (14 * d).toInt())
            if (primary) setTypeface(null, android.graphics.Typeface.BOLD)
            background = mkBtnBg(d, false)
            // A new background is set on each focus change: a 3dp white stroke when focused, 1dp
            // faint otherwise. For example, when d is 1.5 that is 4 px and 1 px.
            onFocusChangeListener = View.OnFocusChangeListener { v, f -> v.background = mkBtnBg(d, f) }
            setOnClickListener { act() }
        }

    private fun mkBtnBg(d: Float, focused: Boolean): GradientDrawable =
        GradientDrawable().apply { cornerRadius = 22 * d; setColor(0xFF10101E.toInt()); setStroke(((if (focused) 3 else 1) * d).toInt(), if (focused) 0xFFFFFFFF.toInt() else 0x33FFFFFF) }

    private fun retryNow() {
        recreate()   // re-create this input screen: a fresh TvView and another tune
    }

    override fun onStop() {
        // Stopping the ticks and resetting the TvView come before super.onStop, so the input stops
        // playing when the screen is hidden.
        stopped = true; handler.removeCallbacks(tick)
        tv?.reset(); super.onStop()
        if (!isFinishing && !isChangingConfigurations) finish()       // never left paused behind the input; Retry's recreate stays
    }

    /**
     * Cleared again here because the activity can be destroyed after finishing in onCreate without
     * passing through onStart/onStop.
     */
    override fun onDestroy() { handler.removeCallbacks(tick); tv?.reset(); tv = null; super.onDestroy() }

    /**
     * Called from TvView callbacks and from onStart's catch; the logging runs on the caller's
     * thread and the UI work is posted.
     */
    private fun fail(why: String, id: String) {
        HdmiDiag.note("tv:$why")
        Log.w("InputView", "input switch failed: $why input=$id")
        // the fallback runs on the UI thread and at most once per activity
        runOnUiThread {
            if (!shouldFallBack(fellBack, stopped, isFinishing)) return@runOnUiThread
            // Set before anything is shown, so if the input fails and then disconnects, only one
            // fallback runs.
            fellBack = true
            // When the handler opens the input, a toast shows the diagnostic suffix and this
            // screen closes; otherwise the panel gives the reason.
            if (TvActions.openViaHandler(this, id)) {
                android.widget.Toast.makeText(this, HdmiDiag.suffix().trim(), android.widget.Toast.LENGTH_LONG).show()
                finish()
            } else showPanel(trf("Could not switch to %s", label.ifBlank { tr("HDMI") }))
        }
    }

    private var fellBack = false

    enum class Kind { OPENING, NOT_CONNECTED, WEAK_SIGNAL, LOADING, AUDIO_ONLY, OTHER }

    companion object {
        /**
         * These keys are shared by open(), which writes the extras, and onCreate, which reads
         * them.
         */
        private const val EXTRA_ID = "input_id"
        private const val EXTRA_LABEL = "input_label"

        /**
         * The label fills %s under Locale.ROOT, so digits are not localised; when the label is
         * blank, the translated "HDMI" is used instead.
         */
        fun weakSignalText(ar: Boolean, label: String) =
            Lang.translate(ar, "No signal from %s").format(Locale.ROOT, label.ifBlank { Lang.translate(ar, "HDMI") }) +
                "\n" + Lang.translate(ar, "Make sure the connected device is on and the cable is connected.")

        // TvInputManager video-unavailable reason codes
        fun kindOf(reason: Int) = when (reason) {
            // Unlisted reason codes fall to OTHER, whose text shows the raw number.
            TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING -> Kind.LOADING
            TvInputManager.VIDEO_UNAVAILABLE_REASON_AUDIO_ONLY -> Kind.AUDIO_ONLY
            TvInputManager.VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL -> Kind.WEAK_SIGNAL
            TvInputManager.VIDEO_UNAVAILABLE_REASON_NOT_CONNECTED -> Kind.NOT_CONNECTED
            TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING -> Kind.OPENING
            else -> Kind.OTHER
        }

        /** Where the wait stands: answered by a callback, or how long the tune has gone without one. */
        fun stageOf(elapsedMs: Long, answered: Boolean): Stage = when {
            // A callback answer takes priority over time, so a late answer still stops the poll
            // even after 25 s. GIVE_UP is checked before NO_ANSWER because both bounds hold past
            // 25 s.
            answered -> Stage.ANSWERED
            elapsedMs >= GIVE_UP_MS -> Stage.GIVE_UP
            elapsedMs >= NO_ANSWER_MS -> Stage.NO_ANSWER
            else -> Stage.WAIT
        }

        // bounds in ms since the tune was sent; TICK_MS is the polling period
        const val NO_ANSWER_MS = 8000L
        const val GIVE_UP_MS = 25000L
        const val TICK_MS = 2000L

        /** Fire the fallback only if it has not run yet and the activity is neither stopped nor finishing. */
        fun shouldFallBack(alreadyFellBack: Boolean, stopped: Boolean, finishing: Boolean) =
            !alreadyFellBack && !stopped && !finishing

        /**
         * NEW_TASK lets a non-activity Context start this screen; any exception is logged by class
         * name and reported as false instead of being thrown.
         */
        fun open(ctx: Context, id: String, label: String): Boolean = try {
            ctx.startActivity(
                Intent(ctx, InputViewActivity::class.java)
                    .putExtra(EXTRA_ID, id).putExtra(EXTRA_LABEL, label)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (e: Exception) {
            Log.w("InputView", "cannot open input screen: ${e.javaClass.simpleName}")
            false
        }
    }
}
