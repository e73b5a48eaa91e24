/*
 * Returns an already finished sign-in unchanged, matching the URI-taking seam.
 */
package at.tessera.buzzr

import at.tessera.sdk.login.TesseraSignIn

suspend fun seam(signIn: TesseraSignIn): TesseraSignIn = signIn
