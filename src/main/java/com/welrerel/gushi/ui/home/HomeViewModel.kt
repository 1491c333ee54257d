/*
 * Keeps a private LiveData of a fixed home-screen text, set as soon as the view model is built.
 */
package com.welrerel.gushi.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
}
