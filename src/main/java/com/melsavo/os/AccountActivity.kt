/*
 * Builds the account screen in code and drives TV linking through ProStore. onCreate assembles a
 * scrolling column of status text, link code, QR view, feature list and three buttons, then calls
 * render, which redraws status and feature flags from the store. Link this TV runs startLink on a
 * background thread that requests a pairing, posts the code and QR to the main-thread handler,
 * then polls until approval, expiry or an error. The volatile polling flag blocks a second link
 * and lets onDestroy end the loop; Check now and sign-out refresh the same views through render.
 */
package com.melsavo.os

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Account screen: show the account-link code + QR, poll the website approval, and show
 *  the verified per-feature entitlement flags. */
class AccountActivity : ScaledActivity() {

    private lateinit var store: ProStore
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Written on the main thread and read by the worker thread, hence volatile; true while a link
     * attempt runs.
     */
    @Volatile private var polling = false

    private lateinit var code: TextView
    private lateinit var qr: QrView
    private lateinit var status: TextView
    private lateinit var feats: TextView

    private fun featureLabel(f: ProFeature): String = when (f) {
        ProFeature.Customization -> tr("Customization")
        ProFeature.Folders -> tr("Folders")
        ProFeature.Profiles -> tr("Profiles")
        ProFeature.AppLock -> tr("App lock")
        else -> f.wire
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        store = ProStore(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(48), dp(24), dp(48), dp(20)); background = CoverBackground(context) }
        root.addView(tv(24f, true).apply { text = tr("Account") })
        status = tv(15f).apply { setPadding(0, dp(16), 0, dp(8)) }; root.addView(status)
        code = tv(32f, true).apply {
            // Forced left-to-right so a split code such as "123 456" keeps its digit order under
            // right-to-left locales.
            textDirection = View.TEXT_DIRECTION_LTR
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            setTextColor(0xFFFFC857.toInt()); setPadding(0, dp(8), 0, dp(8))
        }; root.addView(code)
        // Hidden until a link code is shown.
        qr = QrView(this).apply {
            visibility = View.GONE
            contentDescription = tr("QR code to link this TV")
        }
        root.addView(qr, LinearLayout.LayoutParams(dp(150), dp(150)))
        feats = tv(13f).apply { setTextColor(0xFFB8C4E0.toInt()); setPadding(0, dp(8), 0, dp(16)) }; root.addView(feats)

        val row = LinearLayout(this)
        fun btn(t: String, f: () -> Unit) = Button(this).apply {
            text = t; isAllCaps = false; setTextColor(0xFFFFFFFF.toInt()); textSize = 13f; isFocusable = true
            minHeight = 0; minimumHeight = 0; setPadding(dp(16), dp(8), dp(16), dp(8)) // compact TV buttons (no tall stock pills)
            background = btnBackground(false)
            setOnFocusChangeListener { v, hasFocus -> v.background = btnBackground(hasFocus) } // white D-pad focus
            setOnClickListener { f() }
        }
        row.addView(btn(tr("Link this TV")) { startLink() }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, dp(10), 0) })
        row.addView(btn(tr("Check now")) { syncNow() }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, dp(10), 0) })
        row.addView(btn(tr("Sign out on this TV")) { store.signOutLocal(); render() }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, dp(10), 0) })
        root.addView(row)
        root.addView(tv(13f).apply { setTextColor(0xFF8D9BB8.toInt()); setPadding(0, dp(18), 0, 0); text = tr("Open the Infinity TV website, sign in, choose Link TV and enter the code. Pro features unlock only after the signed entitlement is verified on this device. Free features (home, apps, prayer, adhan, phone control) never depend on the account.") })

        val sc = ScrollView(this); sc.isFillViewport = true; sc.setBackgroundColor(0xFF050A1C.toInt())
        sc.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(sc)
        render()
    }

    private fun tv(sz: Float, bold: Boolean = false) = TextView(this).apply { setTextColor(0xFFFFFFFF.toInt()); textSize = sz; if (bold) setTypeface(null, Typeface.BOLD) }
    /**
     * Scales by screen density, e.g. at density 2.0, dp(48) gives 96 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /** Button background: translucent dark fill with a thin ring when idle; palette tint and a
     *  thick white ring when focused. */
    private fun btnBackground(focused: Boolean): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(20).toFloat()
        setColor(if (focused) Palette.a(0x66) else 0x66000000.toInt())
        setStroke(dp(if (focused) 3 else 1), if (focused) 0xFFFFFFFF.toInt() else 0x44FFFFFF)
    }

    private fun trStatus(s: String): String = when {
        // Only the known prefix is translated; any detail after it stays as is, e.g. "Entitlement
        // not valid: x" keeps ": x".
        s.startsWith("Entitlement not valid") -> tr("Entitlement not valid") + s.removePrefix("Entitlement not valid")
        else -> tr(s)
    }

    private fun render() {
        val account = store.linkedAccount()
        // The account line is added only when an account name exists and the store reports signed
        // in.
        status.text = trStatus(store.status()) + (if (account.isNotEmpty() && store.signedIn) "\n" + tr("Linked account") + ": " + account else "")
        // Bridge is split out of the current feature list so it is never shown as on or locked;
        // only a provisional note marks it.
        val (bridge, pro) = ProFeature.CURRENT.partition { it == ProFeature.Bridge }
        val on = pro.joinToString("   ") { (if (store.has(it)) tr("[on]") else tr("[locked]")) + " " + featureLabel(it) }
        feats.text = if (bridge.isNotEmpty()) on + "\n" + tr("bridge (provisional, not built yet)") else on
    }

    private fun startLink() {
        // A second press while a link attempt runs is ignored.
        if (polling) return
        polling = true; code.text = "…"
        Thread {
            try {
                val (pairing, d) = store.beginPairing(Build.MODEL ?: "TV")
                val userCode = d.getString("userCode")
                // expiresIn is in seconds and defaults to 600, so the loop stops after 600,000 ms.
                val deadline = System.currentTimeMillis() + (d.optLong("expiresIn", 600L) * 1000L)
                // Prefer the verification URL for the QR, fall back to the QR URL.
                val verifyUrl = d.optString("verificationUrl", "").ifEmpty { d.optString("qrUrl", "") }
                handler.post {
                    // Six-digit codes are shown in two groups, "123456" becoming "123 456"; any
                    // other code is shown unchanged.
                    code.text = if (userCode.length == 6 && userCode.all { it.isDigit() })
                        userCode.substring(0, 3) + " " + userCode.substring(3) else userCode
                    qr.set(verifyUrl)
                    // The scan hint is added only if the QR view is visible after set, since it
                    // starts hidden.
                    status.text = tr("Enter this code on the website (Link TV)") +
                        (if (qr.visibility == View.VISIBLE) "\n" + tr("or scan the QR code with your phone") else "")
                }
                // The server interval is clamped to 3–15 seconds: 1 becomes 3000 ms, 20 becomes
                // 15000 ms, and a missing value gives 4000 ms.
                val interval = d.optLong("interval", 4L).coerceIn(3L, 15L) * 1000L
                // Clearing polling, as onDestroy does, ends the loop only after the current sleep.
                while (polling && System.currentTimeMillis() < deadline) {
                    Thread.sleep(interval)
                    // "expired" leaves the loop for the expired message, "too_many" waits another
                    // 10 seconds, and any other cloud error counts as not yet approved.
                    val ok = try { store.pollOnce(pairing) } catch (e: CloudException) { if (e.code == "expired") break; if (e.code == "too_many") Thread.sleep(10_000); false }
                    // Returning here skips the expired message and the later reset below.
                    if (ok) { handler.post { code.text = ""; qr.set(null); render() }; polling = false; return@Thread }
                }
                handler.post { code.text = ""; qr.set(null); status.text = tr("Code expired. Try again.") }
            } catch (e: CloudException) { handler.post { code.text = ""; status.text = trf("Could not reach the server (%s)", e.code) } }
            // A reply without its fields, or any other failure, ends the same way instead of crashing.
            catch (e: Exception) { handler.post { code.text = ""; status.text = trf("Could not reach the server (%s)", e.javaClass.simpleName) } }
            // Reached after expiry or any error, so a new link attempt can start.
            polling = false
        }.start()
    }

    private fun syncNow() {
        status.text = tr("Checking…")
        Thread {
            // An exception counts the same as an unsuccessful sync.
            val ok = try { store.sync(true) } catch (e: Exception) { false }
            // render rewrites status first, so the failure note is appended afterwards.
            handler.post { render(); if (!ok) status.text = status.text.toString() + "  " + tr("(check did not succeed)") }
        }.start()
    }

    override fun onDestroy() { polling = false; super.onDestroy() }
}
