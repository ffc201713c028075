package base;

/**
 * The base of the watch's episode screen: the app's BaseActivity under the name it uses.
 */
public abstract class ActivityBase extends BaseActivity {
}
