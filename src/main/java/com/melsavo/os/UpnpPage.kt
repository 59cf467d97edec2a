/*
 * Pairs a list of UpnpItem entries with a total count.
 */
package com.melsavo.os

data class UpnpPage(val items: List<UpnpItem>, val total: Int)
