package at.tessera.buzzr.music

// Orders by the selected key, largest first.
class Descending<T>(private val selector: (T) -> Comparable<*>?) : Comparator<T> {
    /**
     * Arguments are swapped to sort descending, and null keys sort last.
     */
    override fun compare(a: T, b: T): Int = compareValues(selector(b), selector(a))
}
