/*
 * Finishes a sign-in by handing the given URI to the login.
 */
package at.tessera.buzzr

import android.net.Uri
import at.tessera.sdk.login.TesseraLogin
import at.tessera.sdk.login.TesseraSignIn

/**
 * A null uri throws NullPointerException before finish runs.
 */
suspend fun seam(login: TesseraLogin, uri: Uri?): TesseraSignIn =
    login.finish(uri!!)
