package java.util.prefs;

/**
 * Hands out the two shared roots that are created when DefaultPreferences is loaded.
 */
class DefaultPreferenceFactory implements PreferencesFactory {

	// returns the default system root
	public Preferences systemRoot() {

		return DefaultPreferences.systemRoot;
	}

	// returns the default user root
	public Preferences userRoot() {
		return DefaultPreferences.userRoot;

	}

}
