package phone

import android.content.Context
import callfilter.app.R
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/** Phone numbers in international form for display and comparison. */
object NumberFormatter {

    /** The number in libphonenumber's international form; region "uCountry", else the default country. Unparsable input comes back as given. */
    @JvmStatic
    fun format(context: Context, number: String): String {
        val stored = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("uCountry", "") ?: ""
        // Uppercased with Locale.US, since some locales change case rules and region codes are
        // ASCII.
        val region = stored.ifEmpty { context.getString(R.string.defaultCountryIso) }.uppercase(Locale.US)
        return try {
            val util = PhoneNumberUtil.getInstance()
            // A number written with a leading "+" keeps its own country, whatever the region.
            util.format(util.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        } catch (e: NumberParseException) {
            number
        }
    }
}
