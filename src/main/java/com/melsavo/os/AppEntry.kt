package com.melsavo.os

import android.graphics.drawable.Drawable

// App listada: etiqueta, paquete e icono opcional.
data class AppEntry(val label: String, val pkg: String, val icon: Drawable?)
