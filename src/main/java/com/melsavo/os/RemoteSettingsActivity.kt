/*
 * Builds a remote-control settings screen with two columns: an internet-remote card on the left
 * and a column of local toggles on the right. The card holds a status chip, a QR code, a link
 * code, a countdown, an account line and a hint. onCreate builds every view once and keeps the
 * changing ones in lateinit fields. render re-reads DiscoveryPrefs, WebRemotePrefs, RelayState and
 * ProStore on each call and rewrites text, colors and visibility, so each click handler changes a
 * setting and then calls render. Between onResume and onPause a main-thread Handler repeats render
 * about once a second, so the countdown and link status stay current.
 */
package com.melsavo.os

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Remote settings: internet remote linking (code and QR) and local remote options. */
class RemoteSettingsActivity : ScaledActivity() {

    /**
     * Bound to the main looper so that render, which touches views, runs on the UI thread.
     */
    private val refresher = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each render, which keeps a one-second loop going until onPause
     * removes it.
     */
    private val tick = object : Runnable { override fun run() { render(); refresher.postDelayed(this, 1000) } }

    /**
     * Status pill whose text and colors are set only through chipStyle.
     */
    private lateinit var chip: TextView
    private lateinit var qr: QrView
    private lateinit var qrCap: TextView
    private lateinit var codeLbl: TextView
    private lateinit var codeTv: TextView
    private lateinit var timerTv: TextView
    private lateinit var acctTv: TextView
    private lateinit var hintTv: TextView
    private lateinit var nameBtn: Button
    private lateinit var advBtn: Button
    private lateinit var touchToggle: Button
    private lateinit var newCodeBtn: Button
    private lateinit var relayToggle: Button

    /**
     * Converts dp to pixels and truncates, e.g. 24 at density 1.5 gives 36 and at density 2.0
     * gives 48.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()
    private fun tv(sz: Float, c: Int = Color.WHITE) =
        TextView(this).apply { setTextColor(c); textSize = sz }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48.dp(), 24.dp(), 48.dp(), 20.dp())
        }

        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // -2 is WRAP_CONTENT; zero width with weight 1 lets the title take the leftover width,
            // so Back sits at the row's end.
            addView(tv(28f).apply { text = tr("Remote settings") }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(RemoteUi.btn(this@RemoteSettingsActivity, tr("Back")) { finish() })
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 10.dp() })

        // Top row: internet remote card (QR + code) beside local settings.
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(LinearLayout(this@RemoteSettingsActivity).apply {
                orientation = LinearLayout.VERTICAL
                background = RemoteUi.card(context)
                setPadding(24.dp(), 18.dp(), 24.dp(), 18.dp())
                addView(LinearLayout(this@RemoteSettingsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    addView(tv(22f, 0xFF7DB4FF.toInt()).apply {
                        text = tr("Internet remote")
                        setTypeface(typeface, Typeface.BOLD)
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    // Left unstyled here; render picks its label and colors on every pass.
                    chip = tv(15f).apply { setPadding(12.dp(), 4.dp(), 12.dp(), 4.dp()) }
                    addView(chip)
                })
                addView(LinearLayout(this@RemoteSettingsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    // Hidden when created; render passes it the payload, or null when there is no
                    // live code.
                    qr = QrView(this@RemoteSettingsActivity).apply {
                        visibility = View.GONE
                        contentDescription = tr("QR code to link this TV")
                    }
                    addView(LinearLayout(this@RemoteSettingsActivity).apply {
                        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                        addView(qr, LinearLayout.LayoutParams(150.dp(), 150.dp()))
                        qrCap = tv(13f, 0xFFB8C4DC.toInt()).apply {
                            text = tr("Scan with your phone"); gravity = Gravity.CENTER
                            visibility = View.GONE
                        }
                        addView(qrCap)
                    }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = 20.dp() })
                    addView(LinearLayout(this@RemoteSettingsActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        codeLbl = tv(15f, 0xFFB8C4DC.toInt()).apply { text = tr("Link code:") }
                        addView(codeLbl)
                        // Forced left-to-right so the grouped code keeps its digit order under
                        // right-to-left locales.
                        codeTv = tv(46f).apply {
                            setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
                            layoutDirection = View.LAYOUT_DIRECTION_LTR
                            textDirection = View.TEXT_DIRECTION_LTR
                        }
                        addView(codeTv)
                        timerTv = tv(18f, 0xFFFFD36B.toInt()); addView(timerTv)
                        acctTv = tv(16f).apply { setPadding(0, 8.dp(), 0, 0) }; addView(acctTv)
                        hintTv = tv(13f, 0xFFB8C4DC.toInt()).apply { setPadding(0, 4.dp(), 0, 0) }
                        addView(hintTv)
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 10.dp(); bottomMargin = 10.dp() })
                addView(LinearLayout(this@RemoteSettingsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // Requests a fresh code from RelayControl, then re-renders so the new code, QR
                    // and timer appear at once.
                    newCodeBtn = RemoteUi.btn(this@RemoteSettingsActivity, tr("New code")) {
                        RelayControl.newCode(this@RemoteSettingsActivity); render()
                    }
                    // Created with an empty label that render fills in; the click reads the
                    // current RelayState.enabled at that moment and asks RelayControl to switch to
                    // the opposite.
                    relayToggle = RemoteUi.btn(this@RemoteSettingsActivity, "") {
                        RelayControl.onSwitch(this@RemoteSettingsActivity,
                            !RelayState(this@RemoteSettingsActivity).enabled)
                        render()
                    }
                    addView(newCodeBtn, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = 12.dp() })
                    addView(relayToggle)
                })
            }, LinearLayout.LayoutParams(0, -2, 1.55f).apply { marginEnd = 18.dp() })

            // local switches
            addView(LinearLayout(this@RemoteSettingsActivity).apply {
                orientation = LinearLayout.VERTICAL
                // Label comes from render; a click opens the rename dialog.
                nameBtn = RemoteUi.btn(this@RemoteSettingsActivity, "", 15f) { renameTv() }
                addRow(this, nameBtn)
                // Flips the advertise preference, then asks ControlService to re-announce so the
                // network sees the change.
                advBtn = RemoteUi.btn(this@RemoteSettingsActivity, "", 15f) {
                    val p = DiscoveryPrefs(this@RemoteSettingsActivity)
                    p.advertise = !p.advertise
                    ControlService.readvertise(); render()
                }
                addRow(this, advBtn)
                // Does nothing while the browser remote is off; render also disables this button
                // and dims it in that state.
                touchToggle = RemoteUi.btn(this@RemoteSettingsActivity, "", 15f) {
                    if (WebRemotePrefs(this@RemoteSettingsActivity).enabled) {
                        WebRemote.setTouchpad(this@RemoteSettingsActivity,
                            !WebRemotePrefs(this@RemoteSettingsActivity).touchpad)
                        render()
                    }
                }
                addRow(this, touchToggle)
                addRow(this, RemoteUi.btn(this@RemoteSettingsActivity,
                    tr("Optional: allow Home/Back over other apps (accessibility)"), 15f) {
                    // The accessibility settings screen can be missing on some devices, so any
                    // exception from the launch shows a toast instead.
                    try { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                    catch (e: Exception) { Toast.makeText(this@RemoteSettingsActivity,
                        tr("Accessibility settings unavailable"), Toast.LENGTH_SHORT).show() }
                })
                addRow(this, RemoteUi.btn(this@RemoteSettingsActivity,
                    tr("Reset wallpaper to default"), 15f) {
                    // Clears the wallpaper through WallpaperReceiver, then confirms with a short
                    // toast.
                    WallpaperReceiver.clear(this@RemoteSettingsActivity)
                    Toast.makeText(this@RemoteSettingsActivity, tr("Reset"), Toast.LENGTH_SHORT).show()
                })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2))

        setContentView(Backdrop.scroll(this, root))
        // Must run before the focus choice below, because render decides whether New code is
        // visible; focus goes to New code when shown, otherwise to the on/off toggle.
        render()
        ((if (newCodeBtn.visibility == View.VISIBLE) newCodeBtn else relayToggle)).requestFocus()
    }

    /**
     * Adds a view at full width with an 8dp gap below it.
     */
    private fun addRow(col: LinearLayout, v: View) =
        col.addView(v, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 8.dp() })

    /**
     * Renders right away so values changed elsewhere show on return, then starts the one-second
     * tick.
     */
    override fun onResume() {
        super.onResume()
        render()
        refresher.postDelayed(tick, 1000)
    }
    /**
     * Stops the tick so no renders run while the screen is paused.
     */
    override fun onPause() { refresher.removeCallbacks(tick); super.onPause() }

    /**
     * Opens a dialog prefilled with the current name, capped at 24 characters by the filter and
     * fully selected so typing replaces it. Save stores whatever the field holds, re-announces the
     * TV and re-renders. Cancel changes nothing.
     */
    private fun renameTv() {
        val p = DiscoveryPrefs(this)
        val et = EditText(this).apply {
            setText(p.tvName); setSingleLine(true)
            filters = arrayOf(InputFilter.LengthFilter(24)); selectAll()
        }
        AlertDialog.Builder(this).setTitle(tr("TV name")).setView(et)
            .setNegativeButton(tr("Cancel"), null)
            .setPositiveButton(tr("Save")) { _, _ ->
                p.tvName = et.text.toString(); ControlService.readvertise(); render()
            }.show()
    }

    /**
     * Builds a new rounded 14dp background on each call, so the fill color can change with every
     * status.
     */
    private fun chipStyle(text: String, fg: Int, bg: Int) {
        chip.text = text; chip.setTextColor(fg)
        chip.background = GradientDrawable()
            .apply { cornerRadius = 14.dp().toFloat(); setColor(bg) }
    }

    /**
     * Rebuilds every changing label from stored state and writes nothing back, except through
     * clearStaleLink. The chip follows a fixed priority: expired, then connected, then linked,
     * then not linked.
     */
    private fun render() {
        val p = DiscoveryPrefs(this)
        nameBtn.text = tr("TV name:") +
            "  " + p.tvName + "   (" + tr("select to rename") + ")"
        advBtn.text = if (p.advertise)
            tr("Show this TV on the network: on (select to turn off)")
        else tr("Show this TV on the network: off (select to turn on)")

        // touchpad is enabled only while the browser remote is on
        val w = WebRemotePrefs(this)
        // The touchpad toggle works only while the browser remote is on; it is dimmed to half
        // opacity otherwise.
        touchToggle.isEnabled = w.enabled
        touchToggle.alpha = if (w.enabled) 1f else 0.5f
        touchToggle.text =
            if (!w.enabled) tr("Allow touchpad from browser: needs the browser remote turned on first")
            else (if (w.touchpad) tr("Allow touchpad from browser: on (select to turn off)")
                  else tr("Allow touchpad from browser: off (select to turn on)")) + "\n" +
                tr("The browser touchpad works only on Infinity screens, not over other apps.")

        val rs = RelayState(this)
        // Runs before deviceId, liveCode and status are read, so later checks see state that has
        // already been cleared.
        rs.clearStaleLink()
        val acct = ProStore(this).signedIn
        val now = System.currentTimeMillis()
        // An empty string means there is no live code, and every branch below tests that.
        val code = rs.liveCode(now)
        val linked = rs.deviceId.isNotEmpty()
        // An expired code is shown only when the relay is on, not linked and has no live code, and
        // either the last error says so or the expiry time has passed. A zero expiry is outside
        // 1..now and counts as unset. With linkExpiresAt 1000 and now 2000, the code counts as
        // expired.
        val codeExpired = !linked && code.isEmpty() && rs.enabled &&
            (rs.lastError == "code expired" ||
                (rs.linkExpiresAt in 1..now))

        relayToggle.text = tr(
            if (rs.enabled) "Turn off internet remote"
            else "Turn on internet remote")
        // New code appears only when the relay is on, no device is linked and an account is signed
        // in.
        newCodeBtn.visibility = if (rs.enabled && !linked && acct) View.VISIBLE else View.GONE

        when {
            // Checked first, so an expired code outranks any connection status.
            codeExpired ->
                chipStyle(tr("Code expired"), 0xFFFF9AA8.toInt(), 0xFF5A1420.toInt())
            rs.status() == RelayStatus.CONNECTED ->
                chipStyle(tr("Linked and connected"), 0xFF7DFFB0.toInt(), 0xFF0D4D2C.toInt())
            linked ->
                chipStyle(rs.label(), 0xFFFFD36B.toInt(), 0xFF5A4300.toInt())
            else ->
                chipStyle(tr("Not linked yet"), 0xFFFFD36B.toInt(), 0xFF5A4300.toInt())
        }

        // the QR appears only with a live code
        val uri = if (code.isNotEmpty()) LinkQrPayload.of(code) else null
        // The caption follows the payload, so it shows only while a code is live.
        qrCap.visibility = if (uri != null) View.VISIBLE else View.GONE
        qr.setRaw(uri)
        // Masked account from ProStore, used for the account line below.
        val accountHead = RemoteCard.mask(ProStore(this).linkedAccount())
        when {
            // A live code shows the grouped code, the time left from linkExpiresAt minus now in
            // milliseconds formatted by mmss, and linking instructions.
            code.isNotEmpty() -> {
                codeLbl.text = tr("Link code:")
                codeLbl.visibility = View.VISIBLE
                codeTv.text = RemoteCard.grouped(code)
                codeTv.textSize = 46f
                codeTv.visibility = View.VISIBLE
                timerTv.text = trf("Code expires in %s", RemoteCard.mmss(rs.linkExpiresAt - now))
                timerTv.setTextColor(0xFFFFD36B.toInt()); timerTv.visibility = View.VISIBLE
                hintTv.text = tr("Open remote.inftv.site/remote, sign in with this TV's account, then enter the code")
            }
            linked -> {
                codeLbl.text = tr("Linked to account:")
                codeLbl.visibility = View.VISIBLE
                codeTv.text = RemoteCard.mask(rs.account)
                // The linked branch shrinks the text to fit an account. The code and placeholder
                // branches restore 46.
                codeTv.textSize = 24f
                // The account is shown in the large code slot, or hidden when the relay state
                // holds no account.
                codeTv.visibility = if (rs.account.isEmpty()) View.GONE else View.VISIBLE
                timerTv.visibility = View.GONE
                hintTv.text = if (rs.enabled)
                    tr("The internet remote is on. The code and QR show only while linking.")
                else ""
            }
            else -> {
                // Not linked and no live code: placeholder code plus the reason in the hint.
                codeLbl.text = tr("Link code:")
                // With the relay off, the label and placeholder are hidden and the hint shows the
                // relay label instead.
                codeLbl.visibility = if (rs.enabled) View.VISIBLE else View.GONE
                codeTv.textSize = 46f
                // Placeholder of dashes in two groups of four, standing in where a code would
                // appear.
                codeTv.text = "\u2014 \u2014 \u2014 \u2014  \u2014 \u2014 \u2014 \u2014"
                codeTv.visibility = if (rs.enabled) View.VISIBLE else View.GONE
                if (codeExpired) {
                    timerTv.text = tr("Code expired")
                    timerTv.setTextColor(0xFFFF9AA8.toInt()); timerTv.visibility = View.VISIBLE
                } else timerTv.visibility = View.GONE
                // First match wins: relay off, then no sign-in, then the last relay error while
                // not expired, and otherwise advice for a rejected code.
                hintTv.text =
                    when {
                        !rs.enabled -> rs.label()
                        !acct -> tr("Internet remote: sign in to your Infinity account first")
                        !codeExpired -> relayErrorLabel(rs.lastError)
                        else -> tr("If the page says the code is wrong, make sure the site account is the same as this TV's account, then press New code")
                    }
            }
        }

        // Keeps the label at Link code whenever the TV is not linked, whichever branch ran.
        if (!linked) codeLbl.text = tr("Link code:")
        // Empty when there is no account, and when linked without a live code, since the linked
        // branch already shows the account above.
        acctTv.text = if (accountHead.isEmpty() || (linked && code.isEmpty())) ""
        else trf("This TV's account: %s", accountHead)
        // Visibility comes from the text, so clearing the text also hides the line.
        acctTv.visibility = if (acctTv.text.isEmpty()) View.GONE else View.VISIBLE
        // An empty hint is hidden, e.g. when linked with the relay off.
        hintTv.visibility = if (hintTv.text.isEmpty()) View.GONE else View.VISIBLE
    }
}
