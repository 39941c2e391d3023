/*
 * Holds the state of a sync run so different threads can share it. There is a foreground flag, set
 * by setStartedState and cleared by either finish method, plus a background-running flag and a
 * background-pause flag, each read and written under the instance lock. Operation, Progress and
 * IsError are public fields that the same state methods update. A start sets Progress to 1, a
 * normal finish sets it to 100, and updateState stores whatever value it is given.
 */
package com.galvovio.navmobile.Sync

class DmsSyncStatus {
    @JvmField
    var Operation : String = ""
    private var isActive : Boolean = false
    private var backGroundIsActive: Boolean = false
    private var isBackgrSyncPaused : Boolean = false
    @JvmField
    var Progress : Int = 0
    @JvmField
    var IsError : Boolean = false

    @Synchronized
    fun isActive():Boolean{ return isActive }
    @Synchronized
    fun isBackgrSyncPaused():Boolean{ return isBackgrSyncPaused }
    @Synchronized
    fun getBackGroundIsActive():Boolean{ return backGroundIsActive }

    @Synchronized
    fun pauseBackgrSync(){
        isBackgrSyncPaused = true;
    }
    @Synchronized
    fun setBackGroundStarted(){
        backGroundIsActive = true
    }
    @Synchronized
    fun setBackGroundFinished(){
        backGroundIsActive = false
    }
    @Synchronized
    fun resumeBackgrSync(){
        isBackgrSyncPaused =false;
    }

    @Synchronized
    fun setStartedState() {
        isActive = true
        Operation ="Syncing..."
        Progress = 1
        IsError = false
    }

    @Synchronized
    fun setFinishedState(message:String) {
        isActive = false
        Operation = message
        Progress = 100
        IsError =false
    }

    @Synchronized
    fun setFinishedErrorState(message:String) {
        // Progress is not touched here, so an error after updateState("x", 40) still reads 40
        // while IsError is true and the text gets the "Error: " prefix.
        Operation = "Error: $message"
        IsError = true
        isActive = false
    }

    @Synchronized
    fun updateState(message: String, progress: Int) {
        Operation = message
        Progress = progress
    }
}
