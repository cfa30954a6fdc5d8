/*
 * Lets the UI start the firmware download on viewModelScope, which cancels the coroutine when the
 * ViewModel is cleared.
 */
package com.pelvetia.acetech.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class FwViewModel(
    private val fwRepository: FwRepository,
) : ViewModel() {

    fun triggerDownload() {
        viewModelScope.launch {
            fwRepository.downloadAceTargetFw()
        }
    }

    companion object
}
