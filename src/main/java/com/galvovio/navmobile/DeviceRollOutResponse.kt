/*
 * Holds a nullable token and appArea, exposed as plain Java fields through @JvmField.
 */
package com.galvovio.navmobile

class DeviceRollOutResponse {
    @JvmField
    var token: String? = null
    @JvmField
    var appArea: String? = null
}
