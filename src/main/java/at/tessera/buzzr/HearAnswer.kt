package at.tessera.buzzr

import android.os.SystemClock
import android.util.Log

import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.speech.AnswerCheck
import at.tessera.buzzr.speech.Heard
import at.tessera.buzzr.speech.SongLanguage
import at.tessera.buzzr.speech.Whisper

// Whisper only ever *proposes* strings; `AnswerCheck` is the one that decides right and wrong.
internal fun hearAnswer(song: Challenge.Song, model: Whisper, samples: FloatArray): Heard {
    val tried = SystemClock.elapsedRealtime()
    val asked = SongLanguage.firstFor(song)
    // Any language other than "de" falls back to German for the second pass.
    val other = if (asked == "de") "en" else "de"

    // The song's own language first, the other one only if that was not right.
    val onTape = AnswerCheck.check(model.transcribe(samples, asked), song)
    val firstMs = SystemClock.elapsedRealtime() - tried
    if (onTape.right) {
        Log.i("buzzr-heard", "answer: $asked right after $firstMs ms, " +
                "${samples.size / 16} ms of sound: ${onTape.transcript}")
        return onTape
    }
    val inOther = AnswerCheck.check(model.transcribe(samples, other), song)
    val both = onTape.or(inOther)
    // Title heard but not the artist: one retry with the artist spelled out into the decoder.
    val retried = if (!both.right && both.title && !both.artist)
        AnswerCheck.check(model.transcribe(samples, asked, song.artist), song)
    else null
    val heard = if (retried != null) both.or(retried) else both
    val word = when {
        // "right" means the other language alone was right; "right with" means only the merge with
        // the first pass was.
        inOther.right -> "right"
        both.right -> "right with $asked"
        else -> "missed"
    }
    val hinted = when {
        retried == null -> ""
        heard.right -> ", with the artist as hint right"
        else -> ", with the artist as hint missed"
    }
    Log.i("buzzr-heard", "answer: $asked missed after $firstMs ms, $other $word$hinted " +
            "after ${SystemClock.elapsedRealtime() - tried} ms in all, " +
            "${samples.size / 16} ms of sound: ${onTape.transcript} | " +
            "${inOther.transcript}${retried?.let { " | ${it.transcript}" }.orEmpty()}")
    return heard
}
