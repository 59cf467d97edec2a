package com.melsavo.os

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button

// SKELETON: compile-only; the real objects replace this file.
object RemoteUi {
    fun btn(ctx: Context, label: String, size: Float = 16f, onClick: () -> Unit): Button = TODO("skeleton")
    fun card(ctx: Context): Drawable = TODO("skeleton")
}

object Backdrop {
    fun scroll(activity: Activity, content: View): View = TODO("skeleton")
}

class DiscoveryPrefs(ctx: Context) {
    var advertise: Boolean = TODO("skeleton")
    var tvName: String = TODO("skeleton")
}
