package com.quarazo.player.restart

import android.util.Log

private const val TAG = "AppRestart"

/**
 * Restarts the player process on operator request: kills the own process,
 * then calls `System.exit` in case the kill did not end the VM
 * synchronously. Never returns.
 */
object AppRestart {
    /** Exit code passed to `System.exit`. */
    private const val RESTART_EXIT_CODE = 11

    fun restartNow(): Nothing {
        Log.i(TAG, "Restarting the player at the operator's request")
        // killProcess may return before the VM ends, so System.exit follows.
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(RESTART_EXIT_CODE)
        // This line is not expected to run. The throw lets the function satisfy its Nothing return
        // type.
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }
}
