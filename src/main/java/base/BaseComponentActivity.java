package base;

/**
 * The base of the watch's update prompt (UpdateActivity): the app's BaseActivity under the name it uses.
 */
public abstract class BaseComponentActivity extends BaseActivity {
}
