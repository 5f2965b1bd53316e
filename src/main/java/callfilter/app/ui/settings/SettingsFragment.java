/*
 * Builds the settings screen, restores switch states from the private "Settings" preferences and
 * writes changes back to that same store. onCreateView must run first: it inflates the layout and
 * fills the binding field that every later step reads, and it throws if any expected view is
 * absent. onViewCreated restores the switch states, wires each control to a shared click or check
 * listener tagged with an index, and registers a receiver that turns the contact switches off.
 * onDestroyView releases that receiver. The setter methods persist single flags. The two contact
 * setters save an "on" value only when READ_CONTACTS is already granted; otherwise they ask for
 * it.
 */
package callfilter.app.ui.settings;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.google.android.material.switchmaterial.SwitchMaterial;

import bindings.SettingsBinding;

import callfilter.app.R;

import runtime.NullChecks;

import settings.SettingsCheckListener;
import settings.SettingsClickListener;
import settings.SettingsViewModel;

import text.StringHelper;

import views.ViewFinder;

/**
 * The fragment passes itself to each listener, so the listeners can call back into the public
 * setters and read the binding.
 */
public final class SettingsFragment extends Fragment {

    /**
     * Set only by onCreateView. Every later use first checks it for null and throws if the view
     * has not been inflated.
     */
    public SettingsBinding binding;

    /** The contacts-refused receiver of the current view. */
    private NoContactsReceiver noContacts;

    /**
     * Runs after onCreateView, so the binding exists here. Switch states are restored before any
     * checked-change listener is attached, so restoring them does not trigger the listeners.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Context contextNullable;
        NullChecks.checkParameter("view", view);
        Context context = getContext();
        // If the fragment has no context, sharedPreferences stays null and each restore check
        // below falls back to its own default.
        SharedPreferences sharedPreferences = (context == null || (contextNullable = context.getApplicationContext()) == null) ? null : contextNullable.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // The stored default is true, so a fresh install shows this switch on. The code only ever
        // switches it on; an off state comes from the layout.
        if (sharedPreferences == null ? false : sharedPreferences.getBoolean("notifyIfBlocking", true)) {
            SettingsBinding binding = this.binding;
            if (binding == null) {
                NullChecks.throwUninitialized("b");
                throw null;
            }
            binding.switchNotifyIfBlock.setChecked(true);
        }
        // Both contact switches default to false, so they start off unless a value was saved
        // earlier.
        if (sharedPreferences == null ? false : sharedPreferences.getBoolean("ignoreContacts", false)) {
            SettingsBinding binding2 = this.binding;
            if (binding2 == null) {
                NullChecks.throwUninitialized("b");
                throw null;
            }
            binding2.switchIgnoreContacts.setChecked(true);
        }
        if (sharedPreferences == null ? false : sharedPreferences.getBoolean("showContacts", false)) {
            SettingsBinding binding3 = this.binding;
            if (binding3 == null) {
                NullChecks.throwUninitialized("b");
                throw null;
            }
            binding3.switchShowContacts.setChecked(true);
        }
        // Unlike the checks above, a missing preferences object counts as true here, so
        // blockHidden is checked even when there is no context.
        if (sharedPreferences == null ? true : sharedPreferences.getBoolean("blockHiddenSet", true)) {
            SettingsBinding binding4 = this.binding;
            if (binding4 == null) {
                NullChecks.throwUninitialized("b");
                throw null;
            }
            binding4.blockHidden.setChecked(true);
        }

        SettingsBinding binding5 = this.binding;
        if (binding5 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        // Every button and switch gets its own listener instance, tagged with an index that is
        // unique within its listener type: clicks use 0 to 14 and checks use 0 to 3.
        binding5.blackListButton.setOnClickListener(new SettingsClickListener(this, 0));
        SettingsBinding binding6 = this.binding;
        if (binding6 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding6.whiteListButton.setOnClickListener(new SettingsClickListener(this, 1));

        // While the time stored under "disable" is still in the future, button26 shows the
        // sSettingsTurnOnSec text instead of its layout text.
        if (isDisabled()) {
            SettingsBinding binding7 = this.binding;
            if (binding7 == null) {
                NullChecks.throwUninitialized("b");
                throw null;
            }
            binding7.button26.setText(getString(R.string.sSettingsTurnOnSec));
        }

        // Reads the preferences through getContext() here, while the block above went through the
        // application context.
        Context settingsContext = getContext();
        // Here a missing context gives a null country, which is passed on to concat; a missing
        // "uCountry" key gives the default "NN".
        SharedPreferences settingsPreferences = settingsContext == null ? null : settingsContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Version label followed by the stored country code
        String str = StringHelper.concat("1.30.5 ", settingsPreferences == null ? null : settingsPreferences.getString("uCountry", "NN"), "");
        SettingsBinding binding8 = this.binding;
        if (binding8 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        // textView14 shows the label and also gets click index 4 further down.
        binding8.textView14.setText(str);
        SettingsBinding binding9 = this.binding;
        if (binding9 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding9.buttonCache.setOnClickListener(new SettingsClickListener(this, 2));
        SettingsBinding binding10 = this.binding;
        if (binding10 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding10.button52.setOnClickListener(new SettingsClickListener(this, 3));
        SettingsBinding binding11 = this.binding;
        if (binding11 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding11.textView14.setOnClickListener(new SettingsClickListener(this, 4));
        SettingsBinding binding12 = this.binding;
        if (binding12 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding12.button26.setOnClickListener(new SettingsClickListener(this, 5));
        SettingsBinding binding13 = this.binding;
        if (binding13 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding13.button32.setOnClickListener(new SettingsClickListener(this, 6));
        SettingsBinding binding14 = this.binding;
        if (binding14 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        // These are attached after the restore steps above, so only changes made by the user, or
        // by the receiver, reach them.
        binding14.switchNotifyIfBlock.setOnCheckedChangeListener(new SettingsCheckListener(this, 0));
        SettingsBinding binding15 = this.binding;
        if (binding15 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding15.blockHidden.setOnCheckedChangeListener(new SettingsCheckListener(this, 1));
        SettingsBinding binding16 = this.binding;
        if (binding16 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        // switchIgnoreContacts and switchShowContacts are also switched off by NoContactsReceiver,
        // and that change reaches these listeners when a switch was on.
        binding16.switchIgnoreContacts.setOnCheckedChangeListener(new SettingsCheckListener(this, 2));
        SettingsBinding binding17 = this.binding;
        if (binding17 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding17.buttonForum.setOnClickListener(new SettingsClickListener(this, 7));
        SettingsBinding binding18 = this.binding;
        if (binding18 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding18.switchShowContacts.setOnCheckedChangeListener(new SettingsCheckListener(this, 3));
        SettingsBinding binding19 = this.binding;
        if (binding19 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding19.button55.setOnClickListener(new SettingsClickListener(this, 8));
        SettingsBinding binding20 = this.binding;
        if (binding20 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding20.button38.setOnClickListener(new SettingsClickListener(this, 9));
        SettingsBinding binding21 = this.binding;
        if (binding21 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding21.button39.setOnClickListener(new SettingsClickListener(this, 10));
        SettingsBinding binding22 = this.binding;
        if (binding22 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding22.buttonCloud.setOnClickListener(new SettingsClickListener(this, 11));
        SettingsBinding binding23 = this.binding;
        if (binding23 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding23.button40.setOnClickListener(new SettingsClickListener(this, 12));
        SettingsBinding binding24 = this.binding;
        if (binding24 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        binding24.buttonManageSubscription.setOnClickListener(new SettingsClickListener(this, 13));
        SettingsBinding binding25 = this.binding;
        if (binding25 == null) {
            NullChecks.throwUninitialized("b");
            throw null;
        }
        // Click index 14 is the last one assigned. The receiver set up next is the one
        // onDestroyView unregisters.
        binding25.button34.setOnClickListener(new SettingsClickListener(this, 14));
        // Turns the contact switches off when the contacts permission is refused
        noContacts = new NoContactsReceiver(this);
        // The receiver is registered against requireContext() with flag 1 and listens for the action
        // string "CONTACTS_NOT_GRANTED"; onDestroyView unregisters it.
        ContextCompat.registerReceiver(requireContext(), noContacts, new IntentFilter("CONTACTS_NOT_GRANTED"), ContextCompat.RECEIVER_VISIBLE_TO_INSTANT_APPS);
    }

    /**
     * Assumes onViewCreated has registered the current noContacts. Android throws
     * IllegalArgumentException when asked to unregister a receiver it does not hold.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // requireContext throws IllegalStateException if the fragment is already detached.
        requireContext().unregisterReceiver(noContacts);
    }

    /**
     * Inflates fragment_settings, checks that every required child view exists and stores the
     * resulting binding for onViewCreated. It also obtains the SettingsViewModel from the
     * fragment's own store.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        NullChecks.checkParameter("inflater", inflater);
        ViewModelStore store = getViewModelStore();
        ViewModelProvider.Factory factory = getDefaultViewModelProviderFactory();
        CreationExtras extras = getDefaultViewModelCreationExtras();
        NullChecks.checkParameter("factory", factory);
        // Uses the fragment's own store, default factory and creation extras, so the same instance
        // comes back for as long as that store lives.
        ViewModelProvider provider = new ViewModelProvider(store, factory, extras);
        String canonicalName = SettingsViewModel.class.getCanonicalName();
        // getCanonicalName returns null for local and anonymous classes, and those cannot be used
        // as a key.
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // The view model is looked up under its default key
        SettingsViewModel viewModel = provider.get("androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName), SettingsViewModel.class);

        // The fragment's cached layout inflater.
        LayoutInflater layoutInflater = getLayoutInflater();
        // There is no parent and attachToRoot is false, so the returned view is the layout's root,
        // unattached.
        View inflate = layoutInflater.inflate(R.layout.fragment_settings, null, false);
        // i2 is set to each ID just before that view is looked up. If a lookup fails, i2 names the
        // first missing view. For example, when button26 is absent, the loop stops with i2 equal
        // to R.id.button26.
        int i2 = R.id.blackListButton;
        Button button = (Button)ViewFinder.findById(inflate, R.id.blackListButton);
        if (button != null) {
            i2 = R.id.blockHidden;
            SwitchMaterial switchMaterial = (SwitchMaterial)ViewFinder.findById(inflate, R.id.blockHidden);
            if (switchMaterial != null) {
                i2 = R.id.button26;
                Button button2 = (Button)ViewFinder.findById(inflate, R.id.button26);
                if (button2 != null) {
                    i2 = R.id.button32;
                    Button button3 = (Button)ViewFinder.findById(inflate, R.id.button32);
                    if (button3 != null) {
                        i2 = R.id.button34;
                        Button button4 = (Button)ViewFinder.findById(inflate, R.id.button34);
                        if (button4 != null) {
                            i2 = R.id.button38;
                            Button button5 = (Button)ViewFinder.findById(inflate, R.id.button38);
                            if (button5 != null) {
                                i2 = R.id.button39;
                                Button button6 = (Button)ViewFinder.findById(inflate, R.id.button39);
                                if (button6 != null) {
                                    i2 = R.id.button40;
                                    Button button7 = (Button)ViewFinder.findById(inflate, R.id.button40);
                                    if (button7 != null) {
                                        i2 = R.id.button52;
                                        Button button8 = (Button)ViewFinder.findById(inflate, R.id.button52);
                                        if (button8 != null) {
                                            i2 = R.id.button55;
                                            Button button9 = (Button)ViewFinder.findById(inflate, R.id.button55);
                                            if (button9 != null) {
                                                i2 = R.id.buttonCache;
                                                Button button10 = (Button)ViewFinder.findById(inflate, R.id.buttonCache);
                                                if (button10 != null) {
                                                    i2 = R.id.buttonCloud;
                                                    Button button11 = (Button)ViewFinder.findById(inflate, R.id.buttonCloud);
                                                    if (button11 != null) {
                                                        i2 = R.id.buttonForum;
                                                        Button button12 = (Button)ViewFinder.findById(inflate, R.id.buttonForum);
                                                        if (button12 != null) {
                                                            i2 = R.id.buttonManageSubscription;
                                                            Button button13 = (Button)ViewFinder.findById(inflate, R.id.buttonManageSubscription);
                                                            if (button13 != null) {
                                                                i2 = R.id.switchIgnoreContacts;
                                                                SwitchMaterial switchMaterial2 = (SwitchMaterial)ViewFinder.findById(inflate, R.id.switchIgnoreContacts);
                                                                if (switchMaterial2 != null) {
                                                                    i2 = R.id.switchNotifyIfBlock;
                                                                    SwitchMaterial switchMaterial3 = (SwitchMaterial)ViewFinder.findById(inflate, R.id.switchNotifyIfBlock);
                                                                    if (switchMaterial3 != null) {
                                                                        i2 = R.id.switchShowContacts;
                                                                        SwitchMaterial switchMaterial4 = (SwitchMaterial)ViewFinder.findById(inflate, R.id.switchShowContacts);
                                                                        if (switchMaterial4 != null) {
                                                                            i2 = R.id.textBlockHidden;
                                                                            // The five text views from here to textView4 must
                                                                            // exist for the check to pass. Only textView14 among
                                                                            // them is passed to the binding.
                                                                            TextView textView = (TextView)ViewFinder.findById(inflate, R.id.textBlockHidden);
                                                                            if (textView != null) {
                                                                                i2 = R.id.textIgnoreContactHelper;
                                                                                TextView textView2 = (TextView)ViewFinder.findById(inflate, R.id.textIgnoreContactHelper);
                                                                                if (textView2 != null) {
                                                                                    i2 = R.id.textShowContactHelper;
                                                                                    TextView textView3 = (TextView)ViewFinder.findById(inflate, R.id.textShowContactHelper);
                                                                                    if (textView3 != null) {
                                                                                        i2 = R.id.textView;
                                                                                        TextView textView4 = (TextView)ViewFinder.findById(inflate, R.id.textView);
                                                                                        if (textView4 != null) {
                                                                                            i2 = R.id.textView14;
                                                                                            TextView textView5 = (TextView)ViewFinder.findById(inflate, R.id.textView14);
                                                                                            if (textView5 != null) {
                                                                                                i2 = R.id.textView4;
                                                                                                TextView textView6 = (TextView)ViewFinder.findById(inflate, R.id.textView4);
                                                                                                if (textView6 != null) {
                                                                                                    i2 = R.id.whiteListButton;
                                                                                                    Button button14 = (Button)ViewFinder.findById(inflate, R.id.whiteListButton);
                                                                                                    if (button14 != null) {
                                                                                                        // The root must be a ScrollView; any other root type
                                                                                                        // fails this cast with ClassCastException.
                                                                                                        ScrollView scrollView = (ScrollView)inflate;
                                                                                                        // Argument order has to match the SettingsBinding
                                                                                                        // constructor: root, then blackListButton,
                                                                                                        // blockHidden, the numbered buttons, the named
                                                                                                        // buttons, the three switches, textView14 and
                                                                                                        // whiteListButton.
                                                                                                        SettingsBinding binding = new SettingsBinding(scrollView, button, switchMaterial, button2, button3, button4, button5, button6, button7, button8, button9, button10, button11, button12, button13, switchMaterial2, switchMaterial3, switchMaterial4, textView5, button14);
                                                                                                        this.binding = binding;
                                                                                                        // The root is returned as the fragment's view, and
                                                                                                        // it is the same object held by the binding.
                                                                                                        NullChecks.checkExpression("getRoot(...)", scrollView);
                                                                                                        return scrollView;
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Reached only when some lookup returned null. getResourceName turns i2 into a readable
        // resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i2)));
    }

    /**
     * Reads the millisecond time stored under "disable" and returns true only while that time is
     * strictly later than now. With no context, or with the default 0, it returns false. For
     * example, a stored value of now plus 60000 gives true for the next minute and false after
     * that.
     */
    public final boolean isDisabled() {
        Long l;
        Context context = getContext();
        SharedPreferences sharedPreferences = context == null ? null : context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            l = Long.valueOf(sharedPreferences.getLong("disable", 0));
        } else {
            l = null;
        }
        // The comparison uses <=, so a stored time equal to the current moment already counts as
        // not disabled.
        if (l == null || l <= System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    /**
     * Saves the blockHidden switch state under "blockHiddenSet", which onViewCreated reads back.
     * Without a context nothing is written, and apply() commits the write in the background.
     */
    public final void setBlockHidden(boolean z) {
        Context context = getContext();
        SharedPreferences.Editor obj = null;
        SharedPreferences sharedPreferences = context == null ? null : context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            obj = sharedPreferences.edit();
        }
        if (obj != null) {
            obj.putBoolean("blockHiddenSet", z);
        }
        if (obj != null) {
            obj.apply();
        }
    }

    /**
     * Turning the option off always saves false. Turning it on saves true only when READ_CONTACTS
     * is already granted. Otherwise it writes nothing and requests the permission with code 61,
     * leaving the stored value as it was.
     */
    public final void setIgnoreContacts(boolean z) {
        SharedPreferences.Editor editor = null;
        if (z) {
            // requireContext throws if the fragment is not attached, so this check must run while
            // the fragment is on screen.
            if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                Context context = getContext();
                SharedPreferences sharedPreferences = context == null ? null : context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    editor = sharedPreferences.edit();
                }
                if (editor != null) {
                    editor.putBoolean("ignoreContacts", z);
                }
                if (editor != null) {
                    editor.apply();
                    return;
                }
                return;
            }
            // Both branches issue the same request with code 61, so the outcome of the rationale check does not
            // change behaviour.
            if (shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS")) {
                String[] strArr = {"android.permission.READ_CONTACTS"};
                // requireActivity throws if there is no host activity. The request result is
                // delivered to that activity under code 61.
                ActivityCompat.requestPermissions(requireActivity(), strArr, 61);
            } else {
                String[] strArr2 = {"android.permission.READ_CONTACTS"};
                ActivityCompat.requestPermissions(requireActivity(), strArr2, 61);
            }
        }
        else {
            // Disabling needs no permission, so false is written directly when a context exists.
            Context context2 = getContext();
            SharedPreferences sharedPreferences2 = context2 == null ? null : context2.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            if (sharedPreferences2 != null) {
                editor = sharedPreferences2.edit();
            }
            if (editor != null) {
                editor.putBoolean("ignoreContacts", z);
            }
            if (editor != null) {
                editor.apply();
            }
        }
    }

    /**
     * Saves the notify switch under "notifyIfBlocking". onViewCreated treats a missing key as
     * true, so the switch stays on until false is saved here.
     */
    public final void setNotifyIfBlocking(boolean z) {
        Context context = getContext();
        SharedPreferences.Editor obj = null;
        SharedPreferences sharedPreferences = context == null ? null : context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            obj = sharedPreferences.edit();
        }
        if (obj != null) {
            obj.putBoolean("notifyIfBlocking", z);
        }
        if (obj != null) {
            obj.apply();
        }
    }


    /**
     * Works like setIgnoreContacts, but for the "showContacts" key and with request code 62. A
     * grant on file saves true, a missing grant starts a permission request, and turning it off
     * saves false.
     */
    public final void setShowContacts(boolean z) {
        SharedPreferences.Editor editor = null;
        if (z) {
            // The value is stored only after this permission check passes, so "showContacts" is
            // never set to true while READ_CONTACTS is denied.
            if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                Context context = getContext();
                SharedPreferences sharedPreferences = context == null ? null : context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    editor = sharedPreferences.edit();
                }
                if (editor != null) {
                    editor.putBoolean("showContacts", z);
                }
                if (editor != null) {
                    editor.apply();
                    return;
                }
                return;
            }
            // Both branches are the same, so the rationale check has no effect on the request.
            if (shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS")) {
                String[] strArr = {"android.permission.READ_CONTACTS"};
                // Code 62 keeps this request apart from the ignore-contacts request, which uses
                // 61.
                ActivityCompat.requestPermissions(requireActivity(), strArr, 62);
            } else {
                String[] strArr2 = {"android.permission.READ_CONTACTS"};
                ActivityCompat.requestPermissions(requireActivity(), strArr2, 62);
            }
        }
        else {
            // Without a context nothing is stored, and the switch can then differ from the saved
            // value until the next restore.
            Context context2 = getContext();
            SharedPreferences sharedPreferences2 = context2 == null ? null : context2.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            if (sharedPreferences2 != null) {
                editor = sharedPreferences2.edit();
            }
            if (editor != null) {
                editor.putBoolean("showContacts", z);
            }
            if (editor != null) {
                editor.apply();
            }
        }
    }


}
