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
import io.realm.Realm
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.mycoach.ChallengeDetailsActivity
import me.brinelin.calisteniapp.programs.ProgramsListActivity
import me.brinelin.calisteniapp.routines.CustomRoutineActivity
import me.brinelin.calisteniapp.routines.MuscleGroupsActivity
import me.brinelin.calisteniapp.smartprogressions.SmartProgressionDetailsActivity
import me.brinelin.calisteniapp.social.SettingsActivity
import me.brinelin.calisteniapp.tapandgo.TapAndGoActivity
import models.Challenge
import models.SmartProgression

/**
 * The buttons are built once in onCreate, so challenges or progressions added later show only
 * after the activity is recreated.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Each entry: its button's label and the intent it starts.
        val entries = mutableListOf<Pair<String, Intent>>()
        // The fixed entries come first, in this order, followed by every Challenge and then every
        // SmartProgression, in the order Realm returns them.
        entries.add(getString(R.string.programs) to Intent(this, ProgramsListActivity::class.java))
        entries.add(getString(R.string.muscle_groups) to Intent(this, MuscleGroupsActivity::class.java))
        entries.add(getString(R.string.tap_and_go) to Intent(this, TapAndGoActivity::class.java))
        entries.add(getString(R.string.custom_routine_new) to Intent(this, CustomRoutineActivity::class.java))
        entries.add(getString(R.string.settings) to Intent(this, SettingsActivity::class.java))
        // use closes the Realm when the block ends; labels and intents take plain strings, among
        // them each object's reference, read while it was open, so the buttons keep working
        // afterwards.
        Realm.getDefaultInstance().use { realm ->
            realm.where(Challenge::class.java).findAll()
                .forEach { entries.add(it.name to ChallengeDetailsActivity.createIntent(this, it.reference)) }
            realm.where(SmartProgression::class.java).findAll()
                .forEach { entries.add(it.name to SmartProgressionDetailsActivity.createIntent(this, it.reference)) }
        }

        // Buttons go into entriesLayout in list order; an empty database leaves only the five
        // fixed buttons.
        val list = findViewById<LinearLayout>(R.id.entriesLayout)
        for ((label, intent) in entries) {
            list.addView(Button(this).apply {
                text = label
                // Each lambda captures its own intent, so a tap opens the screen for its own
                // entry.
                setOnClickListener { startActivity(intent) }
            })
        }
    }
}
