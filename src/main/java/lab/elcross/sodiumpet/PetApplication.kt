/*
 * The application: prepares the game store and the updater's context once per process.
 */
package lab.elcross.sodiumpet

import android.app.Application

class PetApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NativeGame.init(this)
        Updater.init(this)
    }
}
