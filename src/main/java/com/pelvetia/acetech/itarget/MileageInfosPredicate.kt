package com.pelvetia.acetech.itarget

import com.pelvetia.acetech.device.MileageInfos
import f.a.a0.h_2

/**
 * Lets only MileageInfos events reach the onCreate mileage subscription.
 */
internal object MileageInfosPredicate : h_2<Any> {
    @Throws(Exception::class)
    override fun e(any: Any): Boolean {
        return any is MileageInfos
    }
}
