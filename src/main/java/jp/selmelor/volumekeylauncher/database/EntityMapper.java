/*
 * Converts between the key-mapping model objects and database rows. The to...Values methods build
 * ContentValues for inserts and updates, and the parse methods turn query rows back into objects.
 * Rows are read by position, so each parser depends on the column order of the matching query in
 * KeymapDao. Parsing also issues queries of its own: parsePatterns loads each pattern's actions
 * through KeymapDao.getActions, and parseTargets loads each target's pattern through
 * KeymapDao.getPatternById, which loads that pattern's actions in turn.
 */
package jp.selmelor.volumekeylauncher.database;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.selmelor.library.json.JsonUtils;
import jp.selmelor.volumekeylauncher.d.profile.KeyBinding;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.d.profile.Toggle;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.data.Catalog;

/**
 * Extends DatabaseSchema only to reach its protected column names. All members are static.
 */
public final class EntityMapper extends DatabaseSchema {

  /**
   * The key code is written to the key-code column and the category to the index column.
   * parseActions reads them back the same way, so both sides must change together.
   */
  public static ContentValues toActionValues(KeymapRow action) {
    ContentValues cv = new ContentValues();
    cv.put(patternIdColumn, action.patternId);
    cv.put(keyCodeColumn, action.keyCode);
    cv.put(indexColumn, action.category);
    cv.put(categoryColumn, action.functionType);
    cv.put(toastFlagColumn, action.toastFlag);
    cv.put(valueColumn, action.value);
    // iconBytes may be null. parseActions fills it only for SHORTCUT actions.
    cv.put(iconColumn, action.iconBytes);
    cv.put(customLabelColumn, action.customLabel);
    return cv;
  }

  public static ContentValues toKeyDefaultValues(KeyBinding key) {
    ContentValues cv = new ContentValues();
    cv.put(keyCodeColumn, key.keyCode);
    cv.put(stateColumn, key.state);
    cv.put(nameColumn, key.label);
    return cv;
  }

  public static ContentValues toPatternValues(Profile pattern) {
    ContentValues cv = new ContentValues();
    cv.put(nameColumn, pattern.name);
    // An empty set is written as null. parsePatterns skips null cells, so after a round trip the
    // field keeps whatever value Profile starts with.
    cv.put(keyCodesColumn,
        pattern.disabledKeyCodes.size() == 0 ? null : JsonUtils.toJson(pattern.disabledKeyCodes));
    cv.put(createdColumn, pattern.createdTime);
    cv.put(updatedColumn, pattern.updatedTime);
    cv.put(optionsColumn,
        pattern.navigationDisabledKeyCodes.size() == 0 ? null : JsonUtils.toJson(pattern.navigationDisabledKeyCodes));
    return cv;
  }

  public static ContentValues toTargetValues(Toggle target) {
    ContentValues cv = new ContentValues();
    cv.put(targetNameColumn, target.name);
    cv.put(enabledStateColumn, target.enabledState);
    // A target with no profile is saved with pattern id 0. If no pattern row has id 0,
    // getPatternById(0) returns the null placeholder from parsePatterns, so the target reads back
    // with a null profile.
    cv.put(patternIdColumn, target.profile == null ? 0L : target.profile.id);
    return cv;
  }

  /**
   * Returns actions grouped by key code, then by category. If two rows share both, the later row
   * replaces the earlier one. Null or empty input gives an empty map.
   */
  public static SparseArray<SparseArray<KeymapRow>> parseActions(
      List<Object[]> actionsArray) {
    SparseArray<SparseArray<KeymapRow>>
        actionsMap = new SparseArray<>();
    if (actionsArray == null || actionsArray.size() == 0) {
      return actionsMap;
    }
    for (Object[] a : actionsArray) {
      KeymapRow action = new KeymapRow();
      // Cells follow KeymapDao's COLUMN_TYPES order: 0 pattern id, 1 key code, 2 indexColumn
      // (category), 3 categoryColumn (functionType), 4 toast flag, 5 value, 6 icon, 7 custom
      // label. Only cell 6 arrives as a byte array; the rest are cast to String.
      action.patternId = Long.parseLong((String) a[0]);
      action.keyCode = Integer.parseInt((String) a[1]);
      action.category = Integer.parseInt((String) a[2]);
      action.functionType = (String) a[3];
      action.toastFlag = Integer.parseInt((String) a[4]);
      action.value = (String) a[5];
      // The icon is decoded into a drawable only for SHORTCUT actions whose blob is non-null.
      // Other actions leave iconBytes and icon unset, even if the row holds bytes.
      if (Catalog.Category.SHORTCUT.equals(
          Catalog.Category.valueOf(action.functionType)) && a[6] != null) {
        action.iconBytes = (byte[]) a[6];
        action.icon = new BitmapDrawable(App.getContext().getResources(),
            BitmapFactory.decodeByteArray(
                (byte[]) a[6], 0, ((byte[]) a[6]).length));
      }
      action.customLabel = (String) a[7];
      // pos is the key code again, used as the outer key. For example, two rows with key code 24
      // and categories 0 and 1 end up as two entries in the same inner array.
      int pos = Integer.parseInt((String) a[1]);
      // The inner array is created the first time a key code is seen.
      if (actionsMap.get(pos) == null) {
        actionsMap.put(pos, new SparseArray<KeymapRow>());
      }
      actionsMap.get(pos).put(action.category, action);
    }
    return actionsMap;
  }

  /**
   * Unlike the other parsers, null or empty input returns a list holding one null, not an empty
   * list. getPatternById's get(0) therefore yields null for an unknown id, and getPatterns on an
   * empty table yields that single null.
   */
  @SuppressWarnings("unchecked")
  public static List<Profile> parsePatterns(List<String[]> rows) {
    List<Profile> patterns = new ArrayList<>();
    if (rows == null || rows.size() == 0) {
      patterns.add(null);
      return patterns;
    }
    for (String[] e : rows) {
      Profile pattern = new Profile();
      // Indices follow PATTERNS_QUERY: id, name, disabled codes, created, updated, options.
      pattern.id = Long.parseLong(e[0]);
      pattern.name = e[1];
      if (e[2] != null) {
        pattern.disabledKeyCodes = JsonUtils.fromJson(e[2], HashSet.class);
      }
      pattern.createdTime = Long.parseLong(e[3]);
      pattern.updatedTime = Long.parseLong(e[4]);
      if (e[5] != null) {
        pattern.navigationDisabledKeyCodes = JsonUtils.fromJson(e[5], HashSet.class);
      }
      // Runs one more query per pattern to attach its actions, grouped as parseActions returns
      // them.
      pattern.entriesByCode = KeymapDao.getActions(pattern.id);
      patterns.add(pattern);
    }
    return patterns;
  }

  /**
   * Results are keyed by target name, so a later row with the same name replaces the earlier one.
   * There is no null or empty check here, so the caller must pass a non-null list.
   */
  public static Map<String, Toggle> parseTargets(List<String[]> targetsArray) {
    Map<String, Toggle> targets = new HashMap<>();
    for (String[] e : targetsArray) {
      Toggle target = new Toggle();
      target.name = e[0];
      target.enabledState = Integer.parseInt(e[1]);
      // Each target triggers a pattern lookup, which also loads that pattern's actions. A stored
      // id with no matching pattern gives a null profile.
      target.profile = KeymapDao.getPatternById(Long.parseLong(e[2]));
      targets.put(target.name, target);
    }
    return targets;
  }

  /**
   * Null or empty input gives an empty list. Otherwise the rows are kept in the order the query
   * returned them.
   */
  public static List<KeyBinding> parseKeyDefaults(List<String[]> keyDefaultArray) {
    List<KeyBinding> keyDefaults = new ArrayList<>();
    if (keyDefaultArray == null || keyDefaultArray.size() == 0) {
      return keyDefaults;
    }
    for (String[] e : keyDefaultArray) {
      KeyBinding keyDefault = new KeyBinding();
      keyDefault.keyCode = Integer.parseInt(e[0]);
      keyDefault.state = Integer.parseInt(e[1]);
      keyDefault.label = e[2];
      keyDefaults.add(keyDefault);
    }
    return keyDefaults;
  }

}
