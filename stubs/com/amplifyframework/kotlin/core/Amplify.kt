// Stand-in for Amplify's Kotlin facade (com.amplifyframework.kotlin.core.Amplify): with no Cognito user pool nobody is signed in.
package com.amplifyframework.kotlin.core

import com.amplifyframework.auth.AuthException

class Amplify {
    companion object {
        val Auth = KotlinAuthFacade()
    }

    class KotlinAuthFacade {
        suspend fun updatePassword(oldPassword: String, newPassword: String) {
            throw AuthException("There is no user signed in to Cognito.", "Sign in through the app's server.")
        }
    }
}
