package jp.selmelor.base.database;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import jp.selmelor.base.io.Base64Codec;

/**
 * Holds the schema of the database and its initial setup.
 */
public class DbSchema {

    /**
     * The name of the database file.
     */
    public static final String databaseName = Base64Codec.decodeBase64("U0ZBcHBzLmRi");

    /**
     * The version of the database.
     */
    public static int databaseVersion = 0;

    /**
     * {@link java.util.List} of statements to be executed after the database has been created.
     *      The first element of each array should be the SQL statement, and the second (optional)
     *      be an array of strings holding the bind arguments of the SQL statement.
     */
    public static final List<Object[]> createStatements = new ArrayList<Object[]>();

    /**
     * Holds upgrade statements, similar to {@link #createStatements}, keyed by the version
     *      that is upgraded from.
     */
    public static final SparseArray<List<Object[]>> upgradeStatements = new SparseArray<List<Object[]>>();

    /**
     * Holds downgrade statements, similar to {@link #upgradeStatements}.
     */
    public static final SparseArray<List<Object[]>> downgradeStatements = new SparseArray<List<Object[]>>();

    /*
     * SQL fragments available to subclasses.
     */
    protected static final String zeroLiteral = Base64Codec.decodeBase64("MA==");

    /**
     * These fragments are protected so that subclasses can build statements from them; the
     * fragments on their own are not full statements.
     */
    protected static final String oneLiteral = Base64Codec.decodeBase64("MQ==");

    protected static final String twoLiteral = Base64Codec.decodeBase64("Mg==");

    protected static final String sqlFragment4 = Base64Codec.decodeBase64("Mw==");

    protected static final String sqlFragment5 = Base64Codec.decodeBase64("NA==");

    /**
     * Separates the items of a list in a statement.
     */
    protected static final String commaSpace = Base64Codec.decodeBase64("LCA=");

    /**
     * Opens a list in a statement.
     */
    protected static final String openParen = Base64Codec.decodeBase64("KA==");

    /**
     * Closes a list in a statement.
     */
    protected static final String closeParen = Base64Codec.decodeBase64("KQ==");

    /**
     * Fragments are joined by plain concatenation, so any spacing between words must already be
     * part of each fragment.
     */
    protected static final String sqlFragment6 = Base64Codec.decodeBase64("Ow==");

    /**
     * Compares a column with a bind argument in a condition.
     */
    protected static final String equalsOp = Base64Codec.decodeBase64("ID0g");

    /**
     * Marks the place of a bind argument.
     */
    protected static final String placeholder = Base64Codec.decodeBase64("Pw==");

    protected static final String sqlFragment7 = Base64Codec.decodeBase64("ICE9IA==");

    /**
     * Starts the statement that creates the table.
     */
    protected static final String createTableKeyword = Base64Codec.decodeBase64("Q1JFQVRFIFRBQkxFIA==");

    /**
     * Type of the {@link #keyColumn} column.
     */
    protected static final String integerType = Base64Codec.decodeBase64("IElOVEVHRVI=");

    /**
     * Constraint of the {@link #keyColumn} column.
     */
    protected static final String primaryKeyClause = Base64Codec.decodeBase64("IFBSSU1BUlkgS0VZ");

    protected static final String sqlFragment8 = Base64Codec.decodeBase64("IE5PVCBOVUxM");

    protected static final String autoIncrementClause = Base64Codec.decodeBase64("IEFVVE9JTkNSRU1FTlQ=");

    /**
     * Type of the {@link #valueColumn} column.
     */
    protected static final String textType = Base64Codec.decodeBase64("IFRFWFQ=");

    /**
     * Starts the statement that adds a row.
     */
    protected static final String insertIntoKeyword = Base64Codec.decodeBase64("SU5TRVJUIElOVE8g");

    /**
     * Precedes the list of bind arguments of a new row.
     */
    protected static final String valuesKeyword = Base64Codec.decodeBase64("IFZBTFVFUw==");

    /**
     * Starts a query.
     */
    protected static final String selectKeyword = Base64Codec.decodeBase64("U0VMRUNUIA==");

    /**
     * Precedes the table of a query.
     */
    protected static final String fromKeyword = Base64Codec.decodeBase64("IEZST00g");

    protected static final String sqlFragment10 = Base64Codec.decodeBase64("IE9SREVSIEJZIA==");

    protected static final String sqlFragment11 = Base64Codec.decodeBase64("IEFTQw==");

    protected static final String sqlFragment12 = Base64Codec.decodeBase64("IERFU0M=");

    protected static final String sqlFragment13 = Base64Codec.decodeBase64("REVMRVRFIEZST00g");

    /**
     * Precedes the condition of a query.
     */
    protected static final String whereKeyword = Base64Codec.decodeBase64("IFdIRVJFIA==");

    protected static final String andKeyword = Base64Codec.decodeBase64("IEFORCA=");

    protected static final String sqlFragment15 = Base64Codec.decodeBase64("ID4g");

    protected static final String sqlFragment16 = Base64Codec.decodeBase64("IDwg");

    protected static final String blobType = Base64Codec.decodeBase64("IEJMT0I=");

    protected static final String sqlFragment18 = Base64Codec.decodeBase64("IElTIE5VTEw=");

    protected static final String sqlFragment19 = Base64Codec.decodeBase64("IElTIE5PVCBOVUxM");

    protected static final String sqlFragment20 = Base64Codec.decodeBase64("VVBEQVRFIA==");

    protected static final String sqlFragment21 = Base64Codec.decodeBase64("IFNFVCA=");

    protected static final String sqlFragment22 = Base64Codec.decodeBase64("IERFRkFVTFQg");

    protected static final String sqlFragment23 = Base64Codec.decodeBase64("IExJTUlUIA==");

    protected static final String sqlFragment24 = Base64Codec.decodeBase64("IElOIA==");

    protected static final String alterTableKeyword = Base64Codec.decodeBase64("QUxURVIgVEFCTEUg");

    protected static final String addColumnKeyword = Base64Codec.decodeBase64("IEFERCBDT0xVTU4g");

    /**
     * Name of the key-value table.
     */
    protected static final String tableName = Base64Codec.decodeBase64("U0FNRA==");

    /**
     * Name of the key column.
     */
    protected static final String keyColumn = Base64Codec.decodeBase64("a2V5");

    /**
     * Name of the value column.
     */
    protected static final String valueColumn = Base64Codec.decodeBase64("dmFsdWU=");

    /**
     * Constructor which adds the statement creating the key-value table to {@link #createStatements}.
     */
    public DbSchema() {

        // Every construction appends one more create statement, so a second instance adds the same
        // statement again to the shared list. onCreate runs the list in order, so this table is
        // created before any rows that subclasses add.
        DbSchema.createStatements.add(new Object[]{
                createTableKeyword + tableName + openParen + keyColumn + integerType + primaryKeyClause + commaSpace + valueColumn + textType + closeParen
        });

    }

    /**
     * Adds a statement to {@link #createStatements} which stores the specified key and value
     *      as bind arguments in the key-value table.
     * @param key
     *      The key to store into {@link #keyColumn}.
     * @param value
     *      The value to store into {@link #valueColumn}.
     */
    protected static void addStatementWithArgs(String key, String value) {
        // This entry has two elements: the statement and its bind arguments. onCreate uses the
        // array length to choose between the plain call and the call with arguments. The key and
        // value fill the two bind markers in that order.
        DbSchema.createStatements.add(new Object[] {
                insertIntoKeyword + tableName + openParen + keyColumn + commaSpace + valueColumn + closeParen + valuesKeyword + openParen + placeholder + commaSpace + placeholder + closeParen,
                new String[]{key, value}
        });
    }

}
