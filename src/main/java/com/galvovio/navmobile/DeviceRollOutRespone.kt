/*
 * Plain mutable holder for a token and app area, both initially null.
 */
package com.galvovio.navmobile

class DeviceRollOutRespone
{
    var token: String?=null
    var appArea: String?=null

}
