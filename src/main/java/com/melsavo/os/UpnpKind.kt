/*
 * Separates cast targets (renderers) from media sources (servers).
 */
package com.melsavo.os

enum class UpnpKind { RENDERER, SERVER }
