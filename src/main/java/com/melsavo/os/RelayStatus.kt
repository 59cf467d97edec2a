/*
 * The five relay states that RelayState.status picks, OFF to CONNECTED.
 */
package com.melsavo.os

enum class RelayStatus { OFF, NOT_LINKED, LINKING, LINKED, CONNECTED }
