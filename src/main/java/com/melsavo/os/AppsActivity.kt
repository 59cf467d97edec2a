package com.melsavo.os

import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class AppsActivity : ScaledActivity(), RemoteOpen {
    /**
     * Truncates toward zero: at density 1.5, dp(3) is 4 (4.5 → 4).
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(40), dp(24), dp(40), dp(16))
            background = CoverBackground(context)
        }
        // The profile filter is applied here too, not only on Home.
        val apps = AppRepository.visible(this)
        root.addView(TextView(this).apply {
            // Show how many apps are listed.
            text = "${tr("Apps")}  (${apps.size})"
            setTextColor(0xFFFFFFFF.toInt()); textSize = 26f
            setTypeface(null, Typeface.BOLD)
        })

        // Remote-friendly grid of every app.
        val cols = 6
        val grid = GridLayout(this).apply {
            columnCount = cols; useDefaultMargins = true
        }
        for (a in apps) {
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                isFocusable = true; isClickable = true; setPadding(dp(12), dp(12), dp(12), dp(12))
                contentDescription = a.label
                // StateListDrawable uses the first state that matches; the empty state matches
                // everything, so the focused state must be added before it.
                background = android.graphics.drawable.StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), android.graphics.drawable.GradientDrawable().apply {
                        cornerRadius = dp(18).toFloat(); setColor(0x552F80ED); setStroke(dp(3), 0xFFFFFFFF.toInt()) })
                    addState(intArrayOf(), android.graphics.drawable.GradientDrawable().apply {
                        cornerRadius = dp(18).toFloat(); setColor(0x22FFFFFF) })
                }
                setOnClickListener { AppGuard.launch(this@AppsActivity, a.pkg, a.label) }   // PIN-locked → ask
                setOnLongClickListener { menu(a.pkg, a.label); true }   // per-app menu
            }
            // The icon may be null; the cell then shows an empty 64dp slot and the label.
            cell.addView(ImageView(this).apply { setImageDrawable(a.icon) },
                LinearLayout.LayoutParams(dp(64), dp(64)))
            cell.addView(TextView(this).apply {
                text = a.label; setTextColor(0xFFFFFFFF.toInt()); textSize = 13f
                gravity = Gravity.CENTER; maxLines = 1; width = dp(120)
            })
            grid.addView(cell)
        }
        root.addView(ScrollView(this).apply { addView(grid) },
            LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // Gives the D-pad a starting point; with no apps there is no child and nothing is focused.
        grid.getChildAt(0)?.requestFocus()
    }

    /**
     * The per-app menu, opened by LONG-PRESS: open, lock / remove lock,
     * move to folder, app info, uninstall. Items come from [AppMenu] and are
     * shown through [ChoiceDialog].
     */
    private fun menu(pkg: String, label: String) {
        if (!AppMenu.validPkg(pkg)) return
        val store = AppLockStore(this)
        val pro = ProStore(this)
        val items = AppMenu.items(pkg, packageName,
                       AppRepository.settingsPackage(this, Settings.ACTION_SETTINGS),
                       AppMenu.isSystem(this, pkg),
                       pro::has,                    // what THIS build sells — one source
                       store.isLocked(pkg))
        val names = items.map { menuName(it) }

        ChoiceDialog.show(this, label, names) { i ->
            val item = items[i]
            // Pro-only items stay listed, but picking one only shows the toast.
            if (item.needsPro) {
                // Names the feature and moves on.
                Toast.makeText(this, tr("Pro feature"), Toast.LENGTH_SHORT).show()
                return@show
            }
            when (item.kind) {
                AppMenu.Kind.Open -> AppGuard.launch(this, pkg, label)
                AppMenu.Kind.Lock -> {
                    // No PIN yet: have the user CHOOSE one first; the app is
                    // toggled only once the PIN is accepted.
                    if (!store.hasPin) {
                        // The app is locked only after setPin accepts the PIN; a rejected PIN
                        // leaves the app unlocked.
                        AppGuard.pin(this, tr("New PIN (4 to 8 digits)")) { p ->
                            if (store.setPin(p)) { store.toggle(pkg); true }
                            else { Toast.makeText(this,
                                    tr("PIN must be 4 to 8 digits"), Toast.LENGTH_SHORT).show()
                                   false }
                        }
                    } else store.toggle(pkg)
                }
                // The lock comes off only once the PIN verifies.
                AppMenu.Kind.RemoveLock -> AppGuard.pinThen(this, "PIN") { store.toggle(pkg) }
                AppMenu.Kind.MoveToFolder -> moveToFolder(pkg)
                // startActivity throws when nothing handles the intent; a toast replaces the
                // crash.
                AppMenu.Kind.AppInfo -> try { startActivity(AppMenu.infoIntent(pkg)) }
                    catch (e: Exception) { Toast.makeText(this,
                        tr("Could not open"), Toast.LENGTH_SHORT).show() }
                AppMenu.Kind.Uninstall -> try { startActivity(AppMenu.uninstallIntent(pkg)) }
                    catch (e: Exception) { Toast.makeText(this,
                        tr("Could not open"), Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun menuName(item: AppMenu.Item): String {
        val base = when (item.kind) {
            AppMenu.Kind.Open -> tr("Open")
            AppMenu.Kind.Lock -> tr("Lock with PIN")
            AppMenu.Kind.RemoveLock -> tr("Remove lock")
            AppMenu.Kind.MoveToFolder -> tr("Move to folder")
            AppMenu.Kind.AppInfo -> tr("App info")
            AppMenu.Kind.Uninstall -> tr("Uninstall")
        }
        // A locked-out feature reads as itself but is marked.
        return base + if (item.needsPro) "  (Pro)" else ""
    }

    /**
     * Add the app to, or remove it from, one of the user's folders.
     * Folders already holding the app are marked with a check.
     */
    private fun moveToFolder(pkg: String) {
        val folders = FolderStore(this)
        val list = folders.list()
        // An empty choice dialog would offer nothing to pick, so a toast is shown instead.
        if (list.isEmpty()) {
            Toast.makeText(this, tr("No folders yet"), Toast.LENGTH_SHORT).show()
            return
        }
        ChoiceDialog.show(this, tr("Move to folder"),
                          list.map { (if (pkg in it.pkgs) "✓ " else "") + it.name }) { i ->
            folders.toggle(list[i].id, pkg)
        }
    }
}
