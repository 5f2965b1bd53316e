/*
 * Holds direct references to the fragment_settings views that the settings screen works with: a
 * ScrollView root, its buttons, its SwitchMaterial switches and one TextView. It does no inflation
 * or lookup itself. Whatever builds it finds each view and passes it to the constructor, and the
 * fields never change after that.
 */
package bindings;

import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

/** The views of layout fragment_settings that the settings screen uses. */
public final class SettingsBinding {

    /**
     * The ScrollView at the top of the layout, so all the settings scroll as one block.
     */
    public final ScrollView root;
    public final Button blackListButton;
    public final SwitchMaterial blockHidden;
    public final Button button26;
    public final Button button32;
    public final Button button34;
    public final Button button38;
    public final Button button39;
    public final Button button40;
    public final Button button52;
    public final Button button55;
    public final Button buttonCache;
    public final Button buttonCloud;
    public final Button buttonForum;
    public final Button buttonManageSubscription;
    public final SwitchMaterial switchIgnoreContacts;
    public final SwitchMaterial switchNotifyIfBlock;
    public final SwitchMaterial switchShowContacts;
    public final TextView textView14;
    public final Button whiteListButton;

    /**
     * Takes the views in the order the fields are declared. Most parameters have the type Button,
     * so swapping two of them still compiles but would wire a click to the wrong view.
     */
    public SettingsBinding(ScrollView root, Button blackListButton, SwitchMaterial blockHidden, Button button26,
            Button button32, Button button34, Button button38, Button button39, Button button40, Button button52,
            Button button55, Button buttonCache, Button buttonCloud, Button buttonForum,
            Button buttonManageSubscription, SwitchMaterial switchIgnoreContacts, SwitchMaterial switchNotifyIfBlock,
            SwitchMaterial switchShowContacts, TextView textView14, Button whiteListButton) {
        this.root = root;
        this.blackListButton = blackListButton;
        this.blockHidden = blockHidden;
        this.button26 = button26;
        this.button32 = button32;
        this.button34 = button34;
        this.button38 = button38;
        this.button39 = button39;
        this.button40 = button40;
        this.button52 = button52;
        this.button55 = button55;
        this.buttonCache = buttonCache;
        this.buttonCloud = buttonCloud;
        this.buttonForum = buttonForum;
        this.buttonManageSubscription = buttonManageSubscription;
        this.switchIgnoreContacts = switchIgnoreContacts;
        this.switchNotifyIfBlock = switchNotifyIfBlock;
        this.switchShowContacts = switchShowContacts;
        this.textView14 = textView14;
        this.whiteListButton = whiteListButton;
    }
}
