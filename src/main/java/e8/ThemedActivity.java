package e8;

import base.BaseActivity;

/**
 * The base of the watch's rewards and episode search screens: the app's BaseActivity under the name they use.
 */
public abstract class ThemedActivity extends BaseActivity {
}
