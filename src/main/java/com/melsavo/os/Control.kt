package com.melsavo.os

/** A command succeeded if its result is "ok"; for a "ptr" command, a pointer
 *  action that found nothing clickable under the pointer also counts. */
fun cmdResultOk(action: String, res: String): Boolean =
    res == "ok" || (action == "ptr" && res == "ok (nothing clickable under the pointer)")
