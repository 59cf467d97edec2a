/*
 * Forwards each package-install status broadcast to Updater.report, first showing the system
 * confirmation prompt when user action is pending.
 */
package com.melsavo.os

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Receives the installer's result and reports it to the Updater. */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // A missing status extra counts as failure.
        val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE)
        // Pending user action: launch the system prompt.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            if (confirm != null) {
                // A receiver context has no activity task, so NEW_TASK is required; if launching
                // throws, only a failure is reported.
                try { c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                catch (e: Exception) { Updater.report(PackageInstaller.STATUS_FAILURE, "confirm"); return }
            }
        }
        // This also runs after the prompt opens, so the pending status is reported too.
        Updater.report(status, i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
    }
}
