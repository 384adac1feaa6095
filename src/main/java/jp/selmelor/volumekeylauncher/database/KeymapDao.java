/*
 * Runs the reads and writes against the pattern, action, target and key tables, building SQL from
 * DatabaseSchema's names and passing rows through DatabaseOps and EntityMapper. Success is judged
 * as a nonzero result from DatabaseOps. Most successful writes also update shared app state: they
 * restart the extended service through IntentLauncher, touch the current profile's updated time,
 * refresh views, or keep ActivityState's profile list and toggle map in step with the rows. The
 * last three methods work on the seeded key, check and timestamp values through ValueStore and
 * CryptoUtils.
 */
package jp.selmelor.volumekeylauncher.database;

import android.util.Base64;
import android.util.SparseArray;
import android.view.View;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import jp.selmelor.base.crypto.CryptoUtils;
import jp.selmelor.base.database.DatabaseOps;
import jp.selmelor.base.database.ValueStore;
import jp.selmelor.base.io.Base64Codec;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.d.profile.KeyBinding;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.d.profile.Toggle;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.dialog.LauncherKeys;
import jp.selmelor.volumekeylauncher.intent.IntentLauncher;

public final class KeymapDao extends DatabaseSchema {

  /**
   * The column order must match the indices parsePatterns reads, 0 to 5.
   */
  private static final String PATTERNS_QUERY = selectKeyword
      + idColumn + commaSpace
      + nameColumn + commaSpace
      + keyCodesColumn + commaSpace
      + createdColumn + commaSpace
      + updatedColumn + commaSpace
      + optionsColumn
      + fromKeyword + DatabaseSchema.patternsTable;

  /**
   * The column order matches parseTargets: name, enabled state, pattern id.
   */
  private static final String TARGETS_QUERY = selectKeyword
      + targetNameColumn + commaSpace + enabledStateColumn + commaSpace + patternIdColumn
      + fromKeyword + DatabaseSchema.targetsTable;

  /**
   * The column order matches parseKeyDefaults and getKeyNames, which read the key code from index
   * 0 and the label from index 2.
   */
  private static final String KEY_DEFAULTS_QUERY = selectKeyword
      + keyCodeColumn + commaSpace + stateColumn + commaSpace + nameColumn
      + fromKeyword + DatabaseSchema.keysTable;

  // column name and whether it holds binary data
  private static final Object[][] COLUMN_TYPES = new Object[][]{
      {patternIdColumn, false},
      {keyCodeColumn, false},
      {indexColumn, false},
      {categoryColumn, false},
      {toastFlagColumn, false},
      {valueColumn, false},
      {iconColumn, true},
      {customLabelColumn, false},
  };

  /**
   * updatedTime is set to now before the write and stays changed even if no row matches. The adapter
   * is refreshed only when a row was updated.
   */
  public static int updatePattern(Profile pattern) {
    pattern.updatedTime = System.currentTimeMillis();
    // Rows are matched on id alone. Every column from toPatternValues is rewritten, including
    // createdTime, which is taken from the object as it stands.
    int result = DatabaseOps.update(patternsTable, EntityMapper.toPatternValues(pattern),
        idColumn + equalsOp + placeholder, new String[]{Long.toString(pattern.id)});
    if (result != 0) {
      IntentLauncher.startExtendedService(ActivityState.getMainActivity());
      ActivityState.getProfileAdapter().notifyDataSetChanged();
    }
    return result;
  }

  public static long insertAction(KeymapRow action) {
    long result = DatabaseOps.insert(actionsTable, EntityMapper.toActionValues(action));
    // On success, the current profile (not necessarily the one in action.patternId) is marked
    // updated. The service is then restarted again, and the action's row view shows its icon
    // color, settings button, and the delete and notification buttons.
    if (result != 0) {
      updatePattern(ActivityState.getCurrentProfile());
      IntentLauncher.startExtendedService(ActivityState.getMainActivity());
      action.updateIconColor();
      action.updateSettingsButton();
      action.rootView.findViewById(R.id.keymap_delete).setVisibility(View.VISIBLE);
      action.rootView.findViewById(R.id.keymap_notification)
          .setVisibility(View.VISIBLE);
    }
    return result;
  }

  public static long insertKeyDefault(KeyBinding ki) {
    long result = DatabaseOps.insert(keysTable, EntityMapper.toKeyDefaultValues(ki));
    // Only this insert restarts the service. No other state is touched.
    if (result != 0) {
      IntentLauncher.startExtendedService(ActivityState.getMainActivity());
    }
    return result;
  }

  public static long insertTarget(Toggle target) {
    long result = DatabaseOps.insert(targetsTable, EntityMapper.toTargetValues(target));
    if (result != 0) {
      // Keeps the in-memory toggle map in step with the table, keyed by name as parseTargets does.
      ActivityState.getToggles().put(target.name, target);
    }
    return result;
  }

  /**
   * Returns only the actions of pattern patternId. The row shape is driven by COLUMN_TYPES, so the icon
   * column comes back as bytes.
   */
  public static SparseArray<SparseArray<KeymapRow>> getActions(long patternId) {
    return EntityMapper.parseActions(DatabaseOps.queryObjects(
        selectKeyword + DatabaseOps.joinColumns(COLUMN_TYPES)
        + fromKeyword + actionsTable
        + whereKeyword + patternIdColumn + equalsOp + placeholder,
        new String[]{Long.toString(patternId)}, COLUMN_TYPES));
  }

  /**
   * Loads every pattern together with its actions. An empty table gives a list holding one null,
   * not an empty list.
   */
  public static List<Profile> getPatterns() {
    return EntityMapper.parsePatterns(DatabaseOps.queryStrings(PATTERNS_QUERY, null));
  }

  public static boolean hasKeyCode(int keyCode) {
    // Parses the matching key rows only to count them. One or more rows means the key code is
    // known.
    return EntityMapper.parseKeyDefaults(DatabaseOps.queryStrings(
        KEY_DEFAULTS_QUERY + whereKeyword + keyCodeColumn + equalsOp + placeholder,
        new String[]{Integer.toString(keyCode)})).size() > 0;
  }

  public static int updateAction(KeymapRow action) {
    // The where clause matches on pattern id, key code and indexColumn (category), the same key
    // code and category that parseActions groups by. The new values carry the same three fields,
    // so the row keeps its identity.
    int result = DatabaseOps.update(actionsTable,
        EntityMapper.toActionValues(action),
        patternIdColumn + equalsOp + placeholder
        + andKeyword + keyCodeColumn + equalsOp + placeholder
        + andKeyword + indexColumn + equalsOp + placeholder,
        new String[]{Long.toString(action.patternId),
            Integer.toString(action.keyCode), Integer.toString(action.category)});
    if (result != 0) {
      updatePattern(ActivityState.getCurrentProfile());
      IntentLauncher.startExtendedService(ActivityState.getMainActivity());
      action.updateIconColor();
      action.updateSettingsButton();
      action.rootView.findViewById(R.id.keymap_delete).setVisibility(View.VISIBLE);
      action.rootView.findViewById(R.id.keymap_notification)
          .setVisibility(View.VISIBLE);
    }
    return result;
  }

  public static int updateKeyDefault(KeyBinding ki) {
    // Matches every key row with this key code. Unlike insert and delete, no service restart
    // follows.
    return DatabaseOps.update(keysTable, EntityMapper.toKeyDefaultValues(ki),
        keyCodeColumn + equalsOp + placeholder, new String[]{Integer.toString(ki.keyCode)});
  }

  public static int updateTarget(Toggle target) {
    // Matches on target name only. ActivityState's toggle map is not changed here.
    return DatabaseOps.update(targetsTable,
        EntityMapper.toTargetValues(target),
        targetNameColumn + equalsOp + placeholder,
        new String[]{target.name});
  }

  public static Profile getPatternById(long id) {
    // Filters on the primary key, so at most one row comes back. A missing id returns the null
    // placeholder from parsePatterns instead of throwing.
    return EntityMapper.parsePatterns(DatabaseOps.queryStrings(
        PATTERNS_QUERY + whereKeyword + idColumn + equalsOp + placeholder,
        new String[]{Long.toString(id)})).get(0);
  }

  /**
   * The inserted row id becomes the pattern's id, which is then its identity for later
   * updates and deletes.
   */
  public static long insertPattern(Profile pattern) {
    long result = DatabaseOps.insert(patternsTable, EntityMapper.toPatternValues(pattern));
    if (result != 0) {
      pattern.id = result;
      // The pattern is added to the profile list before it is selected, so selectPattern sees it
      // with its new id already set.
      ActivityState.getProfiles().add(pattern);
      LauncherKeys.selectPattern(pattern);
    }
    return result;
  }

  public static int deleteAction(KeymapRow action) {
    int result = DatabaseOps.delete(actionsTable,
        patternIdColumn + equalsOp + placeholder
        + andKeyword + keyCodeColumn + equalsOp + placeholder
        + andKeyword + indexColumn + equalsOp + placeholder,
        new String[]{Long.toString(action.patternId),
            Integer.toString(action.keyCode), Integer.toString(action.category)});
    if (result != 0) {
      // On success the current profile is marked updated, then the action's own state is reset,
      // and finally the service is restarted.
      updatePattern(ActivityState.getCurrentProfile());
      action.reset(true);
      IntentLauncher.startExtendedService(ActivityState.getMainActivity());
    }
    return result;
  }

  public static int deleteKeyDefault(KeyBinding ki) {
    int result = DatabaseOps.delete(keysTable, keyCodeColumn + equalsOp + placeholder,
        new String[]{Integer.toString(ki.keyCode)});
    if (result != 0) {
      IntentLauncher.startExtendedService(ActivityState.getMainActivity());
    }
    return result;
  }

  public static int deletePattern(Profile pattern) {
    int result = DatabaseOps.delete(patternsTable, idColumn + equalsOp + placeholder,
        new String[]{Long.toString(pattern.id)});
    if (result != 0) {
      // Also removes targets that point at this pattern, but only those whose enabled state equals
      // oneLiteral, which is written into the SQL rather than bound. Other targets pointing at it
      // are kept.
      DatabaseOps.delete(targetsTable,
          patternIdColumn + equalsOp + placeholder + andKeyword + enabledStateColumn + equalsOp + oneLiteral,
          new String[]{Long.toString(pattern.id)});
      IntentLauncher.startExtendedService(ActivityState.getMainActivity());
    }
    return result;
  }

  public static int deleteTarget(Toggle target) {
    int result = DatabaseOps
        .delete(targetsTable, targetNameColumn + equalsOp + placeholder,
            new String[]{target.name});
    if (result != 0) {
      // Removes the same name from the in-memory toggle map that insertTarget adds to.
      ActivityState.getToggles().remove(target.name);
    }
    return result;
  }

  public static List<KeyBinding> getKeyDefaults() {
    return EntityMapper.parseKeyDefaults(DatabaseOps.queryStrings(KEY_DEFAULTS_QUERY,
                                                                  null));
  }

  public static SparseArray<String> getKeyNames() {
    // Builds a key code to label map from every key row. A later row with a repeated key code
    // overwrites the earlier label, and no rows gives an empty array.
    List<String[]> result = DatabaseOps.queryStrings(KEY_DEFAULTS_QUERY,null);
    SparseArray<String> keyNames = new SparseArray<>();
    if (result.size() == 0) {
      return keyNames;
    }
    for (String[] row : result) {
      keyNames.put(Integer.parseInt(row[0]), row[2]);
    }
    return keyNames;
  }

  public static boolean hasTargets(Profile profile) {
    // Counts the targets bound to this profile. Each matched row is fully parsed, which also loads
    // its pattern and that pattern's actions.
    return EntityMapper.parseTargets(DatabaseOps.queryStrings(
        TARGETS_QUERY + whereKeyword + patternIdColumn + equalsOp + placeholder,
        new String[]{Long.toString(profile.id)})).size() > 0;
  }

  public static Map<String, Toggle> getTargets() {
    return EntityMapper.parseTargets(DatabaseOps.queryStrings(TARGETS_QUERY, null));
  }

  public static String readEncryptedKey() {
    String key;
    try {
      // Passes the stored timestamp entry and the stored key, both Base64-decoded, to
      // CryptoUtils.decrypt, and returns the plain text as a String in the platform charset. A
      // GeneralSecurityException gives null.
      byte[] salt =
          Base64Codec.decodeBase64Bytes(ValueStore.queryValue(timestampStoreName));
      byte[]
          encodedKey = Base64Codec.decodeBase64Bytes(ValueStore.queryValue(keyStoreName));
      key = new String(CryptoUtils.decrypt(salt, encodedKey));
    } catch (GeneralSecurityException ex) {
      ex.toString();
      key = null;
    }
    return key;
  }

  public static boolean verifyStoredKey() {
    boolean result;
    try {
      // Decrypts the check entry with the stored key. The result is true only when the plain text
      // is exactly oneLiteral; a GeneralSecurityException gives false.
      byte[] decryptedValue = CryptoUtils.decrypt(
          Base64Codec.decodeBase64Bytes(ValueStore.queryValue(checkStoreName)),
          Base64Codec.decodeBase64Bytes(ValueStore.queryValue(keyStoreName)));
      result = new String(decryptedValue).equals(oneLiteral);
    } catch (GeneralSecurityException ex) {
      ex.toString();
      result = false;
    }
    return result;
  }

  public static long saveCheckValue() {
    long result;
    try {
      // Encrypts oneLiteral under the current stored key and overwrites the check entry with it.
      // While the key entry is unchanged, verifyStoredKey then returns true. Returns
      // ValueStore.updateValue's result, or 0 when encryption throws.
      byte[] salt = CryptoUtils
          .encrypt(oneLiteral.getBytes(), Base64Codec.decodeBase64Bytes(ValueStore.queryValue(keyStoreName)));
      result = ValueStore.updateValue(checkStoreName, Base64.encodeToString(salt, Base64.DEFAULT));
    } catch (GeneralSecurityException ex) {
      ex.toString();
      result = 0;
    }
    return result;
  }

}
