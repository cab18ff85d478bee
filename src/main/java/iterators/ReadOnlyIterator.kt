/*
 * Supplies next() for IntProgressionIterator subclasses, returning the stored next value and
 * adding step to it until finalElement has been returned.
 */
package iterators

import version.progressions.IntProgressionIterator

abstract class ReadOnlyIterator : Iterator<Int> {
    // Steps through the progression until its final element has been returned
    override fun next(): Int {
        val progression = this as IntProgressionIterator
        val value = progression.next
        if (value == progression.finalElement) {
            // A call after finalElement was already returned throws, because hasNext was cleared
            // on that earlier call.
            if (!progression.hasNext) {
                throw NoSuchElementException()
            }
            progression.hasNext = false
        } else {
            progression.next = progression.step + value
        }
        return value
    }
}
