/*
 * The app's Application: before any screen opens it starts the Firebase stand-ins, gives Picasso
 * its instance (its start-up provider is not merged into this manifest, nor is work-runtime's, so
 * WorkManager gets its configuration here) and fills the default Realm with the shipped seed data.
 */
package me.brinelin.calisteniapp.app

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.squareup.picasso.Picasso
import repository.SeedData

class CalisteniApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        // Set once per process; a second Application in the same process (tests) keeps the first.
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(this).build()) }
        SeedData.load(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
