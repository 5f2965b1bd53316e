package settings;

import androidx.lifecycle.ViewModel;

/** The settings screen's view model; the screen keeps its state in the "Settings" preferences. */
public final class SettingsViewModel extends ViewModel {
}
