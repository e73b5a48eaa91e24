package at.tessera.buzzr.ui

// Default content type: items carry none.
private object ThemesSheetSecondNoKey :
    Function1<Any?, Nothing?> { override fun invoke(value: Any?): Nothing? = null }
