/*
 * Event filter that passes only SetTargetId objects from the device's event stream.
 */
package com.pelvetia.acetech.itarget

import com.pelvetia.acetech.device2.SetTargetId
import io.reactivex.functions.Predicate

internal object SetTargetIdPredicate : Predicate<Any> {
    override fun test(any: Any): Boolean {
        return any is SetTargetId
    }
}
