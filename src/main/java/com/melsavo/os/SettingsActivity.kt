package com.melsavo.os

import android.text.TextUtils
import android.widget.TextView

/** Single line, ellipsized at the end. */
fun TextView.oneLine() {
    // END ellipsizing only takes effect once the line count is capped, so both are set.
    maxLines = 1
    ellipsize = TextUtils.TruncateAt.END
}
