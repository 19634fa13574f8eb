/* Stand-in for FirebaseUI Auth's FirebaseAuthUIAuthenticationResult: the result code and the response. */
package com.firebase.ui.auth.data.model

import com.firebase.ui.auth.IdpResponse

class FirebaseAuthUIAuthenticationResult(val resultCode: Int, val idpResponse: IdpResponse?)
