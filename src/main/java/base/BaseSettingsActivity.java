package base;

/**
 * The base of the watch's older settings screens (SettingsOtherActivity, SettingsPlaylistsOrganize): the app's
 * BaseActivity under the name they use. (app.viewmodel.BaseSettingsActivity is an unrelated ViewModel.)
 */
public abstract class BaseSettingsActivity extends BaseActivity {
}
