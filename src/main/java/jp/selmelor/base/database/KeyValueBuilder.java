package jp.selmelor.base.database;

import android.content.ContentValues;

/**
 * Class that constructs required {@link android.content.ContentValues} objects
 *      for interacting with the schema specified in {@link jp.selmelor.base.database.DbSchema}.
 */
public final class KeyValueBuilder extends DbSchema {

    /**
     * Constructs a {@link android.content.ContentValues} required for storing a {@code key} and
     *      {@code value} pair for later retrieval.
     * @param key
     *      The "primary key" used to uniquely identify the stored {@code value}.
     * @param value
     *      The information to be stored into the database.
     * @return
     *      A {@link android.content.ContentValues} object suitable for {@link android.database.sqlite.SQLiteDatabase#insert(String, String, android.content.ContentValues)},
     *      or {@link android.database.sqlite.SQLiteDatabase#update(String, android.content.ContentValues, String, String[])} operations.
     * @see jp.selmelor.base.database.DbSchema#tableName
     */
    public static ContentValues newKeyValues(String key, String value) {
        // Columns are set by the names in DbSchema, so the values only match the table that
        // DbSchema creates.
        ContentValues contentValues = new ContentValues();
        // The key goes into the key column. On update this also rewrites the key column to the
        // same key that the condition matched.
        contentValues.put(DbSchema.keyColumn, key);
        contentValues.put(DbSchema.valueColumn, value);
        return contentValues;
    }

}
