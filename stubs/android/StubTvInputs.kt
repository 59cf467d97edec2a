// Stand-in for the TV's input service ("tv_input": TvInputManager's input list and connection
// states, and the sessions TvView tunes through), which Robolectric does not publish. It reports
// the inputs a test or run gives it (HDMI and tuner) with the states it is given; a tune of a
// connected input answers "video available", of a disconnected one "not connected" (reason 5),
// and an input made with answers = false never answers. install() registers it with Robolectric's
// service manager; call it before the first screen asks for TvInputManager.
package com.melsavo.os.stubs

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.tv.ITvInputClient
import android.media.tv.ITvInputManager
import android.media.tv.ITvInputManagerCallback
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.os.Binder
import android.os.IBinder
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager

object StubTvInputs {
    const val PKG = "com.example.tvinput"

    class Input(val info: TvInputInfo, var state: Int, val answers: Boolean)

    val inputs = ArrayList<Input>()
    private val callbacks = ArrayList<ITvInputManagerCallback>()
    // Session token -> (client, seq, input id), kept from createSession for the tune's answer.
    private val sessions = HashMap<IBinder, Triple<ITvInputClient, Int, String>>()
    // What each tune asked for: input id and channel URI.
    val tuned = ArrayList<String>()

    /** An input of the given TvInputInfo type; a tuner gets a setup activity. */
    fun add(id: String, label: String, type: Int, state: Int, answers: Boolean = true): Input {
        val ri = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply {
                packageName = PKG; name = "$PKG.InputService"
                applicationInfo = ApplicationInfo().apply { packageName = PKG }
            }
        }
        // TvInputInfo has no public way to be built without an input service's XML; its own
        // constructor takes the fields directly.
        val ctor = TvInputInfo::class.java.declaredConstructors.first { it.parameterCount == 18 }.apply { isAccessible = true }
        val tuner = type == TvInputInfo.TYPE_TUNER
        val info = ctor.newInstance(ri, id, type, !tuner, label, 0, null, null, null,
            if (tuner) "$PKG.SetupActivity" else null, false, false, if (tuner) 1 else 0, null, false, 0, null, null) as TvInputInfo
        return Input(info, state, answers).also { inputs.add(it) }
    }

    /** Changes an input's state and tells the TvInputManagers, as the TV does on a plug or unplug. */
    fun setState(id: String, state: Int) {
        inputs.first { it.info.id == id }.state = state
        callbacks.forEach { it.onInputStateChanged(id, state) }
    }

    fun install() {
        inputs.clear(); callbacks.clear(); sessions.clear(); tuned.clear()
        val service = Proxy.newProxyInstance(ITvInputManager::class.java.classLoader, arrayOf(ITvInputManager::class.java)) { _, m, a ->
            when (m.name) {
                "getTvInputList" -> inputs.map { it.info }
                "getTvInputState" -> inputs.firstOrNull { it.info.id == a[0] }?.state ?: TvInputManager.INPUT_STATE_DISCONNECTED
                "registerCallback" -> { callbacks.add(a[0] as ITvInputManagerCallback); null }
                "createSession" -> {
                    val client = a[0] as ITvInputClient; val seq = a[4] as Int
                    val token = Binder()
                    sessions[token] = Triple(client, seq, a[1] as String)
                    client.onSessionCreated(a[1] as String, token, null, seq); null
                }
                "tune" -> {
                    val (client, seq, id) = sessions.getValue(a[0] as IBinder)
                    tuned.add("$id ${a[1]}")
                    val input = inputs.firstOrNull { it.info.id == id }
                    when {
                        input == null || !input.answers -> Unit
                        input.state == TvInputManager.INPUT_STATE_DISCONNECTED -> client.onVideoUnavailable(5, seq)
                        else -> client.onVideoAvailable(seq)
                    }
                    null
                }
                // Everything else (surfaces, overlays, release) needs no answer.
                else -> when (m.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    else -> null
                }
            }
        } as ITvInputManager
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager::class.java, service)
    }
}
