/*
 * Shows a screen for managing app profiles, which render() rebuilds from scratch whenever its
 * state changes. Two fields drive the view: openId chooses between the grid of all profiles (null)
 * and one profile's detail page, and picking switches that page between launching apps and
 * choosing the profile's apps. Every click handler changes ProfileStore or those fields and then
 * calls render again. onBackPressed undoes picking first, then closes the open profile, and only
 * then leaves. When ProStore does not report the Profiles feature, render shows just a prompt and
 * a button to AccountActivity.
 */
package com.melsavo.os

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class ProfilesActivity : ScaledActivity() {

    private lateinit var root: LinearLayout
    private lateinit var profileStore: ProfileStore
    /**
     * Null means the profile grid is shown; otherwise it holds the id of the profile whose detail
     * page is shown.
     */
    private var openId: String? = null
    private var picking = false

    /**
     * Truncates toward zero, for example 14 at density 2.75 gives 38.5, which becomes 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun textView(t: String, sz: Float, bold: Boolean = false, c: Int = Color.WHITE) =
        TextView(this).apply {
            text = t; textSize = sz; setTextColor(c)
            if (bold) setTypeface(null, Typeface.BOLD)
        }

    private fun tile(content: android.view.View, onClick: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        isFocusable = true
        isClickable = true
        setPadding(dp(14), dp(12), dp(14), dp(12))
        // A StateListDrawable uses the first state that matches, and the empty state set matches
        // everything, so the focused entry must be added before it.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                cornerRadius = dp(18).toFloat(); setColor(0x552F80ED); setStroke(dp(3), Color.WHITE)
            })
            addState(intArrayOf(), GradientDrawable().apply {
                cornerRadius = dp(18).toFloat(); setColor(0x22FFFFFF)
            })
        }
        addView(content)
        setOnClickListener { onClick() }
    }

    private fun button(t: String, f: () -> Unit) = tile(textView(t, 15f, bold = true), f)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        profileStore = ProfileStore(this)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(40), dp(24), dp(40), dp(16))
            background = CoverBackground(context)
        }
        setContentView(root)
    }

    /**
     * Rebuilds from current store state each time the screen comes back to the foreground, for
     * example after returning from Open Account.
     */
    override fun onResume() { super.onResume(); render() }

    override fun onBackPressed() {
        // Leaves one level per press, for example picking on a profile, then that profile's page,
        // then the activity; the early return skips render because the activity is closing.
        when {
            picking -> picking = false
            openId == null -> { super.onBackPressed(); return }
            else -> openId = null
        }
        render()
    }

    private fun render() {
        // The old views are thrown away, so focus is requested again on a new view further down.
        root.removeAllViews()
        root.addView(textView(tr("Profiles"), 26f, bold = true))
        if (!ProStore(this).has(ProFeature.Profiles)) {
            root.addView(textView(
                tr("Profiles is a Pro feature."), 20f
            ).apply { setPadding(0, dp(24), 0, dp(8)) })
            root.addView(textView(
                tr("Link your Pro account in Account. Your free features are not affected, and any profiles you made stay saved."),
                15f, false, 0xFFB8C4E0.toInt()
            ))
            val openAccount = button(tr("Open Account")) {
                startActivity(Intent(this, AccountActivity::class.java))
            }
            root.addView(openAccount, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(20) })
            openAccount.requestFocus()
            return
        }
        val installed = AppRepository.installed(this)
        val byPkg = installed.associateBy { it.pkg }
        // Copied to a local val so the null check below smart-casts for the rest of render.
        val open = openId

        if (open == null) {
            val grid = android.widget.GridLayout(this).apply {
                columnCount = 4; useDefaultMargins = true
            }
            val newBtn = button(tr("+ New profile")) {
                // The new profile starts with an empty name and opens straight away so it can be
                // set up.
                openId = profileStore.create("").id; render()
            }
            grid.addView(newBtn)
            for (p in profileStore.list()) {
                val active = if (profileStore.activeId() == p.id) "\u25CF " else ""
                // A null allowed list counts every installed app; otherwise only entries still
                // installed count, so allowed [a, b, c] with c uninstalled shows 2 apps.
                val count = p.allowed?.count { it in byPkg } ?: byPkg.size
                val label = textView("$active${p.name}\n$count apps", 15f, bold = true)
                    .apply { gravity = Gravity.CENTER }
                grid.addView(tile(label) { openId = p.id; render() })
            }
            // Zero height with weight 1 makes the scroll area fill the height left below the
            // title.
            root.addView(ScrollView(this).apply { addView(grid) },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                ).apply { topMargin = dp(16) })
            newBtn.requestFocus()
            return
        }

        val p = profileStore.list().firstOrNull { it.id == open }
        // The id can be stale, for example if the profile is gone; clearing it falls back to the
        // grid, so the recursion runs only once.
        if (p == null) { openId = null; render(); return }

        root.addView(textView(p.name, 20f, false, 0xFFFFC857.toInt()))
        val actions = LinearLayout(this).apply {
            addView(button(tr(if (profileStore.activeId() == p.id) "Active" else "Use this profile")) {
                profileStore.setActive(p.id); render()
            })
            addView(button(tr("All apps")) { profileStore.setAll(p.id); render() })
            addView(button(tr(if (picking) "Done" else "Choose apps")) {
                picking = !picking; render()
            })
            addView(button(tr("Rename")) {
                val edit = EditText(this@ProfilesActivity).apply {
                    setText(p.name); setSingleLine()
                }
                AlertDialog.Builder(this@ProfilesActivity)
                    .setTitle(tr("Profile name"))
                    .setView(edit)
                    .setPositiveButton(tr("Save")) { _, _ ->
                        profileStore.rename(p.id, edit.text.toString()); render()
                    }
                    .setNegativeButton(tr("Cancel"), null).show()
            })
            addView(button(tr("Delete profile")) {
                // Both fields are reset so the next render shows the grid instead of looking up a
                // deleted id.
                profileStore.delete(p.id); openId = null; picking = false; render()
            })
        }
        root.addView(actions, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(8) })

        val grid = android.widget.GridLayout(this).apply {
            columnCount = 6; useDefaultMargins = true
        }
        // In picking mode every installed app is listed so any can be added; otherwise only the
        // profile's apps that are still installed appear, or all installed apps when allowed is
        // null.
        val shown = if (picking) installed.map { it.pkg }
        else (p.allowed ?: byPkg.keys).filter { it in byPkg }
        if (shown.isEmpty()) {
            root.addView(textView(tr("No apps yet. Choose Choose apps."), 15f, false, 0xFFB8C4E0.toInt())
                .apply { setPadding(0, dp(16), 0, 0) })
        }
        for (pkg in shown) {
            val a = byPkg[pkg] ?: continue
            // A null allowed list counts as including every app, which matches the count shown on
            // the grid tile.
            val included = p.allowed?.contains(pkg) ?: true
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                addView(ImageView(context).apply { setImageDrawable(a.icon) },
                    LinearLayout.LayoutParams(dp(56), dp(56)))
                addView(TextView(context).apply {
                    // The check mark only appears while picking; in normal mode shown already
                    // holds only included apps.
                    text = (if (picking && included) "\u2714 " else "") + a.label
                    setTextColor(Color.WHITE); textSize = 12f; gravity = Gravity.CENTER
                    maxLines = 1; width = dp(110)
                })
            }
            grid.addView(tile(cell) {
                if (picking) {
                    // Editing starts from "all apps" if the profile was unrestricted.
                    if (p.allowed == null) {
                        profileStore.setAll(p.id)
                        profileStore.toggleFromAll(p.id, pkg, byPkg.keys)
                    } else {
                        // The profile already has an explicit list, so only this package changes.
                        profileStore.toggle(p.id, pkg)
                    }
                    render()
                } else {
                    // Outside picking mode a tile starts the app instead of editing the profile.
                    AppGuard.launch(this, pkg, a.label)
                }
            })
        }
        root.addView(ScrollView(this).apply { addView(grid) },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            ).apply { topMargin = dp(12) })
    }
}
