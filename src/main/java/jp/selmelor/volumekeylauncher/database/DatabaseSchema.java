/*
 * Declares the table and column names shared by the data-access classes, and its constructor
 * builds the statements that set up the database at version 2. The constructor first seeds three
 * stored values: a fresh encryption key, an encrypted check value and an encrypted timestamp. It
 * then queues CREATE TABLE statements for four tables, plus INSERT statements for one starting
 * pattern, one default target bound to that pattern, and rows for the volume-up and volume-down
 * keys. A separate list filed under version 1 holds the statement that brings an older patterns
 * table up to the same columns.
 */
package jp.selmelor.volumekeylauncher.database;

import android.util.Base64;
import android.view.KeyEvent;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import jp.selmelor.base.crypto.CryptoUtils;
import jp.selmelor.base.database.DbSchema;
import jp.selmelor.base.io.Base64Codec;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.data.Catalog;
import jp.selmelor.volumekeylauncher.data.SystemValues;

/**
 * Building an instance has side effects: it generates a new random key and reads string resources
 * through App.getContext(). EntityMapper and KeymapDao extend this class to reach its protected
 * names.
 */
public class DatabaseSchema extends DbSchema {

  /**
   * Names for the patterns table and its columns. They are decoded by Base64Codec when the class
   * loads, so SQL elsewhere must use these fields rather than spelled-out names.
   */
  protected static final String
        patternsTable = Base64Codec.decodeBase64("UGF0dGVybnM="),
          idColumn = Base64Codec.decodeBase64("aWQ="),
          nameColumn = Base64Codec.decodeBase64("bmFtZQ=="),
          keyCodesColumn = Base64Codec.decodeBase64("ZGVzYWJsZWQ="),
          createdColumn = Base64Codec.decodeBase64("YWRkZWQ="),
          updatedColumn = Base64Codec.decodeBase64("dXBkYXRlZA=="),
          optionsColumn = Base64Codec.decodeBase64("ZGlzYWJsZWRfbm90aWZpY2F0aW9u");

  /**
   * Names for the actions table. EntityMapper stores KeymapRow.category in indexColumn and
   * functionType in categoryColumn, so these two fields do not line up with the model fields of
   * the same names.
   */
  protected static final String
        actionsTable = Base64Codec.decodeBase64("QWN0aW9ucw=="),
          patternIdColumn = Base64Codec.decodeBase64("cGF0dGVybl9pZA=="),
          keyCodeColumn = Base64Codec.decodeBase64("a2V5X2NvZGU="),
          categoryColumn = Base64Codec.decodeBase64("Y2F0ZWdvcnk="),
          indexColumn = Base64Codec.decodeBase64("ZnVuY3Rpb24="),
          toastFlagColumn = Base64Codec.decodeBase64("bm90aWZpY2F0aW9u"),
          valueColumn = Base64Codec.decodeBase64("YWN0aW9u"),
          iconColumn = Base64Codec.decodeBase64("aWNvbg=="),
          customLabelColumn = Base64Codec.decodeBase64("b3B0aW9u");

  /**
   * Names for the targets table. Each target row links a target name to a pattern through
   * patternIdColumn, which is declared with the actions table above.
   */
  protected static final String
        targetsTable = Base64Codec.decodeBase64("VGFyZ2V0cw=="),
          targetNameColumn = Base64Codec.decodeBase64("cGFja2FnZV9uYW1l"),
          enabledStateColumn = Base64Codec.decodeBase64("ZW5hYmxl");

  /**
   * Names for the keys table. It reuses keyCodeColumn and nameColumn from the other tables.
   */
  protected static final String
        keysTable = Base64Codec.decodeBase64("S2V5cw=="),
          stateColumn = Base64Codec.decodeBase64("ZGVmYXVsdGVk");

  /**
   * Names under which the three seeded values are stored. KeymapDao reads them back with
   * ValueStore.queryValue under the same names.
   */
  protected static final String
        keyStoreName = zeroLiteral,
        checkStoreName = oneLiteral,
        timestampStoreName = twoLiteral;

  public DatabaseSchema() {
    // Paired with the upgradeStatements entry under version 1 at the end of the constructor.
    databaseVersion = 2;
    // The same instant is encrypted into the timestamp entry and used as both the created and
    // updated time of the seed pattern, so all three match.
    long t = System.currentTimeMillis();
    // A new key is made on every construction and stored Base64-encoded under keyStoreName. Both
    // encrypted entries below use it.
    byte[] key = CryptoUtils.generateKey().getEncoded();
    addStatementWithArgs(keyStoreName, Base64.encodeToString(key, Base64.DEFAULT));
    // If the first encrypt throws, neither entry below is queued. If only the second throws, the
    // check entry is queued but the timestamp entry is not. The key entry above is queued in every
    // case, because it comes before the try.
    try {
      addStatementWithArgs(checkStoreName, Base64.encodeToString(
          CryptoUtils.encrypt(zeroLiteral.getBytes(), key), Base64.DEFAULT));
      addStatementWithArgs(timestampStoreName, Base64.encodeToString(
          CryptoUtils.encrypt(Long.toString(t).getBytes(), key), Base64.DEFAULT));
    } catch (GeneralSecurityException ignore) {
    }
    // Patterns table. The id autoincrements and is the identity KeymapDao uses for updates and
    // deletes. optionsColumn is already in this statement, so a fresh database needs no upgrade
    // step.
    createStatements.add(new Object[]{
        createTableKeyword
            + patternsTable + openParen
            + idColumn + integerType + primaryKeyClause + autoIncrementClause + commaSpace
            + nameColumn + textType + commaSpace
            + keyCodesColumn + textType + commaSpace
            + createdColumn + integerType + commaSpace
            + updatedColumn + integerType + commaSpace
            + optionsColumn + textType
            + closeParen});
    // Actions table. It has no primary key; KeymapDao picks out a row by pattern id, key code and
    // indexColumn together. iconColumn is a blob, read back as raw bytes.
    createStatements.add(new Object[]{
            createTableKeyword
                + actionsTable + openParen
                + patternIdColumn + integerType + commaSpace
                + keyCodeColumn + integerType + commaSpace
                + indexColumn + integerType + commaSpace
                + categoryColumn + textType + commaSpace
                + toastFlagColumn + integerType + commaSpace
                + valueColumn + textType + commaSpace
                + iconColumn + blobType + commaSpace
                + customLabelColumn + textType
                + closeParen});
    // Targets table, one row per target name, with its enabled state and the pattern it points to.
    createStatements.add(new Object[]{
            createTableKeyword
                + targetsTable + openParen
                + targetNameColumn + textType + commaSpace
                + enabledStateColumn + integerType + commaSpace
                + patternIdColumn + integerType
                + closeParen});
    createStatements.add(new Object[]{
            createTableKeyword
                + keysTable + openParen
                + keyCodeColumn + integerType + commaSpace
                + stateColumn + integerType + commaSpace
                + nameColumn + textType
                + closeParen});
    // Each entry is an Object[] with the SQL first and then a String[] whose values fill the
    // placeholders in order, four here. The seed pattern gets id oneLiteral, the id the default
    // target row below refers to.
    createStatements.add(new Object[]{
            insertIntoKeyword
                + patternsTable + openParen
                + idColumn + commaSpace + nameColumn + commaSpace + createdColumn + commaSpace + updatedColumn
                + closeParen + valuesKeyword + openParen
                + placeholder + commaSpace + placeholder + commaSpace + placeholder + commaSpace + placeholder
                + closeParen,
            new String[]{oneLiteral,
                App.getContext().getString(R.string.text_pattern_common),
                Long.toString(t), Long.toString(t)}
        });
    // Default target named SystemValues.defaultValue. Its enabled state is oneLiteral and it
    // points at the seed pattern's id, oneLiteral.
    createStatements.add(new Object[]{
        insertIntoKeyword
            + targetsTable + openParen
            + targetNameColumn + commaSpace + enabledStateColumn + commaSpace + patternIdColumn
            + closeParen + valuesKeyword + openParen
            + placeholder + commaSpace + placeholder + commaSpace + placeholder
            + closeParen,
        new String[]{SystemValues.defaultValue, oneLiteral, oneLiteral}
    });
    // Volume-up key row with state oneLiteral. Its label is the string resource that
    // Catalog.keycodeNames maps to this key code.
    createStatements.add(new Object[]{
            insertIntoKeyword
                + keysTable + openParen
                + keyCodeColumn + commaSpace + stateColumn + commaSpace + nameColumn
                + closeParen + valuesKeyword + openParen
                + placeholder + commaSpace + placeholder + commaSpace + placeholder
                + closeParen,
            new String[]{Integer.toString(KeyEvent.KEYCODE_VOLUME_UP),
                oneLiteral, App.getContext().getString(Catalog.keycodeNames.get(KeyEvent.KEYCODE_VOLUME_UP))}
        });
    // Same as the row above, but for volume down.
    createStatements.add(new Object[]{insertIntoKeyword
            + keysTable + openParen
            + keyCodeColumn + commaSpace + stateColumn + commaSpace + nameColumn
            + closeParen + valuesKeyword + openParen
            + placeholder + commaSpace + placeholder + commaSpace + placeholder
            + closeParen,
        new String[]{Integer.toString(KeyEvent.KEYCODE_VOLUME_DOWN),
            oneLiteral, App.getContext().getString(Catalog.keycodeNames.get(KeyEvent.KEYCODE_VOLUME_DOWN))}
    });
    // statements run when upgrading from database version 1
    List<Object[]> list = new ArrayList<>();
    // Adds optionsColumn to an existing patterns table so it has the same columns as the CREATE
    // statement above.
    list.add(new Object[]{alterTableKeyword + patternsTable +
        addColumnKeyword + optionsColumn + textType});
    upgradeStatements.put(1, list);
  }
}
