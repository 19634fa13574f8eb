/*
 * The routines that work the muscles passed in: "muscles" holds comma-joined muscle names and
 * "category" the string id of the title, as MuscleGroupsActivity sends them. A routine is listed
 * when one of its muscle groups is among them; a row opens the routine's details.
 */
package me.brinelin.calisteniapp.routines

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.brinelin.calisteniapp.R
import models.Routine
import java.util.Locale

class RoutinesRecyclerViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_routines_recycler_view)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Without "category" the title is the muscle_groups string; a value that is not a string
        // resource id makes getString throw.
        title = getString(intent.getIntExtra("category", R.string.muscle_groups))

        // A missing "muscles" extra gives an empty set, so no routine matches and the list stays
        // empty.
        val muscles = names(intent.getStringExtra("muscles"))
        // The Realm closes when use returns, so each match's reference, name and muscleGroups are
        // copied into plain Triples first, and the adapter reads only those.
        val routines = Realm.getDefaultInstance().use { realm ->
            realm.where(Routine::class.java).findAll()
                .filter { routine -> names(routine.muscleGroups).any { it in muscles } }
                .map { Triple(it.reference, it.name, it.muscleGroups) }
        }

        val list = findViewById<RecyclerView>(R.id.routinesRecyclerView)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)) {}

            override fun getItemCount() = routines.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val (reference, name, groups) = routines[position]
                holder.itemView.findViewById<TextView>(android.R.id.text1).text = name
                // Null muscle groups leave text2 empty; "chest,back" shows as "chest, back".
                holder.itemView.findViewById<TextView>(android.R.id.text2).text = groups?.replace(",", ", ")
                holder.itemView.setOnClickListener { _: View ->
                    startActivity(RoutineDetailsActivity.createIntent(this@RoutinesRecyclerViewActivity, reference))
                }
            }
        }
    }

    /**
     * Splits on commas, trims, lowercases with the default locale, drops blanks and removes
     * duplicates, so " Legs,,core " becomes {legs, core} and null gives an empty set; both sides
     * of the match go through it, so case and spacing never decide a match.
     */
    private fun names(joined: String?) =
        joined.orEmpty().split(",").map { it.trim().lowercase(Locale.getDefault()) }.filter { it.isNotEmpty() }.toSet()

    /**
     * Up is handled as Back, and returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
