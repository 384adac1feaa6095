package jp.selmelor.base.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.selmelor.base.data.BaseApp;

/**
 * Class which handles creating, upgrading and downgrading the database described by
 *      {@link DbSchema}.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Number of times the database has been opened (typically by calls to {@link #getWritableDatabase()}),
     *      decremented every time the database is released via {@link #releaseDatabase(android.database.sqlite.SQLiteDatabase)}.
     * @see #getWritableDatabase()
     * @see #releaseDatabase(android.database.sqlite.SQLiteDatabase)
     */
    protected static int openCount = 0;

    /**
     * Singleton instance of the helper.
     * @see #getInstance()
     */
    protected static DatabaseHelper instance = null;

    /**
     * Constructs a new instance of {@link jp.selmelor.base.database.DatabaseHelper} using the given {@code context}.
     * @param context
     *      The context used by the underlying {@link SQLiteOpenHelper} to open or create the database.
     * @see #getInstance()
     */
    private DatabaseHelper(Context context) {
        // The version is read from DbSchema when the helper is first built. A change to
        // databaseVersion after getInstance has run has no effect on the shared instance.
        super(context, DbSchema.databaseName, null, DbSchema.databaseVersion);
    }
    /**
     * Gets and optionally creates the instance of {@link jp.selmelor.base.database.DatabaseHelper}.
     * <p/>
     * Databases obtained from the returned instance must be released via
     *      {@link #releaseDatabase(android.database.sqlite.SQLiteDatabase)}.
     * @return
     *      The shared {@link jp.selmelor.base.database.DatabaseHelper} instance.
     * @see #onCreate(SQLiteDatabase)
     * @see #onUpgrade(SQLiteDatabase, int, int)
     * @see #onDowngrade(SQLiteDatabase, int, int)
     * @see #releaseDatabase(android.database.sqlite.SQLiteDatabase)
     */
    public synchronized static DatabaseHelper getInstance() {
        // The application context is used, so the singleton does not hold on to an activity.
        // Synchronization makes sure only one instance is built across threads.
        if(DatabaseHelper.instance == null) DatabaseHelper.instance = new DatabaseHelper(BaseApp.getContext());
        return DatabaseHelper.instance;
    }

    /**
     * Decrements the number of open connections held to the {@link SQLiteDatabase}, and closes
     *      the underlying {@link SQLiteDatabase} if the count reaches zero.
     * @param database
     *      The underlying {@link SQLiteDatabase}, typically obtained via {@link #getWritableDatabase()}.
     * @see #getWritableDatabase()
     * @see #openCount
     */
    public synchronized final void releaseDatabase(SQLiteDatabase database) {
        // The count is only decremented while it is positive, so extra releases cannot push it
        // below zero. The database is closed only when the last holder releases it. A null
        // database leaves the count unchanged.
        if(openCount > 0 && database != null && --openCount == 0) database.close();
    }

    /**
     * Opens the writable database and increments the number of open connections
     *      when a database was returned.
     * @return
     *      Writable database.
     * @see #openCount
     */
    @Override
    public synchronized final SQLiteDatabase getWritableDatabase() {
        // Every successful open must be matched by one releaseDatabase call. Otherwise the count
        // never reaches zero and the database is never closed.
        SQLiteDatabase db = super.getWritableDatabase();
        if(db != null) ++openCount;
        return db;
    }

    /**
     * Called when the database {@link jp.selmelor.base.database.DbSchema#databaseName}
     *      does not exist yet; runs {@link DbSchema#createStatements}.
     * @param db The newly created database.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Statements run in list order, so the table must be added before the inserts that fill
        // it. A one-element entry has no bind arguments.
        for(Object[] s : DbSchema.createStatements) {
            if(s.length == 1) db.execSQL((String) s[0]);
            else db.execSQL((String) s[0], (String[]) s[1]);
        }
    }

    /**
     * Called when the database needs to be downgraded; runs the statements of
     *      {@link DbSchema#downgradeStatements} keyed from {@code newVersion} down to {@code oldVersion + 1}.
     * @param db The database.
     * @param oldVersion
     *      The old database version.
     * @param newVersion
     *      The new database version.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This walks from newVersion down to oldVersion + 1. For example, going from 3 to 1 runs
        // the lists keyed 3 and then 2. Each key being walked needs a list registered.
        for(; newVersion > oldVersion; --newVersion)
            for(Object[] s : DbSchema.downgradeStatements.get(newVersion))
                if(s != null)
                    if(s.length == 1) db.execSQL((String) s[0]);
                    else db.execSQL((String) s[0], (String[]) s[1]);
    }

    /**
     * Called when the database has a lower {@code oldVersion} number than {@code newVersion};
     *      runs the statements of {@link DbSchema#upgradeStatements} keyed from {@code oldVersion}
     *      up to {@code newVersion - 1}.
     * @param db The database.
     * @param oldVersion
     *      The old database version.
     * @param newVersion
     *      The new database version.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This walks from oldVersion up to newVersion - 1. For example, going from 1 to 3 runs the
        // lists keyed 1 and then 2, so each list moves the schema from its key to the key plus
        // one. Null entries inside a list are skipped.
        for(; oldVersion < newVersion; ++oldVersion)
            for(Object[] s : DbSchema.upgradeStatements.get(oldVersion))
                if(s != null)
                    if(s.length == 1) db.execSQL((String) s[0]);
                    else db.execSQL((String) s[0], (String[]) s[1]);
    }

}
