package database;

import android.content.ContentValues;
import android.content.Context;

/**
 * The listen-rewards payouts (UsageRewardsWorker): a thin class over their table in the watch's database
 * (DatabaseHelper.TABLE_USAGE_REWARDS: seconds, amount, dateAdded).
 */
public final class UsageDatabase {
    private final DatabaseHelper helper;

    private UsageDatabase(DatabaseHelper helper) {
        this.helper = helper;
    }

    public static UsageDatabase getInstance(Context context) {
        return new UsageDatabase(DatabaseHelper.getInstance(context));
    }

    /** Adds a payout; gives its id. */
    public long insert(ContentValues values) {
        return helper.getDatabase().insert(DatabaseHelper.TABLE_USAGE_REWARDS, null, values);
    }
}
