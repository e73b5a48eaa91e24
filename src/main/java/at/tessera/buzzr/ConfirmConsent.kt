package at.tessera.buzzr

import android.app.Activity
import android.util.Log
import at.tessera.sdk.login.TesseraLogin
import at.tessera.sdk.login.TesseraLoginException

// Asks the signed-in account to confirm the pending consent, then resumes the
// ranked flow if the same account is still signed in.
internal suspend fun confirmConsent(login: TesseraLogin, activity: Activity, ask: GameViewModel.ConsentAsk, model: GameViewModel, sub: String) {
    try {
        login.confirm(activity, ask.consent)
        // Only act if the account that was asked is still the signed-in one.
        if (model.account.value?.sub == sub) {
            // These fields are all set before sayHostRanked runs.
            model.remember = model.remember.confirmed(ask.kind)
            model._consentAsk.value = null
            model.rankedIn = null
            // Clear the retry stamp so the ranked announcement is not held back.
            model.saysAgainAt = 0
            model.sayHostRanked()
        }
    } catch (e: TesseraLoginException) {
        // Only the error code is logged.
        Log.w("buzzr-heard", "consent: ${e.code}")
        if (e.code != "cancelled") {
            // A cancel leaves the ask open; any other failure closes it with a notice.
            model._consentAsk.value = null
            model._notice.value = model.consentNotice(e.code)
        }
    } finally {
        // Cleared on every outcome, including cancellation and errors other than login ones.
        model._consentBusy.value = false
    }
}
