/*
 * Holds one demo scenario's name, login credentials and application area.
 */
package com.galvovio.navmobile.demo

data class DemoScenarioCredentials(
    var name: String,
    var userName:String,
    var password:String,
    var appArea:String
)
