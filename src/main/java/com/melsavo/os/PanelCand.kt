package com.melsavo.os

// a panel candidate: a lane and the alert message to show.
class PanelCand(val lane: String, val msg: AlertMsg)
