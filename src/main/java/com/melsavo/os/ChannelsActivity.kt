/*
 * Presents a screen of playlist channels that can be loaded from a link or added by hand, then
 * filtered, marked and opened in the player. ChannelStore holds the channels, source link and
 * favourites; ChannelRules holds per-channel lock, hide and pin-to-top flags plus the PIN and
 * daily limit; ProStore decides which paid actions are allowed. Loading and fetching run on
 * background threads and pass their results back on the UI thread, where apply() rebuilds the
 * visible rows from the full list and the current search, group, favourites and hidden filters.
 * Every dialog action that changes a flag ends in apply() so that the rows and status line match
 * the stored state.
 */
package com.melsavo.os

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread

class ChannelsActivity : ScaledActivity(), RemoteOpen {

    private val pro by lazy { ProStore(this) }
    internal val rules by lazy { ChannelRules(this) }
    /**
     * Created at the start of onCreate. reload(), apply() and the buttons all read it, so none of
     * them may run before that.
     */
    private lateinit var store: ChannelStore
    private lateinit var list: ListView
    private lateinit var status: TextView
    /**
     * Full list from the last store load. shown is the filtered subset in row order, and the click
     * handlers look rows up in shown by position, so the adapter must always be built from this
     * same list.
     */
    private var all: List<Channel> = emptyList()
    private var shown: List<Channel> = emptyList()
    /**
     * Search text, group and favourites filters are only stored here and take effect on the next
     * apply(). A null group means all groups.
     */
    private var query = ""
    private var group: String? = null
    private var favOnly = false
    /**
     * Changed only from the controls dialog, behind the PIN when one is set. It is passed to the
     * list filter, and hidden rows then carry the "(hidden)" marker.
     */
    var showHidden = false

    /**
     * Converts dp to pixels and truncates the result. For example, at density 2.0, dp(14) = 28 and
     * at density 1.5, dp(7) = 10.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Builds the compact rounded button used in the top bar. The click callback receives the
     * button itself so that handlers such as the group and favourites toggles can relabel it.
     */
    private fun btn(t: String, f: (Button) -> Unit) = Button(this).apply {
        text = t
        isAllCaps = false
        setTextColor(Color.WHITE)
        textSize = 13f
        isFocusable = true
        // Zeroing both minimum heights lets the padding alone set the height, so buttons stay
        // small enough to wrap several per row.
        minHeight = 0
        minimumHeight = 0
        setPadding(dp(14), dp(7), dp(14), dp(7))
        background = buttonBackground(false)
        // The background is swapped on focus change so that the button under remote or d-pad focus
        // shows a thicker white outline.
        setOnFocusChangeListener { v, focused -> v.background = buttonBackground(focused) }
        setOnClickListener { f(this) }
    }

    private fun buttonBackground(focused: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(18).toFloat()
        setColor(if (focused) Palette.a(0x66) else 0x55000000)
        setStroke(
            dp(if (focused) 3 else 1),
            if (focused) Color.WHITE else 0x44FFFFFF
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = ChannelStore(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(40), dp(20), dp(40), dp(12))
            background = CoverBackground(context)
        }
        root.addView(TextView(this).apply {
            text = tr("Channels")
            textSize = 22f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.WHITE)
        })
        status = TextView(this).apply {
            textSize = 14f
            setTextColor(0xFFB8C4E0.toInt())
            setPadding(0, dp(4), 0, dp(8))
        }
        root.addView(status)

        val bar = FlowLayout(this)
        // -2 means wrap content. The right and bottom margins space the buttons both along a row
        // and between wrapped rows.
        fun addBar(b: View) = bar.addView(b, ViewGroup.MarginLayoutParams(-2, -2).apply {
            setMargins(0, 0, dp(8), dp(8))
        })
        addBar(btn(tr("Add playlist")) { askUrl() })
        addBar(btn(tr("Add channel")) { askChannel() })
        addBar(btn(tr("Refresh")) {
            // Refresh re-fetches the saved playlist link. Without one there is nothing to fetch,
            // so it only shows a hint.
            val s = store.sourceUrl()
            if (s != null) load(s) else toast(tr("Add a playlist first"))
        })
        // The starting label matches the initial null group, which cycleGroup shows as All.
        addBar(btn("${tr("Group:")} ${tr("All")}") { b -> cycleGroup(b) })
        addBar(btn(tr("Favourites: off")) { b ->
            favOnly = !favOnly
            b.text = tr(if (favOnly) "Favourites: on" else "Favourites: off")
            apply()
        })
        addBar(btn(tr("Search")) { askSearch() })
        addBar(btn(tr("Controls")) { controls() })
        root.addView(bar, LinearLayout.LayoutParams(-1, -2))

        list = ListView(this).apply {
            divider = null
            isFocusable = true
            selector = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(0x552F80ED)
            }
            // getOrNull ignores a row index that no longer exists in shown.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
                shown.getOrNull(i)?.let { play(it) }
            }
            onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, i, _ ->
                shown.getOrNull(i)?.let(::menu)
                // Returning true consumes the long press, so the same hold does not also count as
                // a click that would start playback.
                true
            }
        }
        // Zero height with weight 1 lets the list take all the space between the button bar and
        // the footer text.
        root.addView(list, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(8) })
        root.addView(TextView(this).apply {
            text = tr(
                "OK plays. Hold OK for favourite, lock, hide and pin-to-top. " +
                    "You supply the playlist link or add channels yourself; no channels are included in this app."
            )
            textSize = 12f
            setTextColor(0xFF90A4AE.toInt())
        })
        setContentView(root)
        // Starts the first asynchronous load. apply() in onResume runs before it finishes, while
        // all is still empty.
        reload()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the rows and status each time the screen returns to the front, so flags and
        // favourites changed elsewhere are picked up.
        apply()
    }

    internal fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /**
     * Turns the fixed English messages from the store into translated text while keeping their
     * numbers. Any other text falls through to a plain tr() lookup.
     */
    private fun localMsg(m: String): String {
        Regex("""^The server answered (\d+)$""").find(m)?.let {
            return trf("The server answered %s", it.groupValues[1])
        }
        Regex("""^Playlist is larger than (\d+) MB$""").find(m)?.let {
            return trf("Playlist is larger than %s MB", it.groupValues[1])
        }
        Regex("""^No channels found in that link \((\d+) lines skipped\)$""").find(m)?.let {
            return trf("No channels found in that link (%s lines skipped)", it.groupValues[1])
        }
        // The capped part is optional, and its group is empty when absent. "Loaded 120 channels
        // (list capped at 100)" becomes trf("Loaded %s channels", "120") + " " + trf("(list capped
        // at %s)", "100").
        Regex("""^Loaded (\d+) channels(?: \(list capped at (\d+)\))?$""").find(m)?.let {
            var s = trf("Loaded %s channels", it.groupValues[1])
            if (it.groupValues[2].isNotEmpty())
                s += " " + trf("(list capped at %s)", it.groupValues[2])
            return s
        }
        Regex("""^Could not load: (.*)$""").find(m)?.let {
            return trf("Could not load: %s", it.groupValues[1])
        }
        return tr(m)
    }

    private fun reload() {
        // store.load() runs off the UI thread. all and the views are touched only inside
        // runOnUiThread.
        thread {
            val state = store.load()
            runOnUiThread {
                all = state.channels
                apply()
            }
        }
    }

    private fun load(url: String) {
        status.text = tr("Loading...")
        thread {
            val res = store.fetch(url)
            runOnUiThread {
                val msg = localMsg(res.message)
                toast(msg)
                // Order decides what the status line shows. On failure apply() runs first, so the
                // error message set after it stays visible. On success the threaded reload
                // finishes later, and its apply() replaces the message with the channel count.
                if (res.ok) reload() else apply()
                status.text = msg
            }
        }
    }

    private fun askUrl() {
        val e = EditText(this).apply {
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // The field is prefilled with the saved link, or with just the scheme when there is
            // none. The cursor is placed at the end.
            setText(store.sourceUrl() ?: "https://")
            setSelection(text.length)
        }
        AlertDialog.Builder(this).setTitle(tr("Playlist link (M3U / M3U8)")).setView(e)
            .setPositiveButton(tr("Load")) { _, _ -> load(e.text.toString()) }
            .setNegativeButton(tr("Cancel"), null)
            .show()
    }

    private fun askChannel() {
        val ctx = this
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        val name = EditText(ctx).apply { setSingleLine(); hint = tr("Channel name") }
        val url = EditText(ctx).apply {
            setSingleLine(); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI; setText("https://")
            setSelection(text.length)
        }
        val grp = EditText(ctx).apply {
            // The group field starts with the first entry of M3u.GROUP_ORDER, so an unedited
            // channel lands in that group.
            setSingleLine(); setText(M3u.GROUP_ORDER[0]); hint = tr("Group")
        }
        col.addView(name); col.addView(url); col.addView(grp)
        AlertDialog.Builder(ctx).setTitle(tr("Add channel")).setView(col)
            .setPositiveButton(tr("Save")) { _, _ ->
                val ok = store.addExtra(name.text.toString(), url.text.toString(), grp.text.toString())
                // addExtra reports false for a link that is not http(s) or is already in the list.
                // The toast explains both cases.
                toast(
                    if (ok) tr("Channel added")
                    else tr("Enter an http(s) link that is not already in the list")
                )
                // Reloads whether or not the add succeeded.
                reload()
            }
            .setNegativeButton(tr("Cancel"), null)
            .show()
    }

    /**
     * The dialog opens with the current query. Clear empties it and Cancel is not offered, so
     * closing always reapplies the filter.
     */
    private fun askSearch() {
        val e = EditText(this).apply { setSingleLine(); setText(query) }
        AlertDialog.Builder(this).setTitle(tr("Search channels")).setView(e)
            .setPositiveButton(tr("Search")) { _, _ ->
                query = e.text.toString(); apply()
            }
            .setNegativeButton(tr("Clear")) { _, _ ->
                query = ""; apply()
            }
            .show()
    }

    private fun cycleGroup(b: Button) {
        // The options are All (null) followed by the groups of the loaded channels in M3u order.
        val opts = listOf<String?>(null) + M3u.groupsOrdered(all)
        // Advances to the next option and wraps around. With [null, News, Sports]: null → News,
        // Sports → index 3 % 3 = 0 → All. A group that has vanished from the list has index -1 and
        // moves to index 0, which is All.
        group = opts[(opts.indexOf(group) + 1) % opts.size]
        b.text = "${tr("Group:")} ${group ?: tr("All")}"
        apply()
    }

    internal fun apply() {
        val favs = store.favourites()
        // Favourites are read once per call and used both for filtering and for the star markers
        // below.
        shown = ChannelView.list(all, favs, rules, pro::has, query, favOnly, group, showHidden)
        // The lock icon is drawn only when this check passes. Lock flags still stored for a
        // channel are then not shown.
        val canLock = ChannelGuard.on(ProFeature.IptvPinLock, pro::has, true)
        list.adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1,
            shown.map { c ->
                val id = ChannelId.of(c.url)
                buildString {
                    if (c.url in favs) append("\u2605 ")
                    if (canLock && rules.isLocked(id)) append("\uD83D\uDD12 ")
                    append(c.name)
                    append("   \u00B7 ").append(c.group)
                    if (rules.isHidden(id)) append("   ").append(tr("(hidden)"))
                    if (!M3u.playable(c.url))
                        append("   ").append(tr("(not playable in app)"))
                }
            }
        )
        // With no channels loaded the status line gives setup help. Otherwise it shows "shown of
        // total", followed by the first 60 characters of the source link when there is one.
        status.text = if (all.isEmpty()) tr("No playlist yet. Choose Add playlist and enter your M3U link.")
        else trf("%d of %d channels", shown.size, all.size) +
            store.sourceUrl()?.let { "  \u00B7  " + it.take(60) }.orEmpty()
    }

    // ---- tiers ----------------------------------------------------------

    private fun need(f: ProFeature, what: String): Boolean {
        // Returns true when the feature is owned. Otherwise it explains why with a toast and
        // returns false, so callers just skip the action.
        if (pro.has(f)) return true
        toast(
            trf(
                "%s needs a verified Pro account (Account). Free channels keep working.",
                what
            )
        )
        return false
    }

    // ---- per-channel menu ----------------------------------------------

    private fun menu(c: Channel) {
        // The item labels reflect the state at the moment the menu opens. The handlers below
        // re-check the same rules before acting.
        val id = ChannelId.of(c.url)
        val isFav = c.url in store.favourites()
        val items = arrayOf(
            tr(if (isFav) "Remove favourite" else "Add favourite"),
            tr(if (rules.isLocked(id)) "Unlock (PIN)" else "Lock with PIN"),
            tr(if (rules.isHidden(id)) "Unhide" else "Hide"),
            tr(if (rules.isTop(id)) "Unpin from top" else "Pin to top"),
        )
        AlertDialog.Builder(this).setTitle(c.name).setItems(items) { _, i ->
            when (i) {
                0 -> { store.toggleFavourite(c.url); apply() }
                // Unlocking asks for the current PIN only. Locking needs IptvPinLock, and if no
                // PIN exists yet it first asks for a new one, locking only after that PIN is
                // saved.
                1 -> if (rules.isLocked(id)) {
                    askPin(tr("PIN to unlock")) { p ->
                        if (rules.checkPin(p) == ChannelRules.PinResult.Ok) {
                            rules.setLocked(id, false); apply()
                        } else toast(tr("Wrong PIN or locked out"))
                    }
                } else if (need(ProFeature.IptvPinLock, tr("Channel lock"))) {
                    if (!rules.hasPin) {
                        askNewPin { rules.setLocked(id, true); apply() }
                    } else { rules.setLocked(id, true); apply() }
                }
                2 -> if (rules.isHidden(id)) {
                    // Unhiding goes through afterPin, while hiding needs IptvOrganize and no PIN.
                    afterPin { rules.setHidden(id, false); apply() }
                } else if (need(ProFeature.IptvOrganize, tr("Hide"))) {
                    rules.setHidden(id, true); apply()
                }
                // Unpinning is always allowed. Pinning needs IptvOrganize, and when that check
                // fails, return@setItems leaves the handler without calling apply().
                3 -> {
                    if (rules.isTop(id)) rules.setTop(id, false)
                    else if (need(ProFeature.IptvOrganize, tr("Pin to top"))) rules.setTop(id, true)
                    else return@setItems
                    apply()
                }
            }
        }.show()
    }

    /**
     * The limit label is built when the dialog opens, showing minutes used today as whole minutes
     * (usedSeconds / 60). A limit of 0 or less shows as off.
     */
    private fun controls() {
        val items = arrayOf(
            tr("Set or change channel PIN"),
            "${tr("Daily watch limit:")} ${
                rules.limitMinutes.takeIf { it > 0 }?.let {
                    trf("%d min (used %d today)", it, rules.usedSeconds() / 60)
                } ?: tr("off")
            }",
            tr(if (showHidden) "Hide the hidden channels again" else "Show hidden channels"),
        )
        AlertDialog.Builder(this).setTitle(tr("Channel controls")).setItems(items) { _, i ->
            when (i) {
                0 -> if (need(ProFeature.IptvPinLock, tr("Channel PIN"))) {
                    if (rules.hasPin)
                        // Changing an existing PIN requires the current one first. Setting the
                        // first PIN asks only for the new one.
                        askPin(tr("Current PIN")) { p ->
                            if (rules.checkPin(p) == ChannelRules.PinResult.Ok) askNewPin { }
                            else toast(tr("Wrong PIN or locked out"))
                        }
                    else askNewPin { }
                }
                // An active limit can be changed or switched off after the PIN check, even without
                // Pro. Setting a new limit needs IptvWatchLimits.
                1 -> if (rules.limitMinutes > 0) afterPin { askMinutes() }
                     else if (need(ProFeature.IptvWatchLimits, tr("Watch limit"))) askMinutes()
                // Showing hidden channels is guarded by the PIN, so hidden entries cannot be
                // revealed without it when one is set.
                2 -> afterPin { showHidden = !showHidden; apply() }
            }
        }.show()
    }

    /**
     * Runs the action directly when no PIN is set. Otherwise any result other than Ok, including a
     * lockout, ends in a toast and the action is skipped.
     */
    private fun afterPin(go: () -> Unit) {
        if (!rules.hasPin) { go(); return }
        askPin(tr("PIN")) { p ->
            if (rules.checkPin(p) == ChannelRules.PinResult.Ok) go()
            else toast(tr("Wrong PIN or locked out"))
        }
    }

    /**
     * The callback receives the raw text only on OK. Cancel closes the dialog without calling it.
     */
    private fun askPin(title: String, done: (String) -> Unit) {
        val e = EditText(this).apply {
            setSingleLine()
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this).setTitle(title).setView(e)
            .setPositiveButton(tr("OK")) { _, _ -> done(e.text.toString()) }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    /**
     * done runs only when rules.setPin accepts the text. A rejected PIN shows the 4-to-8-digit
     * rule and leaves the old state.
     */
    internal fun askNewPin(done: () -> Unit) = askPin(tr("New PIN (4 to 8 digits)")) { p ->
        if (rules.setPin(p)) { toast(tr("PIN saved")); done() }
        else toast(tr("PIN must be 4 to 8 digits"))
    }

    internal fun askMinutes() {
        val e = EditText(this).apply {
            setSingleLine(); inputType = InputType.TYPE_CLASS_NUMBER
            setText(rules.limitMinutes.toString())
        }
        // Empty or non-numeric input is stored as 0, which the title describes as off.
        AlertDialog.Builder(this).setTitle(tr("Daily limit in minutes (0 = off)")).setView(e)
            .setPositiveButton(tr("Save")) { _, _ ->
                rules.limitMinutes = e.text.toString().toIntOrNull() ?: 0
                toast(tr("Saved")); apply()
            }
            .setNegativeButton(tr("Cancel"), null).show()
    }

    // ---- play -----------------------------------------------------------

    private fun play(c: Channel, pin: String? = null) {
        if (!M3u.playable(c.url)) {
            toast(
                trf(
                    "This entry uses %s://, which the in-app player does not open",
                    c.url.substringBefore("://")
                )
            )
            return
        }
        val id = ChannelId.of(c.url)
        // A locked channel first asks for a PIN and calls play again with it. The second call has
        // a non-null pin and skips this prompt, and the PIN is not checked here.
        if (pin == null && ChannelGuard.on(ProFeature.IptvPinLock, pro::has, true) && rules.isLocked(id)) {
            askPin(tr("This channel is locked. Enter PIN")) { p -> play(c, p) }
            return
        }
        // The player receives the channel id and, when one was entered, the PIN as the "pin"
        // extra.
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("id", id)
            .apply { if (pin != null) putExtra("pin", pin) })
    }

}
