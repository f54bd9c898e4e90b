package com.bellebex.backtrack.ui.view.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bellebex.backtrack.R

/**
 * The single activity: its layout holds the NavHostFragment, which opens the nav graph's start
 * screen.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
