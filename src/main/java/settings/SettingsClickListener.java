/*
 * Carries out the settings screen's control actions. Each control gets its own instance with a
 * fixed index, and onClick switches on that index. Most actions read or write the private
 * "Settings" preferences; uCountry, for example, is read back by NumberFormatter. The block and
 * allow lists live in the bwDB database and the lookup answers in CallsCache, both opened through
 * BwDatabase, which closes the database after each call. Toggles go through flip, which reports
 * the new state in a toast.
 */
package settings;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Locale;

import callfilter.app.R;
import callfilter.app.RuleOrderActivity;
import callfilter.app.SubscriptionInfoActivity;
import callfilter.app.ui.settings.SettingsFragment;
import helpers.CallHelper;
import storage.BwDatabase;
import text.StringHelper;

/**
 * Runs the action of a settings control, picked by its index: 0 block list, 1 allow list, 2 clear
 * the lookup cache, 3 rule order, 4 country, 5 pause, 6 screening role, 7 forum, 8 list update,
 * 9 passive, 10 hybrid, 11 cloud list name, 12 mute, 13 subscription, 14 online lookups.
 */
public final class SettingsClickListener implements View.OnClickListener {

    private final SettingsFragment fragment;
    private final int index;

    public SettingsClickListener(SettingsFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        // Taken on every click, so requireContext throws if the fragment is no longer attached
        // when the click arrives.
        Context context = fragment.requireContext();
        SharedPreferences preferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        switch (index) {
            case 0:
            case 1:
                // Index 0 opens list rule 1 (block) and index 1 opens rule 2 (allow), the rule
                // numbers that BwDatabase stores in the lists table.
                showList(context, index == 0 ? 1 : 2);
                break;
            case 2:
                // Uses the same name, version 4 and mode 0 as CallHelper.lookupOnline. A higher
                // version here would run onUpgrade, which drops the cache table.
                new BwDatabase(context, "CallsCache", null, 4, 0).clearCache();
                toast(context, context.getString(R.string.cache_cleared));
                break;
            case 3:
                context.startActivity(new Intent(context, RuleOrderActivity.class));
                break;
            case 4:
                TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
                // The SIM's country comes first; the network's country is used only when the SIM
                // gives none.
                String country = telephony.getSimCountryIso();
                if (country == null || country.isEmpty()) {
                    country = telephony.getNetworkCountryIso();
                }
                // Stored in upper case. It is empty when neither source knows a country, and
                // NumberFormatter then falls back to the defaultCountryIso string.
                country = country == null ? "" : country.toUpperCase(Locale.US);
                preferences.edit().putString("uCountry", country).apply();
                ((TextView) view).setText(StringHelper.concat("1.30.5 ", country, ""));
                break;
            case 5:
                // Pauses screening for one hour, or resumes it when it is paused.
                boolean paused = fragment.isDisabled();
                // disable holds an epoch-millisecond deadline, or 0 while screening runs. For
                // example, a click at 1,000,000 ms stores 4,600,000.
                preferences.edit().putLong("disable", paused ? 0 : System.currentTimeMillis() + 3_600_000L).apply();
                ((Button) view).setText(paused ? R.string.sSettingsTurnOff : R.string.sSettingsTurnOnSec);
                break;
            case 6:
                RoleManager roleManager = context.getSystemService(RoleManager.class);
                // Requested through the activity with request code 63, so the result goes to the
                // activity's onActivityResult, not to this listener.
                fragment.requireActivity().startActivityForResult(
                        roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 63);
                break;
            case 7:
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.forum_url))));
                break;
            case 8:
                // updateIndexes downloads on its own thread and returns at once. The toast
                // therefore appears before the lists arrive, and no outcome is reported.
                new CallHelper(context).updateIndexes();
                toast(context, context.getString(R.string.lists_updating));
                break;
            case 9:
                flip(context, preferences, "passiveMode", false, R.string.passive_mode);
                break;
            case 10:
                flip(context, preferences, "hybridMode", false, R.string.hybrid_mode);
                break;
            case 11:
                EditText name = new EditText(context);
                // The dialog opens with the stored name. OK saves the trimmed text even when it is
                // empty, and cancel keeps the old name.
                name.setText(preferences.getString("clName", ""));
                new AlertDialog.Builder(context)
                        .setTitle(R.string.cloud_list_name)
                        .setView(name)
                        .setPositiveButton(android.R.string.ok, (dialog, which) ->
                                preferences.edit().putString("clName", name.getText().toString().trim()).apply())
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            case 12:
                flip(context, preferences, "muteCalls", false, R.string.mute_calls);
                break;
            case 13:
                context.startActivity(new Intent(context, SubscriptionInfoActivity.class));
                break;
            case 14:
                // onlineMode defaults to true, so the first click on a fresh install turns online
                // lookups off.
                flip(context, preferences, "onlineMode", true, R.string.online_mode);
                break;
        }
    }

    /** The block (rule 1) or allow (rule 2) list: choose a number to remove it, or type one to add. */
    private void showList(Context context, int rule) {
        BwDatabase lists = new BwDatabase(context, "bwDB", null, 3, 1);
        // The numbers are read once when the dialog opens; a removal or addition shows only when
        // the list is opened again.
        List<String> numbers = lists.listNumbers(rule);
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.list_add_hint);
        new AlertDialog.Builder(context)
                .setTitle(rule == 1 ? R.string.block_list : R.string.allow_list)
                .setItems(numbers.toArray(new String[0]), (dialog, which) -> {
                    // Deletes every row with this number and rule, so a number added twice goes
                    // away in one step.
                    lists.removeNumber(numbers.get(which), rule);
                    toast(context, context.getString(R.string.list_removed, numbers.get(which)));
                })
                .setView(input)
                .setPositiveButton(R.string.list_add, (dialog, which) -> {
                    // Stored as typed, only trimmed; an empty entry is refused with a toast and
                    // nothing is stored.
                    String number = input.getText().toString().trim();
                    if (number.isEmpty()) {
                        toast(context, context.getString(R.string.list_empty_number));
                    } else {
                        lists.addNumber(number, rule);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void flip(Context context, SharedPreferences preferences, String key, boolean byDefault, int name) {
        // Reads the value with its default and stores the opposite. For example, a passiveMode
        // that was never set reads false and is stored as true, and the toast then shows the
        // passive_mode name with state_on.
        boolean on = !preferences.getBoolean(key, byDefault);
        preferences.edit().putBoolean(key, on).apply();
        toast(context, context.getString(name) + ": " + context.getString(on ? R.string.state_on : R.string.state_off));
    }

    private static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
