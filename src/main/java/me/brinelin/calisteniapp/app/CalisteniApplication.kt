/*
 * The app's Application: fills the default Realm with the shipped seed data before any screen
 * opens, and hands WorkManager its configuration (work-runtime's own start-up provider is not
 * merged into this manifest).
 */
package me.brinelin.calisteniapp.app

import android.app.Application
import androidx.work.Configuration
import repository.SeedData

class CalisteniApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        SeedData.load(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
