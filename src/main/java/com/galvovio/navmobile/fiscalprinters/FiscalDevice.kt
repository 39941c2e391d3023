/*
 * Holds a device's country, brand, model and type; only the type chooses its printer module.
 */
package com.galvovio.navmobile.fiscalprinters

data class FiscalDevice (
    var country: String,
    var brand: String,
    var model: String,
    var type: String
)
