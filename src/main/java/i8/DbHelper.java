package i8;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

/**
 * The watch's database under the name Maintenance uses: hands on to database.DatabaseHelper.
 */
public final class DbHelper {
    private final DatabaseHelper helper;

    private DbHelper(DatabaseHelper helper) {
        this.helper = helper;
    }

    public static DbHelper getInstance(Context context) {
        return new DbHelper(DatabaseHelper.getInstance(context));
    }

    public SQLiteDatabase getDatabase() {
        return helper.getDatabase();
    }
}
