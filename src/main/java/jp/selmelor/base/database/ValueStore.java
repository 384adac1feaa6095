package jp.selmelor.base.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that provides methods for storing and retrieving key-value information
 *      in the {@link jp.selmelor.base.database.DbSchema#databaseName} database.
 */
public final class ValueStore extends DbSchema {

    /**
     * Gets a value from the database associated with {@code key}.
     * @param key
     *      A unique identifier associated with the stored value; this is the only
     *      information required in order to retrieve the value.
     * @return
     *      The value associated with {@code key} in the database, or {@code null} if there is none.
     * @see jp.selmelor.base.database.DbSchema#keyColumn
     * @see jp.selmelor.base.database.DbSchema#valueColumn
     * @see jp.selmelor.base.database.DbSchema#tableName
     */
    public static String queryValue(String key) {
        // The key is passed as a bind argument rather than joined into the SQL text. Any string,
        // quotes included, is therefore matched literally.
        List<String[]> rows = DatabaseOps.queryStrings(
                DbSchema.selectKeyword + DbSchema.valueColumn + DbSchema.fromKeyword + DbSchema.tableName +
                        DbSchema.whereKeyword + DbSchema.keyColumn + DbSchema.equalsOp + DbSchema.placeholder,
                new String[]{key});
        // An empty list means either no row has the key or the query failed, because queryStrings
        // returns an empty list on an SQLException. The first column of the first row is the value
        // column, since only that column is selected.
        if(rows.size() == 0) return null;
        else return rows.get(0)[0];
    }

    /**
     * Updates a value previously stored for the provided {@code key} to {@code value}.
     * @param key
     *      The unique key associated with the previous value stored.
     * @param value
     *      The new data to be stored under {@code key}; any previous data is overwritten.
     * @return
     *      Modified row count; {@code 0} if no row has the key or an error occurred.
     * @see jp.selmelor.base.database.KeyValueBuilder#newKeyValues(String, String)
     * @see #queryValue(String)
     */
    public static int updateValue(String key, String value) {
        // Only existing rows are changed. A key that is not stored gives 0 and no row is inserted.
        return DatabaseOps.update(DbSchema.tableName, KeyValueBuilder.newKeyValues(key, value),
                DbSchema.keyColumn + DbSchema.equalsOp + DbSchema.placeholder, new String[]{key});
    }

    /**
     * Gets every key and value stored in the key-value table.
     * @return
     *      The stored values by key; empty if there are none or an error occurred.
     */
    public static Map<String, String> queryValues() {
        Map<String, String> values = new HashMap<String, String>();
        for(String[] row : DatabaseOps.queryStrings(DbSchema.selectKeyword + DbSchema.keyColumn + DbSchema.commaSpace +
                DbSchema.valueColumn + DbSchema.fromKeyword + DbSchema.tableName, null))
            values.put(row[0], row[1]);
        return values;
    }

    /**
     * Stores {@code value} under {@code key}, adding the row when the key is not stored yet.
     * @param key
     *      The unique key of the value.
     * @param value
     *      The data to be stored under {@code key}.
     */
    public static void storeValue(String key, String value) {
        if(updateValue(key, value) == 0)
            DatabaseOps.insert(DbSchema.tableName, KeyValueBuilder.newKeyValues(key, value));
    }

}
