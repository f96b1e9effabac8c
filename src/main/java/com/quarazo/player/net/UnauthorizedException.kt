package com.quarazo.player.net

import java.io.IOException

/** Thrown when the API rejects the device token. */
class UnauthorizedException : IOException("device token rejected")
