/*
 * Holds an id, a name and pkgs as read-only properties.
 */
package com.melsavo.os

class Folder(val id: String, val name: String, val pkgs: List<String>)
