/*
 * Event filter that passes only MileageInfos objects from the device's event stream.
 */
package com.pelvetia.acetech.itarget

import com.pelvetia.acetech.device2.MileageInfos
import io.reactivex.functions.Predicate

internal object MileageInfosPredicate : Predicate<Any> {
    @Throws(Exception::class)
    override fun test(any: Any): Boolean {
        return any is MileageInfos
    }
}
