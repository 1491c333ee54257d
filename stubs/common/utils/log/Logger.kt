// Stand-in for the shared logging helper: writes to android.util.Log.
package common.utils.log

import android.util.Log

object Logger {
    private const val TAG = "Logger"

    fun log(msg: String) {
        Log.i(TAG, msg)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }
}
