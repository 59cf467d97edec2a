/*
 * A one-method contract that callers use to get today's MatchInfo list, given an Android Context.
 */
package com.melsavo.os

import android.content.Context

// Supplies today's matches for the user's choice.
interface MatchesProvider {
  fun today(ctx: Context): List<MatchInfo>
}
