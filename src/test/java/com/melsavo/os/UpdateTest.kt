package com.melsavo.os

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private fun list(code: String = "7", size: String = "10", sha: String = "cd".repeat(32),
                     url: String = "https://updates.example/downloads/launcher-7.apk") =
        """{"apps":[{"slug":"launcher","status":"available","version":"2.0","versionCode":$code,"size":$size,"sha256":"$sha","url":"$url"}]}"""

    @Test fun updateListEntriesAreRefusedUnlessEveryFieldIsSound() {
        assertEquals(7L, Updater.parse(list())!!.code)
        assertNull(Updater.parse("{\"apps\":"))
        for (bad in listOf(list(code = "\"7\""), list(code = "7.5"), list(code = "0"), list(size = "${Updater.MAX_APK_BYTES + 1}"),
                list(sha = "zz".repeat(32)), list(sha = "cd"))) assertNull(bad, Updater.parse(bad))
        for (u in listOf("http://updates.example/downloads/a.apk", "https://evil.example/downloads/a.apk",
                "https://updates.example:443/downloads/a.apk", "https://u@updates.example/downloads/a.apk",
                "https://updates.example/downloads/a.apk?x=1", "https://updates.example/downloads/../a.apk",
                "https://updates.example/downloads/%2e.apk", "https://updates.example/api/a.apk",
                "https://updates.example/downloads/a.zip")) assertNull(u, Updater.parse(list(url = u)))
    }
}
