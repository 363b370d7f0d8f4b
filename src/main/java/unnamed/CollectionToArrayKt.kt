/*
 * Copies a collection into an array in the manner of Collection.toArray, coping with an iterator
 * that yields fewer or more elements than size reported. The one-argument form returns the shared
 * empty array or a new array; the two-argument form fills the caller's array when it is large
 * enough.
 */
package unnamed

@JvmField
val EMPTY_ARRAY: Array<Any?> = arrayOf()

fun toArrayImpl(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY_ARRAY
    val iterator = collection.iterator()
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any?>(size)
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) return result
            // The collection yielded more elements than its size reported: grow by half
            var newSize = (index * 3 + 1) ushr 1
            // ushr reads the sum as unsigned, so growth survives one overflow; past that the new
            // size falls to index or below and is pinned at the cap. Example: index 10 gives 31
            // ushr 1 = 15.
            if (newSize <= index) {
                if (index >= 2147483645) throw OutOfMemoryError()
                newSize = 2147483645
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // Fewer elements than reported, so the array is trimmed to the count read.
            return result.copyOf(index)
        }
    }
}

fun toArrayImpl(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            // The caller's array is reused if it can hold size elements; otherwise a new one is
            // made with its component type.
            @Suppress("UNCHECKED_CAST")
            var result: Array<Any?> = if (size <= array.size) array
            else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            var index = 0
            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext()) return result
                    // The collection yielded more elements than its size reported: grow by half
                    var newSize = (index * 3 + 1) ushr 1
                    if (newSize <= index) {
                        if (index >= 2147483645) throw OutOfMemoryError()
                        newSize = 2147483645
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // A reused caller array with room left gets a null after the last element; a
                    // grown or new array is trimmed.
                    if (result === array) {
                        array[index] = null
                        return array
                    }
                    return result.copyOf(index)
                }
            }
        }
    }
    // On an empty collection, the caller's array comes back with a null in slot 0 if it has one.
    if (array.isNotEmpty()) array[0] = null
    return array
}
