package com.melsavo.os

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Receives PackageInstaller status broadcasts: forwards STATUS_PENDING_USER_ACTION to the
// confirm screen (new task) and reports the result through Gallery.report.
class GalleryReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // A missing status reads as 1 (PackageInstaller.STATUS_FAILURE).
        val status = i.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_FAILURE)
        if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            if (confirm != null) {
                try {
                    // The receiver's context is not an activity, so NEW_TASK is required to start
                    // one.
                    c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    Gallery.report(android.content.pm.PackageInstaller.STATUS_FAILURE, "confirm") // confirm screen could not be opened: say why
                    return
                }
            }
        }
        // The status is still reported after the confirm screen opens, and also when no confirm
        // intent came.
        Gallery.report(status, i.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE))
    }
}
