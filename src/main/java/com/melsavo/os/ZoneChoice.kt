/*
 * Pairs a time zone with a flag recording whether it was verified.
 */
package com.melsavo.os

import java.util.TimeZone

class ZoneChoice(val zone: TimeZone, val verified: Boolean)
