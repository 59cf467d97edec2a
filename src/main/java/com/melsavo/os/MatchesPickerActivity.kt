/*
 * Lets the user pick favourite football competitions and teams for the linked account, then save
 * or reset that choice. load builds a MatchesPicker over a GuardedNet on a worker thread, fetches
 * the competition list and, back on the UI thread, stores picker, acct and comps before drawing.
 * Taps toggle entries in the picker's model and redraw the screen, team lists are fetched per
 * competition on worker threads, and doSave writes the selection. Each worker result goes through
 * an account or staleness check before anything is shown. The saving flag blocks overlapping
 * saves, and screen decides whether a finished save redraws.
 */
package com.melsavo.os

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

class MatchesPickerActivity : ScaledActivity() {
    private lateinit var box: LinearLayout
    private var picker: MatchesPicker? = null
    /**
     * Set on the UI thread before the save worker starts and cleared on the UI thread when it
     * bails out or finishes; the setter is private, but other code can read it.
     */
    @Volatile var saving = false
        private set
    // which account this browse is bound to; re-checked before any render and
    // before saving
    private var acct = ""
    /**
     * Loaded once in load; both competition screens iterate it, and team fetches leave it
     * unchanged.
     */
    private var comps: List<MatchesEditorModel.Comp> = emptyList()
    /**
     * Tags the visible view as "comps", "teamcomps", "loading" or "teams"; after a save, only
     * "comps" triggers a redraw.
     */
    @Volatile private var screen = ""

    /**
     * Truncates toward zero, e.g. density 2.0 turns dp(18) into 36 px and density 1.5 turns dp(9)
     * into 13 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun btn(t: String, f: () -> Unit) = Button(this).apply {
        text = t; isAllCaps = false; setTextColor(Color.WHITE); textSize = 17f; isFocusable = true
        minHeight = 0; minimumHeight = 0
        setPadding(dp(18), dp(9), dp(18), dp(9)); gravity = Gravity.START or Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(0x55000000); setStroke(dp(1), 0x44FFFFFF) }
        // Each focus change installs a fresh drawable, so a focused button shows a lighter fill
        // and a 3dp white stroke and an unfocused one returns to the dark 1dp look.
        setOnFocusChangeListener { v, focused ->
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat(); setColor(if (focused) 0x66FFFFFF else 0x55000000)
                setStroke(dp(if (focused) 3 else 1), if (focused) Color.WHITE else 0x44FFFFFF)
            }
        }
        setOnClickListener { f() }
    }

    private fun text(t: String, size: Float, color: Int = Color.WHITE) =
        TextView(this).apply { text = t; textSize = size; setTextColor(color); setPadding(0, dp(6), 0, dp(6)) }

    /**
     * -1 and -2 are match_parent width and wrap_content height, so every row spans the box.
     */
    private fun add(v: View) { box.addView(v, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }) }

    // True when the picker went stale or the linked account changed since the
    // list was loaded.
    internal fun stale() = picker?.stale == true ||
        ProStore(applicationContext).linkedAccount() != acct

    /**
     * Every stale path ends here: the user is told nothing was saved and the activity closes
     * rather than showing data from another account.
     */
    internal fun closeStale() {
        toast(tr("Account changed. Nothing was saved.")); finish()
    }

    internal fun toast(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ScrollView holds a single vertical box, and every screen is drawn by emptying and
        // refilling that box.
        val root = ScrollView(this).apply { setBackgroundColor(0xFF0A1226.toInt()) }
        box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(32), dp(48), dp(24))
            layoutDirection = if (Lang.ar) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        }
        // load must run after box is assigned, because clear and add write into it.
        root.addView(box); setContentView(root); load()
    }

    /**
     * Each screen starts with exactly these two children, title and attribution, and the focus
     * indexes in the show methods count from them.
     */
    private fun clear(title: String) {
        box.removeAllViews()
        add(text(title, 26f))
        add(text("Football data provided by the Football-Data.org API", 12f, 0xFF8FA0C8.toInt()))
    }

    // builds the picker's network access for a context; replaceable
    companion object {
        /**
         * Volatile so a replacement made on one thread is seen by the worker thread in load.
         */
        @JvmStatic
        @Volatile
        var netFactory: (Context) -> MatchesPicker.Net? = { ProStore(it).matchesNet() }
    }

    private fun load() {
        clear(tr("Favourite teams and competitions"))
        add(text(tr("Loading..."), 18f, 0xFFB8C4E0.toInt()))
        // Network setup and the first fetch run off the UI thread; results only reach the views
        // through runOnUiThread.
        thread {
            val ctx = this
            val store = ProStore(ctx)
            // the account before and after the network is set up; a change in
            // between leaves the picker unavailable
            val before = store.linkedAccount()
            val net = netFactory(ctx)
            val after = store.linkedAccount()
            // The wrapper gets the account read after setup plus a lambda that re-reads the linked
            // account from the application context.
            val p = net?.let { MatchesPicker(GuardedNet(it, after) { ProStore(ctx.applicationContext).linkedAccount() }) }
            val started = p?.open() == true
            // started can only be true when p is non-null, and competitions are fetched only after
            // open returned true.
            val loaded = if (started) p!!.competitions() else null
            runOnUiThread {
                // The activity may have finished while the worker was still waiting on the
                // network.
                if (isFinishing) return@runOnUiThread
                if (p != null && p.stale) { closeStale(); return@runOnUiThread }
                // only proceed when the account stayed the same and the picker opened
                if (before != after || p == null || !started) {
                    unavailable(tr("Account unavailable. Link this TV and check the connection.")); return@runOnUiThread
                }
                // picker, acct and comps are assigned together here, on the UI thread, and only
                // after a full successful load.
                if (loaded == null) unavailable(tr("Could not load the list. Check the connection."))
                else { picker = p; acct = after; comps = loaded; showComps() }
            }
        }
    }

    private fun unavailable(msg: String) {
        clear(tr("Favourite teams and competitions"))
        add(text(msg, 18f, 0xFFB8C4E0.toInt()))
    }

    /**
     * Counts the entries in the "comps" and "teams" arrays of the model's current value.
     */
    private fun summary(m: MatchesEditorModel) =
        trf("Chosen: %d competitions, %d teams", m.value().getJSONArray("comps").length(), m.value().getJSONArray("teams").length())

    internal fun showComps() {
        // Does nothing until load has stored a picker.
        val p = picker ?: return; val model = p.model
        screen = "comps"
        clear(tr("Favourite teams and competitions"))
        add(text(summary(model), 16f, 0xFFB8C4E0.toInt()))
        add(text(tr("The Home Matches card shows the next match of your favourite teams."), 14f, 0xFFB8C4E0.toInt()))
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(btn(tr("Save")) { doSave(false) })
            addView(btn(tr("Reset")) { doSave(true) }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(12) })
            addView(btn(tr("Choose teams")) { showTeamComps() }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(12) })
        }
        add(row)
        add(text(tr("Competitions"), 20f))
        for (c in comps) {
            // Selected competitions get a check mark prefix; the others get blank padding instead.
            val mark = if (model.hasComp(c.code)) "\u2713  " else "     "
            val state = when (c.state) {
                MatchesEditorModel.State.NO_FIXTURES -> "   \u00b7 " + tr("Not available this season")
                MatchesEditorModel.State.UNSUPPORTED -> "   \u00b7 " + tr("Not supported yet")
                else -> ""
            }
            add(btn(mark + c.name + state) {
                when {
                    // not selectable: say so and change nothing
                    !MatchesEditorModel.selectable(c) -> toast(tr("Not supported yet"))
                    // Removing an entry is always allowed, but adding one only works while
                    // canAddComp is true; the redraw refreshes marks and the summary.
                    model.hasComp(c.code) || model.canAddComp() -> { model.toggleComp(c); showComps() }
                    else -> toast(tr("Limit reached"))
                }
            })
        }
        // Children: title, attribution, summary, hint, then the Save row.
        box.getChildAt(4)?.requestFocus()
    }

    internal fun showTeamComps() {
        if (picker == null) return
        screen = "teamcomps"
        clear(tr("Choose teams"))
        add(btn(tr("Back to competitions")) { showComps() })
        add(text(tr("Competitions"), 20f))
        // Only selectable competitions are offered for team browsing.
        for (c in comps) if (MatchesEditorModel.selectable(c)) add(btn(c.name) { loadTeams(c) })
        // Children: title, attribution, then the back button.
        box.getChildAt(2)?.requestFocus()
    }

    private fun loadTeams(c: MatchesEditorModel.Comp) {
        val p = picker ?: return
        // Marking the screen as loading keeps a save that finishes meanwhile from redrawing the
        // competition list over it.
        screen = "loading"
        clear(c.name)
        add(text(tr("Loading..."), 18f, 0xFFB8C4E0.toInt()))
        thread {
            // p was captured before the thread started, so the fetch uses the picker that was
            // current when the user tapped.
            val r = p.teams(c.code)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // check BEFORE anything from this fetch is rendered; one
                // unanswered request can never render after a switch
                if (stale()) { closeStale(); return@runOnUiThread }
                // On failure the user goes back to the competition choice and can try again.
                if (r == null) { toast(tr("Could not load the list. Check the connection.")); showTeamComps() }
                else showTeams(c, r)
            }
        }
    }

    internal fun showTeams(c: MatchesEditorModel.Comp, r: MatchesEditorModel.Companion.TeamResult) {
        // Reached only from loadTeams, after picker has been checked.
        val model = picker!!.model; screen = "teams"
        clear(c.name)
        add(text(summary(model), 16f, 0xFFB8C4E0.toInt()))
        add(btn(tr("Back to competitions")) { showTeamComps() })
        // The note appears when the result is flagged partial or carries any hint.
        if (r.partial || r.hint != null) add(text(tr("Partial list. Browse by competition."), 14f, 0xFFB8C4E0.toInt()))
        for (t in r.teams) {
            // keep the team's own competition, falling back to the one being browsed
            val team = MatchesEditorModel.Team(t.id, t.name, t.short, t.comp ?: c.code)
            val mark = if (model.hasTeam(t.id)) "\u2713  " else "     "
            add(btn(mark + t.name) {
                when {
                    // already selected is always allowed to deselect; a new one only below the limit
                    model.hasTeam(t.id) || model.canAddTeam() -> { model.toggleTeam(team); showTeams(c, r) }
                    else -> toast(tr("Limit reached"))
                }
            })
        }
        // Children: title, attribution, summary, then the back button.
        box.getChildAt(3)?.requestFocus()
    }

    private fun doSave(reset: Boolean) {
        val p = picker ?: return
        // The check and the set both happen on the UI thread, so a second tap during a save is
        // ignored.
        if (saving) return
        saving = true
        thread {
            val s = ProStore(this@MatchesPickerActivity)
            // last gate before the write: if the account changed, never send
            // the buffered selection
            if (s.linkedAccount() != acct) {
                runOnUiThread {
                    saving = false
                    toast(tr("Account changed. Nothing was saved."))
                    finish()
                }
                return@thread
            }
            // Reset and save both go through the picker, which returns one of the Save outcomes
            // handled below.
            val result = if (reset) p.reset() else p.save()
            // A failed refresh is ignored; the save result is still reported to the user.
            if (result is MatchesPicker.Save.Saved) try { s.refreshMatches() } catch (_: Exception) {}
            runOnUiThread {
                // Cleared before the isFinishing check, so the flag never stays set after the
                // worker ends.
                saving = false
                if (isFinishing) return@runOnUiThread
                // gate every visible outcome, including a save that began
                // while linked and reported Stale once the account is gone
                if (result == MatchesPicker.Save.Stale || stale()) { closeStale(); return@runOnUiThread }
                when (result) {
                    is MatchesPicker.Save.Saved -> { toast(tr("Saved")); if (screen == "comps") showComps() }
                    MatchesPicker.Save.Conflict -> {
                        toast(tr("Changed on another device. Showing the latest choice."))
                        if (screen == "comps") showComps()
                    }
                    // Picker, selection and screen are kept, so the user can press Save again.
                    MatchesPicker.Save.Failed -> toast(tr("Could not save. Try again."))
                    MatchesPicker.Save.Stale -> closeStale()
                }
            }
        }
    }
}
