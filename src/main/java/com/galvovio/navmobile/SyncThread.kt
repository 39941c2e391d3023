/*
 * Waits on a background thread for synchronization to finish and reports the outcome to the async
 * handler. It polls the shared DmsSyncStatus every 2000 ms, first until background activity ends
 * and then until the sync itself is inactive. Only after both waits does it check IsError.
 */
package com.galvovio.navmobile

import com.galvovio.navmobile.handlers.IPluginAsyncHandler
import com.galvovio.navmobile.managers.LogManager

class SyncThread(private val mHandler: IPluginAsyncHandler, private val ctx:NAVmobileApplication): Thread() {
    override fun run() {
        while(ctx.synchronizationStatus.getBackGroundIsActive()) {
            try {
                // An interrupt is only logged and the loop keeps polling, so interrupting this
                // thread does not end the wait.
                sleep(2000)
            } catch (e: InterruptedException) {

                LogManager.info("SyncThread thread.run interrupted in while ...backGroundIsActive")
                LogManager.error(e.message)
            }
        }

        while(ctx.synchronizationStatus.isActive()) {
            try {
                sleep(2000)
            } catch (e: InterruptedException) {

                LogManager.info("SyncThread thread.run interrupted in while ...isActive")
                LogManager.error(e.message)
            }
        }

        if(ctx.synchronizationStatus.IsError) {

            val operation : String? = ctx.synchronizationStatus.Operation
            // Operation becomes the message; a null Operation is rendered as the text null.
            mHandler!!.reject("{\"message\":\"$operation\"}")
        }
        else {
            mHandler!!.resolve("{}")
        }
    }
}
