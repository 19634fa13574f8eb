/*
 * Shows a screen of muscle-group cards, and tapping one opens RoutinesRecyclerViewActivity with
 * two extras. The "category" extra holds the integer id of the muscle_groups string, and the
 * "muscles" extra holds a comma-joined list of localized muscle names for that group. onCreate
 * inflates the layout before the setup methods look up the toolbar and cards by id. The toolbar's
 * up arrow is routed to ordinary back navigation.
 */
package me.brinelin.calisteniapp.routines

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import me.brinelin.calisteniapp.R
import si.ViewIds

class MuscleGroupsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupToolbar and setupCardListeners run, because
        // findViewById only finds views in the inflated content and calling setOnClickListener on
        // a missing card would fail.
        setContentView(R.layout.activity_muscle_groups)

        setupToolbar()
        setupCardListeners()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Showing the up arrow makes taps on it reach onSupportNavigateUp below.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Each card maps to exactly one open method, so adding a muscle group means adding a card id,
     * a listener here and a matching method.
     */
    private fun setupCardListeners() {
        // Full Body
        findViewById<CardView>(ViewIds.cardFullBody).setOnClickListener {
            openFullBodyRoutines()
        }

        // Back
        findViewById<CardView>(ViewIds.cardBack).setOnClickListener {
            openBackRoutines()
        }

        // Legs
        findViewById<CardView>(ViewIds.cardLegs).setOnClickListener {
            openLegsRoutines()
        }

        // Core
        findViewById<CardView>(ViewIds.cardCore).setOnClickListener {
            openCoreRoutines()
        }

        // Shoulders
        findViewById<CardView>(ViewIds.cardShoulders).setOnClickListener {
            openShouldersRoutines()
        }

        // Chest
        findViewById<CardView>(ViewIds.cardChest).setOnClickListener {
            openChestRoutines()
        }
    }

    private fun openFullBodyRoutines() {
        val intent = Intent(this, RoutinesRecyclerViewActivity::class.java)
        // This is the resource id as an Int, not the resolved text, so the receiver has to read it
        // as an integer extra.
        intent.putExtra("category", R.string.muscle_groups)
        // Full body sends a single name with no commas.
        intent.putExtra("muscles", getString(R.string.muscle_category_fullbody))
        startActivity(intent)
    }

    private fun openBackRoutines() {
        val intent = Intent(this, RoutinesRecyclerViewActivity::class.java)
        intent.putExtra("category", R.string.muscle_groups)
        // Four names are joined in a fixed order (back, dorsal, biceps, trapezius), giving a
        // string shaped like "name1,name2,name3,name4". Each name comes from getString, so it
        // follows the device language.
        intent.putExtra("muscles", String.format("%s,%s,%s,%s",
            getString(R.string.muscle_category_back),
            getString(R.string.muscle_category_dorsal),
            getString(R.string.muscle_category_biceps),
            getString(R.string.muscle_category_trapezius)))
        startActivity(intent)
    }

    private fun openLegsRoutines() {
        val intent = Intent(this, RoutinesRecyclerViewActivity::class.java)
        intent.putExtra("category", R.string.muscle_groups)
        intent.putExtra("muscles", String.format("%s,%s,%s,%s,%s",
            getString(R.string.muscle_category_legs),
            getString(R.string.muscle_category_cuadriceps),
            getString(R.string.muscle_category_femoral),
            getString(R.string.muscle_category_buttocks),
            getString(R.string.muscle_category_calves)))
        startActivity(intent)
    }

    private fun openCoreRoutines() {
        val intent = Intent(this, RoutinesRecyclerViewActivity::class.java)
        intent.putExtra("category", R.string.muscle_groups)
        intent.putExtra("muscles", String.format("%s,%s,%s,%s",
            getString(R.string.muscle_category_core),
            getString(R.string.muscle_category_lumbar),
            getString(R.string.muscle_category_abs),
            getString(R.string.muscle_category_oblique)))
        startActivity(intent)
    }

    private fun openShouldersRoutines() {
        val intent = Intent(this, RoutinesRecyclerViewActivity::class.java)
        intent.putExtra("category", R.string.muscle_groups)
        // The "%s" format with one argument yields just the shoulders name, the same shape as the
        // full-body extra.
        intent.putExtra("muscles", String.format("%s",
            getString(R.string.muscle_category_shoulders)))
        startActivity(intent)
    }

    private fun openChestRoutines() {
        val intent = Intent(this, RoutinesRecyclerViewActivity::class.java)
        intent.putExtra("category", R.string.muscle_groups)
        intent.putExtra("muscles", String.format("%s,%s,%s",
            getString(R.string.muscle_category_chest),
            getString(R.string.muscle_category_pectoral),
            getString(R.string.muscle_category_triceps)))
        startActivity(intent)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up therefore behaves like back and returns to the previous screen instead of starting a
        // parent activity; returning true reports that the event was handled.
        onBackPressed()
        return true
    }
}
