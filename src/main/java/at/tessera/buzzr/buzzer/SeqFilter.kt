package at.tessera.buzzr.buzzer

/**
 * Drops immediate retransmissions: a new press must carry a seq other than
 * the last accepted one.
 */
class SeqFilter {
    private var last: Int? = null

    fun isNew(seq: Int): Boolean {
        // Only the last accepted seq is compared, so a repeat of an older seq passes. The first
        // call always passes.
        if (seq == last) return false
        last = seq
        return true
    }
}
