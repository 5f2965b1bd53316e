/*
 * Turns off both contact switches on the settings screen it was built for when a broadcast
 * arrives, reaching them through the fragment's shared binding.
 */
package callfilter.app.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bindings.SettingsBinding;

import runtime.NullChecks;

public final class NoContactsReceiver extends BroadcastReceiver {

    public final SettingsFragment fragment;
    
    public NoContactsReceiver(SettingsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context contextNullable, Intent intent) {
        NullChecks.checkParameter("context", contextNullable);
        NullChecks.checkParameter("intent", intent);
        // The binding is read from the fragment when the broadcast is delivered, so a receiver
        // that fires before the view is inflated throws here instead of touching any switch.
        SettingsBinding binding = this.fragment.binding;
        if (binding == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        // If a switch was on, setChecked(false) also runs any checked-change listener attached to
        // it.
        binding.switchIgnoreContacts.setChecked(false);
        SettingsBinding binding2 = this.fragment.binding;
        if (binding2 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding2.switchShowContacts.setChecked(false);
    }

}
