/*
 * Gives each screen model one LiveData state. Helpers write it through _state, and the UI observes
 * state, a read-only view of the same object.
 */
package com.pelrafen.an4.ui.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** A screen's model: its state, which the model (and its helpers) write through _state and the UI observes. */
abstract class ViewModelBase<S> : ViewModel() {
    val _state = MutableLiveData<S>()
    val state: LiveData<S> = _state
}
