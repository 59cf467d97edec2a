package com.melsavo.os

// Marks a screen that the remote may send keys to.
interface RemoteOpen
