package com.galvovio.navmobile.handlers

import com.galvovio.navmobile.managers.LogManager

/**
 * Uncaught exception handler that logs the crash message through LogManager
 * and then hands the exception to the previous default handler
 */
class NAVmobileDefaultExceptionHandler : Thread.UncaughtExceptionHandler {

    /**
     * Initialized when this class is first loaded, which happens before an instance can be
     * installed. It therefore holds the handler that was in place before this one.
     */
    companion object{
        private val mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        // A Throwable without a message is logged as the text "null".
        LogManager.error(ex.message.toString())
        mDefaultHandler.uncaughtException(thread, ex)
    }
}
