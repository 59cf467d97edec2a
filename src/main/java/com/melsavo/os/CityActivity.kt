/*
 * Lets the user pick the city used for weather and prayer times, and shows which city is currently
 * in effect. Four buttons in a wrapping row offer detection from a fresh location fix, a quick
 * list, a list sorted by distance from the device, and free-text lookup. Every chosen city is
 * stored through PlaceFinder, and AdhanScheduler.scheduleNext is then called so the next schedule
 * follows it. Location and lookup work runs on a background thread and posts its text back with
 * runOnUiThread. Missing permission starts a request with code 7 or 8, and
 * onRequestPermissionsResult uses that code to rerun the action that asked.
 */
package com.melsavo.os

import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.util.Locale

import kotlin.concurrent.thread

class CityActivity : ScaledActivity() {
    /**
     * Status line that every action rewrites with its progress, result or error message.
     */
    lateinit var place: TextView

    /**
     * Converts dp to whole pixels by multiplying by the screen density and truncating, so 18 at
     * density 2.0 gives 36 px.
     */
    private fun dp(v:Int)=(v*resources.displayMetrics.density).toInt()

    /**
     * Builds a rounded translucent button that can take focus, so it can be reached without touch,
     * and calls f when clicked.
     */
    private fun btn(t:String,f:()->Unit):Button{
        return Button(this).apply{
            text=t; isAllCaps=false
            setTextColor(Color.WHITE); textSize=15f
            isFocusable=true
            // Clears both minimum heights so the 9dp top and bottom padding alone sets the button
            // height.
            minimumHeight=0; minHeight=0
            setPadding(dp(18),dp(9),dp(18),dp(9))
            background=GradientDrawable().apply{
                cornerRadius=dp(18).toFloat(); setColor(0x55000000); setStroke(dp(1),0x44FFFFFF)}
            // Replaces the whole background on each focus change: focus gives a 3dp opaque white
            // stroke, and losing focus restores the 1dp faint stroke.
            setOnFocusChangeListener{v,on->
                v.background=GradientDrawable().apply{
                    cornerRadius=dp(18).toFloat()
                    setColor(if(on)Palette.a(0x66) else 0x55000000)
                    setStroke(dp(if(on)3 else 1),if(on)0xFFFFFFFF.toInt() else 0x44FFFFFF)}}
            setOnClickListener{f()}}
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root=LinearLayout(this).apply{
            orientation=LinearLayout.VERTICAL
            setPadding(dp(48),dp(32),dp(48),dp(24))
            background=CoverBackground(context)}
        fun h(t:String)=TextView(this).apply{setTextColor(Color.WHITE);textSize=28f;setTypeface(null,Typeface.BOLD);text=t}
        root.addView(h(tr("City for weather and prayer")))
        place=TextView(this).apply{setTextColor(Color.WHITE);textSize=18f;setPadding(0,dp(16),0,dp(16))}
        root.addView(place)
        // buttons wrap across lines
        val row = FlowLayout(this)
        val detect = btn(tr("Detect my city")) { detectCity() }
        row.addFlowItem(detect)
        row.addFlowItem(btn(tr("Quick cities")) { quickCities() })
        row.addFlowItem(btn(tr("Nearby cities")) { nearbyCities() })
        row.addFlowItem(btn(tr("Set city manually")) { askCity() })
        root.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // ScrollView so nothing can ever be pushed off screen
        val sv = ScrollView(this); sv.addView(root, ViewGroup.LayoutParams(-1, -2)); setContentView(sv)
        // Shows the stored choice at once, before the user presses anything.
        showSaved()
        // Posted so focus is requested only after the view has been attached and laid out.
        detect.post { detect.requestFocus() }
    }

    /**
     * The 10dp right margin and 8dp bottom margin keep space between buttons on the same line and
     * between wrapped lines.
     */
    private fun FlowLayout.addFlowItem(v: View) {
        addView(v, ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT,
            ViewGroup.MarginLayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, dp(10), dp(8)) })
    }

    private fun showSaved() {
        val m = PlaceFinder.manual(this)
        // A manual choice wins, and the last detected place is read only when there is no manual
        // choice.
        val s = if (m == null) PlaceFinder.saved(this) else null
        // The country is added after a comma only when it is not null.
        place.text = if (m != null) trf("City (set manually, not detected): %s", m.city + (m.country?.let { ", $it" } ?: ""))
        else (if (s?.city != null) trf("City: %s (%s)", s.city, tr("last detected")) else tr("Choose city"))
    }

    private fun nearbyCities() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 8 sends the permission result back to this method, and the return means
            // the lookup runs only after a grant.
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION), 8); return }
        place.text=tr("Locating...")
        // The location fix and the city list load both run off the UI thread, and the language
        // code is read once for the whole result.
        thread { val loc=PlaceFinder.fresh(this); val list=CityList.load(this); val lang=Lang.code
            // With no fresh fix, the code falls straight back to searching by typed name instead
            // of guessing a position.
            runOnUiThread { if (loc==null) { place.text=tr("No fresh location (under 15 min old) could be obtained on this device. Many TVs have no GPS or network location. Nothing is guessed: enter your city manually."); typedCityList(list, lang); return@runOnUiThread }
                val near=CityList.nearest(list, loc.latitude, loc.longitude)
                // Locale.ROOT keeps the digits unlocalised, and %.0f rounds the distance, so 12.6
                // shows as "13 km".
                val items=near.map { "${it.first.display(lang)}  ·  ${String.format(Locale.ROOT,"%.0f km", it.second)}" }
                // Item i matches near[i] because the labels were built from near in the same
                // order.
                AlertDialog.Builder(this).setTitle(tr("Nearby cities")).setItems(items.toTypedArray()) { _,i -> saveCity(CityList.toPlace(near[i].first, lang)) }
                    .setNeutralButton(tr("Type a name")) { _,_ -> typedCityList(list, lang) }.setNegativeButton(tr("Cancel"),null).show()
                // Runs after the dialog is shown and replaces the "Locating..." text.
                place.text=CityList.CREDIT } }
    }

    private fun quickCities() {
        val lang=Lang.code; val list=CityList.quick(CityList.load(this))
        AlertDialog.Builder(this).setTitle(tr("Quick cities")).setItems(list.map { it.display(lang) }.toTypedArray()) { _,i -> saveCity(CityList.toPlace(list[i], lang)) }.setNegativeButton(tr("Cancel"),null).show()
    }
    private fun typedCityList(list: List<CityEntry>, lang: String) {
        val et=EditText(this)
        AlertDialog.Builder(this).setTitle(tr("City")).setView(et).setPositiveButton(tr("Search")) { _,_ -> val hits=CityList.filter(list, et.text.toString())
            // With no match, the reason goes to the status line and no second dialog opens.
            if (hits.isEmpty()) { place.text = trf("Could not find \"%s\".", et.text.toString().trim()); return@setPositiveButton }
            // A country code in brackets is added only when cc is not empty, which helps tell
            // apart cities with the same name.
            AlertDialog.Builder(this).setTitle(tr("City")).setItems(hits.map { it.display(lang)+(if(it.cc.isNotEmpty())"  ("+it.cc+")" else "") }.toTypedArray()) { _,i -> saveCity(CityList.toPlace(hits[i], lang)) }.setNegativeButton(tr("Cancel"),null).show()
        }.setNegativeButton(tr("Cancel"),null).show()
    }
    /**
     * Stores the place as a manual choice and reschedules; a null city name is shown as an empty
     * string.
     */
    private fun saveCity(p: Place) { PlaceFinder.saveManual(this, p); AdhanScheduler.scheduleNext(this); place.text = trf("City (set manually, not detected): %s", p.city ?: "") }

    private fun askCity() {
        val et=EditText(this)
        AlertDialog.Builder(this).setTitle(tr("City")).setView(et)
            .setPositiveButton(tr("Save")) { _,_ ->
                val q=et.text.toString().trim(); if (q.isEmpty()) return@setPositiveButton
                place.text = trf("Looking up %s...", q)
                // Saving and rescheduling happen on the worker thread before the UI update, and
                // only when the search found a place.
                thread { val p=PlaceFinder.search(this, q)
                    if (p!=null) { PlaceFinder.saveManual(this, p); AdhanScheduler.scheduleNext(this) }
                    runOnUiThread { place.text = if (p==null) trf("Could not find \"%s\" (needs internet).", q) else trf("City (set manually, not detected): %s", p.city + (p.country?.let { ", $it" } ?: "")) } }
            }.setNegativeButton(tr("Cancel"),null).show()
    }

    private fun detectCity() {
        // runtime location permission: request it first when missing
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION), 7); return
        }
        place.text=tr("Locating...")
        thread {
            val loc=PlaceFinder.fresh(this)
            // Reverse lookup runs only when there is a live fix.
            val resolved = if (loc==null) null else PlaceFinder.reverse(this, loc.latitude, loc.longitude)
            if (resolved?.city != null) PlaceFinder.saveDetected(this, resolved)  // cache from a live fix only
            // Rescheduling runs whatever the outcome, even when no fix or city was found.
            AdhanScheduler.scheduleNext(this)
            runOnUiThread {
                place.text = if (loc==null) tr("No fresh location (under 15 min old) could be obtained on this device. Many TVs have no GPS or network location. Nothing is guessed: enter your city manually.")
                             else if (resolved?.city==null) trf("Location found but no city name could be resolved (%s).", resolved?.source)
                             else trf("Detected city: %s  (fresh location fix, resolved by %s)", resolved.city + (resolved.country?.let { ", $it" } ?: ""), resolved.source)
            }
        }
    }
    /**
     * Either permission being granted is enough to retry the action for codes 7 and 8; any other
     * code is passed only to super.
     */
    override fun onRequestPermissionsResult(rc:Int,perms:Array<String>,res:IntArray){
        super.onRequestPermissionsResult(rc,perms,res)
        if (rc==8) { if (res.any{it==PackageManager.PERMISSION_GRANTED}) nearbyCities() else place.text=tr("Location permission denied: city not shown."); return }
        if (rc==7) { if (res.any{it==PackageManager.PERMISSION_GRANTED}) detectCity() else place.text=tr("Location permission denied: city not shown.") }
    }
}
