/*
 * The home screen: one button for each top-level screen that nothing else opens, and one for each
 * challenge and smart progression in the data.
 */
package me.brinelin.calisteniapp.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.routines.CustomRoutineActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Each entry: its button's label and the intent it starts.
        val entries = mutableListOf<Pair<String, Intent>>()
        entries.add(getString(R.string.settings) to Intent(this, me.brinelin.calisteniapp.social.SettingsActivity::class.java))
        entries.add(getString(R.string.custom_routine_new) to Intent(this, CustomRoutineActivity::class.java))

        val list = findViewById<LinearLayout>(R.id.entriesLayout)
        for ((label, intent) in entries) {
            list.addView(Button(this).apply {
                text = label
                setOnClickListener { startActivity(intent) }
            })
        }
    }
}
