package at.tessera.sdk.login

import org.json.JSONObject

/**
 * Null fields are left out, because org.json's put with a null value drops the key; accountOfJson
 * then reads each missing key back as null.
 */
internal fun TesseraAccount.toJson(): String = JSONObject()
    .put("sub", sub)
    .put("handle", handle)
    .put("name", name)
    .put("picture", picture)
    .toString()

/** Reads an account back from [toJson]'s form; null without a `sub`. */
internal fun accountOfJson(json: String): TesseraAccount? {
    val o = Oidc.objectOf(json) ?: return null
    val sub = (o.opt("sub") as? String) ?: return null
    return TesseraAccount(
        sub = sub,
        handle = o.opt("handle") as? String,
        name = o.opt("name") as? String,
        picture = o.opt("picture") as? String,
    )
}
