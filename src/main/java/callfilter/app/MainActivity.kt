package callfilter.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import callfilter.app.ui.settings.SettingsFragment

/** The launcher: shows the settings screen and takes the contacts permission results. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation. After a recreation the fragment manager restores the fragment,
        // and replacing it again would throw away its restored state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    /** Codes 61 (ignoreContacts) and 62 (showContacts): a grant stores the setting, a refusal turns the contact switches off. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val key = when (requestCode) {
            61 -> "ignoreContacts"
            62 -> "showContacts"
            else -> return
        }
        // firstOrNull counts an empty result, as from an interrupted request, as a refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            getSharedPreferences("Settings", MODE_PRIVATE).edit().putBoolean(key, true).apply()
        } else {
            // setPackage keeps the broadcast inside this app, where NoContactsReceiver unchecks
            // the contact switches.
            sendBroadcast(Intent("CONTACTS_NOT_GRANTED").setPackage(packageName))
        }
    }
}
