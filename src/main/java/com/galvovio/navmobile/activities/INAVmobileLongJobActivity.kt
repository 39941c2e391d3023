/*
 * Contract through which an activity receives progress, error and close notices.
 */
package com.galvovio.navmobile.activities

interface INAVmobileLongJobActivity {
    fun UpdateProgress(isError:Boolean?,close:Boolean?,caption:String?,description:String?,progress:Int,increase:Int)
}
