/*
 * Shows the user's app folders, rebuilding the whole screen in render() from two state fields,
 * openId and picking. It picks one of three views: a Pro-locked notice, the grid of folders, or
 * one open folder that either lists its apps or offers every installed app to toggle in or out.
 * Back presses and tile clicks change the state fields and then call render() again. Folder
 * contents come from FolderStore, and app labels and icons come from AppRepository.installed,
 * looked up by package name.
 */
package com.melsavo.os

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

/**
 * Pro folders: group your installed apps into custom drawers. Each folder shows up as
 * one tile; opening it lists its apps, and "Add / remove apps" is a picker over the
 * full app list, so any installed app can go into any folder. Locked to Pro. The free
 * features are untouched and folders made earlier stay saved.
 */
class FoldersActivity : ScaledActivity() {

    /**
     * The one container for the screen; render() clears it and fills it again, so no view outlives
     * one render.
     */
    private lateinit var root: LinearLayout
    /**
     * Set in onCreate, which always runs before the first onResume, so render() can use it.
     */
    private lateinit var folders: FolderStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        folders = FolderStore(this)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(40), dp(24), dp(40), dp(16))
            background = CoverBackground(context)
        }
        setContentView(root)
    }

    /**
     * Rendering here re-reads the Pro status and the installed apps each time the screen returns,
     * for example after AccountActivity.
     */
    override fun onResume() { super.onResume(); render() }

    /**
     * Truncates to whole pixels; at density 2.0, dp(18) gives 36 and at 1.5, dp(14) gives 21.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun text(t: String, size: Float, bold: Boolean = false, color: Int = 0xFFFFFFFF.toInt()) =
        TextView(this).apply {
            this.text = t; textSize = size; setTextColor(color)
            if (bold) setTypeface(null, Typeface.BOLD)
        }

    private fun tile(content: View, onClick: () -> Unit): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        isFocusable = true; isClickable = true
        setPadding(dp(14), dp(12), dp(14), dp(12))
        // A StateListDrawable uses the first state set that matches, and the empty set matches
        // every state, so the focused entry must be added first or the highlight would never show.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                cornerRadius = dp(18).toFloat(); setColor(0x552F80ED); setStroke(dp(3), 0xFFFFFFFF.toInt())
            })
            addState(intArrayOf(), GradientDrawable().apply {
                cornerRadius = dp(18).toFloat(); setColor(0x22FFFFFF)
            })
        }
        addView(content)
        setOnClickListener { onClick() }
    }

    private fun btn(label: String, onClick: () -> Unit) =
        tile(text(label, 15f, true)) { onClick() }

    /**
     * Current screen: null means the folder list, otherwise the id of the open folder.
     * The Back button steps back through picking, the open folder and the list before
     * leaving the activity.
     */
    private var openId: String? = null
    private var picking = false

    /**
     * Each press undoes one level: picking first (the folder stays open), then the open folder,
     * and only then the activity itself.
     */
    override fun onBackPressed() {
        when {
            picking -> picking = false
            openId != null -> openId = null
            else -> { super.onBackPressed(); return }
        }
        render()
    }

    private fun render() {
        root.removeAllViews()
        root.addView(text(tr("Folders"), 26f, true))

        // The gate comes before any folder data is read, and this branch writes nothing, so stored
        // folders are left as they are.
        if (!ProStore(this).has(ProFeature.Folders)) {
            root.addView(text(tr("Folders is a Pro feature."), 20f).apply {
                setPadding(0, dp(24), 0, dp(8))
            })
            root.addView(text(
                tr("Link your Pro account in Account. Your free features are not affected, and any folders you made stay saved."),
                15f, color = 0xFFB8C4E0.toInt(),
            ))
            val open = btn(tr("Open Account")) {
                startActivity(Intent(this, AccountActivity::class.java))
            }
            root.addView(open, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(20) })
            open.requestFocus()
            return
        }

        val installed = AppRepository.installed(this)
        val byPkg = installed.associateBy { it.pkg }
        // A height of 0 with weight 1 makes the scrolling grid take whatever height the header
        // rows leave over.
        val gridWrap = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(16) }

        val id = openId
        if (id == null) {
            // Overview: a "+ New folder" tile, then one tile per folder with its app count.
            val grid = GridLayout(this).apply { columnCount = 4; useDefaultMargins = true }
            val add = btn(tr("+ New folder")) {
                // The new folder starts with an empty name and opens at once, so Rename is the
                // next step.
                openId = folders.create("").id
                render()
            }
            grid.addView(add)
            for (f in folders.list()) {
                val tile = tile(text("${f.name}\n${folders.apps(f.id, byPkg.keys).size} apps", 15f, true).apply {
                    gravity = Gravity.CENTER
                }) {
                    openId = f.id
                    render()
                }
                grid.addView(tile)
            }
            root.addView(ScrollView(this).apply { addView(grid) }, gridWrap)
            add.requestFocus()
        } else {
            // Folder detail: the folder's apps, and the picker over every installed app.
            val f = folders.list().firstOrNull { it.id == id }
            // If the open id no longer matches any folder, the screen falls back to the list; the
            // return stops the rest of this render from using a stale folder.
            if (f == null) { openId = null; render(); return }
            root.addView(text(f.name, 20f, color = 0xFFFFC857.toInt()))
            val controls = LinearLayout(this)
            controls.addView(btn(tr(if (picking) "Done" else "Add / remove apps")) {
                picking = !picking
                render()
            })
            controls.addView(btn(tr("Rename")) {
                val input = EditText(this).apply { setText(f.name); setSingleLine() }
                AlertDialog.Builder(this)
                    .setTitle(tr("Folder name")).setView(input)
                    .setPositiveButton(tr("Save")) { _, _ ->
                        folders.rename(f.id, input.text.toString()); render()
                    }
                    .setNegativeButton(tr("Cancel"), null).show()
            })
            controls.addView(btn(tr("Delete folder")) {
                // Both fields are reset so that Back does not try to reopen the deleted folder and
                // the next folder opened does not start in picking mode.
                folders.delete(f.id); openId = null; picking = false; render()
            })
            root.addView(controls, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) })

            val grid = GridLayout(this).apply { columnCount = 6; useDefaultMargins = true }
            // Picking mode lists every installed app (toggle membership); viewing mode
            // shows only the folder's apps, and tapping one opens it.
            val shown = if (picking) installed.map { it.pkg } else folders.apps(f.id, byPkg.keys)
            // While picking, this shows only when no apps are installed at all.
            if (shown.isEmpty()) {
                root.addView(text(tr("This folder is empty. Choose Add / remove apps."), 15f, color = 0xFFB8C4E0.toInt()).apply {
                    setPadding(0, dp(16), 0, 0)
                })
            }
            for (pkg in shown) {
                // A package with no installed entry gets no tile, even if the folder still lists
                // it.
                val app = byPkg[pkg] ?: continue
                // Read from the folder as it stood at this render; after a toggle the new render
                // builds the tiles again with the updated membership.
                val inFolder = pkg in f.pkgs
                val tile = tile(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                    addView(ImageView(context).apply { setImageDrawable(app.icon) },
                        LinearLayout.LayoutParams(dp(56), dp(56)))
                    addView(TextView(context).apply {
                        text = (if (picking && inFolder) "✔ " else "") + app.label
                        setTextColor(0xFFFFFFFF.toInt()); textSize = 12f; gravity = Gravity.CENTER
                        maxLines = 1; width = dp(110)
                    })
                }) {
                    if (picking) {
                        folders.toggle(f.id, pkg)
                        // The rebuilt list is scrolled back to where this one stood.
                        val y = (grid.parent as? ScrollView)?.scrollY ?: 0
                        // The new ScrollView is the last child render() adds, and the scroll is
                        // posted because before layout the new grid has no height to scroll into.
                        render()
                        (root.getChildAt(root.childCount - 1) as? ScrollView)?.let { sv -> sv.post { sv.scrollTo(0, y) } }
                    } else {
                        AppGuard.launch(this, pkg, app.label)
                    }
                }
                grid.addView(tile)
            }
            root.addView(ScrollView(this).apply { addView(grid) }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(12) })
        }
    }
}
