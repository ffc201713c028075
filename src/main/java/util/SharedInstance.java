/*
 * Exposes one eagerly created SharedInstance through getInstance, typed as Provider.
 */
package util;

public class SharedInstance implements Provider {
    private static final SharedInstance instance = new SharedInstance();

    private SharedInstance() { }

    public static Provider getInstance() {
        return instance;
    }
}
