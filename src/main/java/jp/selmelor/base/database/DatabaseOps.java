package jp.selmelor.base.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.selmelor.base.log.DebugLog;

/**
 * Utility class with methods that run SQL operations on the database opened by
 *      {@link DatabaseHelper}.
 */
public final class DatabaseOps {

    /**
     * Updates the rows of {@code tableName} selected by {@code whereClause} with the values
     *      specified by {@code contentValues}.
     * @param tableName
     *      The name of the target table.
     * @param contentValues
     *      A {@link android.content.ContentValues} object containing the values to use in the update.
     * @param whereClause
     *      Filter to be applied to update.
     * @param whereArgs
     *      Additional SQL bind arguments specified by {@code whereClause}, if any.
     * @return
     *      Number of rows affected, or {@code 0} if an error occurred.
     */
    public static int update(String tableName, ContentValues contentValues,
                             String whereClause, String[] whereArgs) {
        // The pattern is open, run, then release in finally, so the open count stays balanced even
        // when an exception is thrown.
        DebugLog.log("SQL Update");
        // This value stays 0 if the update throws an SQLException, so 0 stands for both no match
        // and failure.
        int updCnt = 0;
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            updCnt = db.update(tableName, contentValues, whereClause, whereArgs);
        }
        catch (SQLException e) {
            e.toString();
        }
        finally {
            // The database is released even after a failure; the last release closes it.
            DatabaseHelper.getInstance().releaseDatabase(db);
        }
        return updCnt;
    }

    /**
     * Deletes values from a database.
     * @param tableName
     *      The name of the target table.
     * @param whereClause
     *      Filter to be applied to delete.
     * @param whereArgs
     *      Additional SQL bind arguments specified by {@code whereClause}, if any.
     * @return
     *      Number of rows affected, or {@code 0} if an error occurred.
     */
    public static int delete(String tableName,
                             String whereClause, String[] whereArgs) {
        DebugLog.log("SQL Delete");
        // This value stays 0 if the delete throws, which looks the same as deleting no rows.
        int dltCnt = 0;
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            dltCnt = database.delete(tableName, whereClause, whereArgs);
        }
        catch (SQLException e) {
            e.toString();
        }
        finally {
            DatabaseHelper.getInstance().releaseDatabase(database);
        }
        return dltCnt;
    }

    /**
     * Inserts a record into a database.
     * @param tableName
     *      The name of the target table to insert values.
     * @param contentValues
     *      Values inserted into {@code tableName}.
     * @return
     *      The row id, {@code -1} if the insert failed, or {@code 0} if an {@link SQLException} was thrown.
     */
    public static long insert(String tableName, ContentValues contentValues) {
        DebugLog.log("SQL Insert");
        // The value stays 0 if the insert throws. A failed insert that does not throw returns -1
        // from SQLiteDatabase.insert.
        long rowId = 0;
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            // A null nullColumnHack means an empty ContentValues makes the insert fail instead of
            // adding a row of nulls.
            rowId = database.insert(tableName, null, contentValues);
        }
        catch (SQLException e) {
            e.toString();
        }
        finally {
            DatabaseHelper.getInstance().releaseDatabase(database);
        }
        return rowId;
    }

    /**
     * Joins the column names of the given rows into one comma separated string.
     * @param columns Two-dimensional array whose rows hold the column name as first element
     * @return A comma delimited string of the column names
     */
    public static String joinColumns(Object[][] columns)
    {
        // The separator is added only once the result is not empty, so for example {{"a"},{"b"}}
        // gives "a, b". An empty input gives "". An empty first name would cause the next name to
        // be added without a separator.
        String result = "";
        for(Object[] column : columns) {
            if(!result.equals("")) result += ", ";
            result += column[0];
        }
        return result;
    }

    /**
     * Retrieves the rows matching a SQL SELECT expression as strings.
     * @param expressionStatement
     *      The SELECT statement to be executed.
     * @param arguments
     *      Any arguments to bind in {@code expressionStatement}.
     * @return
     *      A {@link java.util.List} of {@link String} {@code []} elements, one for each
     *          row returned by the query.
     */
    public static List<String[]> queryStrings(String expressionStatement, String[] arguments) {
        DebugLog.log(expressionStatement);
        // A writable database is opened even though this only reads, so the same counted open and
        // release pair applies.
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cur = null;
        List<String[]> list = new ArrayList<String[]>();
        try {
            cur = database.rawQuery(expressionStatement, arguments);
            // For an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // does not run and an empty list is returned.
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                String[] row = new String[cur.getColumnCount()];
                // Every column is read as a string, so numbers come back as text and SQL NULL as
                // null.
                for(int i = 0; i < cur.getColumnCount(); i++) row[i] = cur.getString(i);
                list.add(row);
                cur.moveToNext();
            }
        }
        catch (SQLException e) {
            // On an SQLException, the rows collected so far are returned, possibly none.
            e.toString();
        }
        finally {
            // The database is released before the cursor is closed. If this release is the last
            // one, the database closes first.
            DatabaseHelper.getInstance().releaseDatabase(database);
            if (cur != null)
                cur.close();
        }
        return list;
    }

    /**
     * Retrieves the rows matching a SQL SELECT expression as objects.
     * @param expressionStatement
     *      The SQL SELECT statement to be executed.
     * @param arguments
     *      Any arguments to bind in {@code expressionStatement}.
     * @param expectedResults
     *      The columns to retrieve.
     *          The first entry in each row should be the column name to retrieve,
     *          while the second should be a {@link Boolean} object indicating whether the value is (<b>true</b>)
     *          or not (<b>false</b>) retrieved as byte array.
     * @return
     *      A {@link java.util.List} of {@link Object} {@code []} elements, one for each
     *          row returned by the query.
     */
    public static List<Object[]> queryObjects(String expressionStatement, String[] arguments, Object[][] expectedResults) {
        DebugLog.log(expressionStatement);
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cur = null;
        List<Object[]> list = new ArrayList<Object[]>();
        try {
            cur = database.rawQuery(expressionStatement, arguments);
            cur.moveToFirst();
            while(!cur.isAfterLast()) {
                // Each row holds one entry per expected column, in the order of expectedResults,
                // not in the order the query returns its columns.
                Object[] row = new Object[expectedResults.length];
                for(int column = 0; column < expectedResults.length; column++) {
                    // The column is looked up by name, so the query must select a column with
                    // exactly that name.
                    int colInd = cur.getColumnIndex((String) expectedResults[column][0]);
                    // The second element must be a non-null Boolean: true reads a blob, false
                    // reads a string.
                    if((Boolean) expectedResults[column][1]) row[column] = cur.getBlob(colInd);
                    else row[column] = cur.getString(colInd);
                }
                list.add(row);
                cur.moveToNext();
            }
        }
        catch(SQLException e) {
            e.toString();
        }
        finally {
            DatabaseHelper.getInstance().releaseDatabase(database);
            if(cur != null) cur.close();
        }
        return list;
    }

}
