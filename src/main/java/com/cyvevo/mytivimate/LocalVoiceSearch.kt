/*
 * Builds the speech-recognition intent for voice search, asking for a single free-form result in
 * US English or the device's default language. REQUEST is the request code used to launch it.
 */
package com.cyvevo.mytivimate

import android.content.Intent
import android.speech.RecognizerIntent
import java.util.Locale

object LocalVoiceSearch {
    const val REQUEST = 103
    fun intent(englishOnly: Boolean): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PROMPT, "Search GF75 only")
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (englishOnly) "en-US" else Locale.getDefault().toLanguageTag())
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
}
