package com.pelvetia.acetech.itarget

import com.pelvetia.acetech.device.SetTargetId
import f.a.a0.h_2

/**
 * Lets only SetTargetId events reach the onCreate target-id subscription.
 */
internal object SetTargetIdPredicate : h_2<Any> {
    override fun e(any: Any): Boolean {
        return any is SetTargetId
    }
}
