package com.welrerel.gushi.ui

import androidx.appcompat.app.AppCompatActivity

/**
 * Common parent of the app's screens.
 */
open class BaseActivity : AppCompatActivity()
