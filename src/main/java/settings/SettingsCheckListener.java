/*
 * Passes each settings switch's new checked state to the SettingsFragment setter picked by the
 * fixed index given at construction. Each switch gets its own instance.
 */
package settings;

import android.widget.CompoundButton;

import callfilter.app.ui.settings.SettingsFragment;

/** Hands a settings switch's new state to the fragment: 0 notify, 1 blockHidden, 2 ignoreContacts, 3 showContacts. */
public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final SettingsFragment fragment;
    private final int index;

    public SettingsCheckListener(SettingsFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // An index outside 0 to 3 matches no case, so the change is ignored.
        switch (index) {
            case 0:
                fragment.setNotifyIfBlocking(checked);
                break;
            case 1:
                fragment.setBlockHidden(checked);
                break;
            case 2:
                fragment.setIgnoreContacts(checked);
                break;
            case 3:
                fragment.setShowContacts(checked);
                break;
        }
    }
}
