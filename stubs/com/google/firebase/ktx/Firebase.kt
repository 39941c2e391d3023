// Stand-in for Firebase's Kotlin entry object (com.google.firebase.ktx.Firebase), the receiver of the product extensions.
package com.google.firebase.ktx

object Firebase
