/*
 * Orders photo pages ascending by their order value, using the standard compareValues comparison.
 */
package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.recognition.PhotoPage

internal class PhotoPageOrderComparator<T> : Comparator<PhotoPage> {
    override fun compare(a: PhotoPage, b: PhotoPage) = compareValues(a.order, b.order)
}
