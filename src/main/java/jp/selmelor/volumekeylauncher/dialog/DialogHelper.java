/*
 * Builds and shows the app's dialogs as static methods that share state inherited from
 * LauncherKeys, such as mainActivity, bindings, toggles, profiles, history, selectedPurchases and
 * the sort settings. Each method fills a DialogBuilder with a title, a message or list, buttons
 * and listeners, then hands it to DialogUtil.show or DialogUtil.showProgress. Many confirmations
 * use a checkbox layout whose state the dismiss listener stores as a "suppressed" preference, and
 * the method skips straight to the action when that preference is set. Keymap editing flows from
 * showCategoryDialog to the app, function, text or input dialogs, which write the choice into a
 * KeymapRow and insert or update it through KeymapDao. Profile and toggle changes are saved
 * through KeymapDao, after which the extended service is started and the target list refreshed.
 * Purchase selection passes its result through history to the dismiss listener.
 */
package jp.selmelor.volumekeylauncher.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.selmelor.base.data.DialogBuilder;
import jp.selmelor.base.dialog.DialogUtil;
import jp.selmelor.base.preference.ActivityContext;
import jp.selmelor.base.util.PermissionChecker;
import jp.selmelor.base.util.ThemeResolver;
import jp.selmelor.library.json.JsonUtils;
import jp.selmelor.volumekeylauncher.BillingActivity;
import jp.selmelor.volumekeylauncher.MainActivity;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.ShortcutActivity;
import jp.selmelor.volumekeylauncher.adapter.AppListAdapter;
import jp.selmelor.volumekeylauncher.adapter.LimitListAdapter;
import jp.selmelor.volumekeylauncher.adapter.PurchaseListAdapter;
import jp.selmelor.volumekeylauncher.adapter.holder.AppEntry;
import jp.selmelor.volumekeylauncher.comparator.TargetSortComparator;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.data.Catalog;
import jp.selmelor.volumekeylauncher.data.LauncherConfig;
import jp.selmelor.volumekeylauncher.data.SystemValues;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.d.profile.KeyBinding;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.d.profile.Toggle;
import jp.selmelor.volumekeylauncher.intent.IntentLauncher;
import jp.selmelor.volumekeylauncher.adapter2.AppLister;
import jp.selmelor.volumekeylauncher.adapter2.CategoryListBuilder;
import jp.selmelor.volumekeylauncher.adapter2.FunctionListBuilder;
import jp.selmelor.volumekeylauncher.adapter2.PurchaseItemBuilder;
import jp.selmelor.volumekeylauncher.model.ComponentInfo;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;
import jp.selmelor.volumekeylauncher.util.DeviceAdminChecker;
import jp.selmelor.volumekeylauncher.util.NumberChecker;

public final class DialogHelper extends LauncherKeys {
    
    /**
     * The waiting dialog for a key press. showKeyAddDialog sets it, and its dismiss listener sets
     * it back to null, so it is non-null only while that flow is open. isKeyAddDialogShowing and
     * getKeyAddDialog expose it.
     */
    private static ProgressDialog keyAddDialog;
    /**
     * A no-argument Handler is bound to the looper of the thread that initializes this class.
     * showAppListDialog posts UI work to it from a worker thread, so that thread must be the UI
     * thread.
     */
    private static final Handler uiHandler = new Handler();
    
    /**
     * Removes the binding at position from the database and from bindings, then refreshes the
     * pager. The user is asked first unless the confirmation is suppressed.
     */
    public static void confirmKeyDelete(final int position) {
        // Suppressed path: the same three steps run without a dialog. bindings.get(position) must
        // be read before remove shifts the list.
        if(AppPreferences.isDialogSuppressed(R.string.key_dialog_key_delete)) {
            KeymapDao.deleteKeyDefault(bindings.get(position));
            bindings.remove(position);
            pagerAdapter.notifyDataSetChanged();
            return;
        }
        
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        // This layout supplies the android.R.id.checkbox that the dismiss listener reads.
        builder.setLayout(R.layout.base_dialog_checkbox);
        builder.setTitle(R.string.dialog_title_key_delete);
        builder.setMessage(R.string.dialog_message_key_delete);
        
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                KeymapDao.deleteKeyDefault(bindings.get(position));
                bindings.remove(position);
                pagerAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(null);
        // A dismiss listener runs on every close, whether by confirm, cancel or back. The checkbox
        // choice is therefore saved even when nothing is deleted.
        builder.dismissListener = new DialogInterface.OnDismissListener() {
            @Override public final void onDismiss(DialogInterface dialog) {
                AppPreferences.setDialogSuppressed(R.string.key_dialog_key_delete
                        , ((CheckBox) builder.contentView.findViewById(android.R.id.checkbox)).isChecked());
            }
        };
        DialogUtil.show(builder);
    }
    
    /**
     * With a null switchView, both buttons finish the activity. With a switch, confirming opens
     * accessibility settings and leaves the switch as it is, while declining unchecks it.
     */
    public static void showAccessibilityDialog(final Activity activity, final SwitchCompat switchView) {
        // Does nothing while a progress dialog is showing.
        if(DialogUtil.isProgressShowing())
            return;
        
        // Uses the theme the activity's theme setting resolves to.
        final DialogBuilder builder = new DialogBuilder(activity, ThemeResolver.getThemeResId(ActivityContext.getThemeSetting(activity)));
        builder.setTitle(R.string.dialog_title_check);
        // The message is formatted with the app name.
        builder.message = builder.context.getString(R.string.dialog_message_accessibility
                , builder.context.getString(R.string.app_name));
        
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                builder.context.startActivity(intent);
                if(switchView == null)
                    activity.finish();
            }
        });
        builder.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                if(switchView == null)
                    activity.finish();
                else
                    switchView.setChecked(false);
            }
        });
        // Not cancelable, so the dialog can only close through one of the two buttons. That
        // guarantees either the finish or the switch reset runs.
        builder.cancelable = false;
        
        DialogUtil.show(builder);
    }
    
    /**
     * A plain information dialog whose only button is labelled Close and has no listener.
     */
    public static void showMessageDialog(final Context context, int title, int message) {
        final DialogBuilder builder = new DialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.positiveButtonText = R.string.dialog_button_close;
        builder.setPositiveButton(null);
        DialogUtil.show(builder);
    }
    
    /**
     * Options overlay for a component and/or a profile. Without overlay permission, it opens the
     * overlay permission settings instead and shows nothing.
     */
    @SuppressLint("InlinedApi")
    public static void showOptionsDialog(final Context context
            , final ComponentName component, final Profile profile) {
        
        if(!PermissionChecker.canDrawOverlays(context)) {
            IntentLauncher.startActionForPackage(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            return;
        }
        
        // With neither a component nor a profile, only a "no options" message is shown.
        if(component == null && profile == null) {
            final DialogBuilder builder = new DialogBuilder(context, R.style.Theme_AppCompat_Light);
            builder.setTitle(R.string.notification_button_options);
            builder.setMessage(R.string.dialog_message_no_options);
            
            // The system alert window type lets the dialog appear over other apps, which is why
            // overlay permission is checked first.
            builder.windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            
            builder.setPositiveButton(null);
            DialogUtil.show(builder);
            return;
        }
        
        // Holds string resource ids in display order. The click handler switches on
        // choices.get(which), so items must keep the same indexes. Example: component and profile
        // both set gives four entries (create, change, enable or disable, edit); a profile alone
        // gives only edit at index 0.
        final List<Integer> choices = new ArrayList<>();
        if(component != null) {
            choices.add(R.string.dialog_choice_options_create);
            choices.add(R.string.dialog_choice_options_change);
            // "Enable" is offered only when the package has a stored toggle that is disabled. A
            // package with no toggle counts as enabled and gets "disable".
            choices.add(toggles.containsKey(component.getPackageName()) && !toggles.get(component.getPackageName()).isEnabled()
                    ? R.string.dialog_choice_options_enable : R.string.dialog_choice_options_disable);
        }
        if(profile != null)
            choices.add(R.string.dialog_choice_options_edit);
        
        // Resolves each resource id to text at the same index.
        final CharSequence[] items = new CharSequence[choices.size()];
        for(int i = 0; i < choices.size(); ++i)
            items[i] = context.getString(choices.get(i));
        
        final DialogBuilder builder = new DialogBuilder(context, R.style.Theme_AppCompat_Light);
        // A custom title with two lines, for the target and the pattern. The throwaway
        // LinearLayout parent with attachToRoot false lets layout params resolve without attaching
        // the view.
        final ViewGroup container = (ViewGroup) LayoutInflater.from(builder.context)
                .inflate(R.layout.dialog_title_option, new LinearLayout(context), false);
        
        TextView text1 = (TextView) container.findViewById(android.R.id.text1);
        TextView text2 = (TextView) container.findViewById(android.R.id.text2);
        
        // If the component's activity cannot be found, text1 keeps its inflated text.
        try {
            text1.setText(context.getString(R.string.text_target_summary
                    , component == null ? context.getString(R.string.txt_none)
                    : context.getPackageManager().getActivityInfo(component, 0)
                            .loadLabel(context.getPackageManager())));
        } catch (PackageManager.NameNotFoundException ignored) {/* NO-OP */}
        // Shows the profile name when a profile exists and the service's holdEnabled is true, the
        // "disabled pattern" text with the name when holdEnabled is false, and plain "disabled"
        // with no profile. ExtendedAccessibilityService.instance is only read when profile is
        // non-null.
        text2.setText(context.getString(R.string.text_pattern_summary, profile == null
                || !ExtendedAccessibilityService.instance.holdEnabled
                ? (profile == null ? context.getString(R.string.text_disable)
                : context.getString(R.string.text_disable_pattern, profile.name))
                : profile.name));
        builder.customView = container;
        builder.useCustomTitle = true;
        
        builder.setTitle(R.string.notification_button_options);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch(choices.get(which).intValue()) {
                    // Opens MainActivity with the component's package and class name as extras.
                    // This entry is only listed when component is non-null.
                    case R.string.dialog_choice_options_create:
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra(LauncherConfig.extraPackageName
                                , component == null ? null : component.getPackageName());
                        intent.putExtra(LauncherConfig.extraClassName
                                , component == null ? null : component.getClassName());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                    // Uses the package's stored toggle, or a new unsaved one named after the
                    // package. A patternId of -1 means no profile is deleted afterwards.
                    case R.string.dialog_choice_options_change:
                        Toggle targetToggle = toggles.get(component.getPackageName());
                        if(targetToggle == null) {
                            targetToggle = new Toggle();
                            targetToggle.name = component.getPackageName();
                        }
                        showPatternChoiceDialog(context, targetToggle, -1L);
                        return;
                    case R.string.dialog_choice_options_enable:
                    case R.string.dialog_choice_options_disable:
                        // True for the "enable" entry, false for "disable".
                        boolean enabled = choices.get(which).equals(R.string.dialog_choice_options_enable);
                        
                        // The rule for a stored toggle, repeated in both pattern dialogs: an
                        // enabled toggle with no profile has its row deleted, and every other
                        // state is updated.
                        if(toggles.containsKey(component.getPackageName())) {
                            Toggle toggle = toggles.get(component.getPackageName());
                            toggle.setEnabled(enabled);
                            if(toggle.isEnabled() && toggle.profile == null)
                                KeymapDao.deleteTarget(toggle);
                            else
                                KeymapDao.updateTarget(toggle);
                        } else {
                            // Under the same rule, a new toggle is inserted only when it is
                            // disabled or has a profile. An enabled toggle without a profile gets
                            // no row.
                            Toggle toggle = new Toggle();
                            toggle.name = component.getPackageName();
                            toggle.setEnabled(enabled);
                            if(!toggle.isEnabled() || toggle.profile != null)
                                KeymapDao.insertTarget(toggle);
                        }
                        
                        // Runs after every toggle change. The target list is refreshed only when
                        // both targetList and the adapter exist.
                        IntentLauncher.startExtendedService(context);
                        if(targetList != null
                                && ActivityState.getTargetAdapter() != null)
                            ActivityState.getTargetAdapter().notifyDataSetChanged();
                        break;
                    case R.string.dialog_choice_options_edit:
                        // Opens MainActivity at the profile's id so the profile can be edited.
                        Intent patternIntent = new Intent(context, MainActivity.class);
                        patternIntent.putExtra(LauncherConfig.extraPatternId, profile.id);
                        patternIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(patternIntent);
                }
            }
        });
        
        // Overlay window type, allowed by the permission check at the top.
        builder.windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        
        builder.setNegativeButton(null);
        DialogUtil.show(builder);
    }
    
    /**
     * Single-choice list that assigns a profile to a toggle. A patternId other than -1 names a
     * profile to delete once the toggle has moved off it. A null context shows the dialog through
     * mainActivity; any other context shows it as an overlay.
     */
    @SuppressLint("InlinedApi")
    public static void showPatternChoiceDialog(final Context context, final Toggle toggle, final long patternId) {
        // The default toggle gets no leading "no pattern" entry, so from here it can only be given
        // a real profile.
        final boolean selectable = (toggle == null) || !toggle.name.equals(SystemValues.defaultValue);
        // offset maps a list index to a profiles index: with offset 1, item 3 is profiles.get(2).
        final int offset = selectable ? 1 : 0;
        
        final DialogBuilder builder = new DialogBuilder(context == null ? mainActivity : context, R.style.Theme_AppCompat_Light);
        builder.setTitle(R.string.dialog_title_pattern_choice);
        
        // One slot per profile, plus the leading entry when offset is 1.
        final CharSequence[] items = new CharSequence[profiles.size() + offset];
        if(selectable)
            items[0] = (context == null ? mainActivity : context).getString(
                    toggle.name.equals(SystemValues.keyboardValue)
                            ? R.string.text_target_pattern_app : R.string.text_target_pattern_common);
        
        // Index 0 is preselected when no profile matches: the leading entry with offset 1, or the
        // first profile with offset 0. Example: offset 1, profile ids [5, 7, 9] and toggle.profile
        // id 7 gives checkedItem 2.
        int checkedItem = 0;
        for(int i = 0; i < profiles.size(); ++i) {
            items[i + offset] = profiles.get(i).name;
            if(toggle != null && toggle.profile != null
                    && toggle.profile.id == profiles.get(i).id)
                checkedItem = i + offset;
        }
        
        builder.singleChoiceItems = items;
        builder.checkedItem = checkedItem;
        // Stores the selection in builder.checkedItem because the positive handler reads it there.
        // Positive is enabled unless the pick is the profile being deleted. Example: patternId 7
        // with offset 1 disables it on item 2 and enables it on item 0, since 0 - 1 < 0.
        builder.singleChoiceListener = new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                builder.checkedItem = which;
                builder.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(which - offset < 0
                        || profiles.get(which - offset).id != patternId);
            }
        };
        
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                // Leading entry means no profile; otherwise the index is shifted back by offset
                // into profiles.
                final Profile newPattern = (offset == 1 && builder.checkedItem == 0) ? null
                        : profiles.get(builder.checkedItem - offset);
                
                // A toggle missing from the stored toggles has no row yet, so it is inserted.
                if(!toggles.containsKey(toggle.name)) {
                    // toggle is changed in place. For the default toggle it is the same object
                    // held in toggles.
                    toggle.profile = newPattern;
                    KeymapDao.insertTarget(toggle);
                } else {
                    // Same delete-or-update rule as in showOptionsDialog.
                    toggle.profile = newPattern;
                    if(toggle.isEnabled() && toggle.profile == null)
                        KeymapDao.deleteTarget(toggle);
                    else
                        KeymapDao.updateTarget(toggle);
                }
                
                IntentLauncher.startExtendedService(context == null ? mainActivity : context);
                if(targetList != null
                        && ActivityState.getTargetAdapter() != null)
                    ActivityState.getTargetAdapter().notifyDataSetChanged();
                
                // Deletion comes after the reassignment. When deletePattern sent us here because
                // the default toggle used patternId, that toggle now points elsewhere, so the
                // second deletePattern call passes its default check.
                if(patternId != -1L)
                    deletePattern(patternId);
            }
        });
        
        builder.setNegativeButton(null);
        
        // The permission check happens only for an overlay. Without permission, the settings
        // screen opens and the built dialog is never shown.
        if(context != null) {
            if(!PermissionChecker.canDrawOverlays(context)) {
                IntentLauncher.startActionForPackage(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                return;
            }
            
            builder.windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        DialogUtil.show(builder);
        // Done after show because the dialog's buttons are only reachable then. When a profile is
        // being deleted, positive starts disabled until another entry is picked.
        builder.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(patternId == -1L);
    }
    
    /**
     * Free-text entry for a function. The layout's android.R.id.input becomes row.value, and the
     * builder's own editText becomes row.customLabel.
     */
    public static void showTextInputDialog(final String title, final String groupName, final KeymapRow row) {
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.title = title;
        builder.setInitialText("");
        builder.setLayout(R.layout.dialog_edit);
        builder.autoDismiss = false;

        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                // Captured before functionType is overwritten below. A row whose type was NONE has
                // no stored action yet, so it is inserted rather than updated.
                boolean newRow = Catalog.Category.NONE.equals(
                        Catalog.Category.valueOf(row.functionType));

                row.reset(false);
                // summary holds the category name that showCategoryDialog stored, and it becomes
                // the function type.
                row.functionType = row.summary;
                row.value = ((EditText) builder.contentView.findViewById(android.R.id.input))
                        .getText().toString();
                row.customLabel = builder.editText.getText().toString();

                ((TextView) row.rootView.findViewById(R.id.keymap_summary))
                        .setText(mainActivity.getString(R.string.text_function, groupName));
                ((TextView) row.rootView.findViewById(R.id.keymap_value))
                        .setText(row.toString());

                // Insert or update depending on newRow.
                if(newRow)
                    KeymapDao.insertAction(row);
                else
                    KeymapDao.updateAction(row);
            }
        });
        builder.setNegativeButton(null);

        DialogUtil.show(builder);
    }
    
    /**
     * Lists the functions of a category. Picking one may first show a caution or confirmation
     * depending on the category, then stores the item's ID as row.value.
     */
    public static void showFunctionListDialog(final String title, final String groupName
            , final KeymapRow row, Catalog.Category category) {
        
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.title = title;
        
        // SimpleAdapter maps each item's FunctionListBuilder.keys entries to viewIds in a one-line
        // list item.
        final SimpleAdapter adapter = new SimpleAdapter(mainActivity
                , FunctionListBuilder.buildItems(category), android.R.layout.simple_list_item_1
                , FunctionListBuilder.keys, FunctionListBuilder.viewIds);
        // Drawable data is drawn as a left compound drawable of iconSizeLarge with iconSizeSmall
        // padding. Returning false for any other data lets SimpleAdapter bind it the usual way, as
        // text.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if(view instanceof TextView
                        && data instanceof Drawable) {
                    
                    ((TextView)view).setPadding(LauncherConfig.iconSizeSmall,
                            LauncherConfig.iconSizeSmall,
                            LauncherConfig.iconSizeSmall,
                            LauncherConfig.iconSizeSmall);
                    ((TextView)view).setCompoundDrawablePadding(LauncherConfig.iconSizeSmall);
                    
                    Drawable drawable = (Drawable) data;
                    drawable.setBounds(0, 0,
                            LauncherConfig.iconSizeLarge, LauncherConfig.iconSizeLarge);
                    ((TextView)view).setCompoundDrawables(drawable, null, null, null);
                    return true;
                } else
                    return false;
            }
        });
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                final Map<String, Object> item = (Map<String, Object>) adapter.getItem(which);
                
                // Switches on the category in row.summary. The cautions shown here do not stop the
                // save below; only the ROOT text-input case returns early. Example: SLEEP without
                // device admin parks the row and asks for admin, then the row is still saved.
                switch(Catalog.Category.valueOf(row.summary)) {
                    case SYSTEM:
                        switch(Catalog.SystemAction.valueOf(
                                item.get(FunctionListBuilder.FunctionKey.ID.toString()).toString())) {
                            
                            case SLEEP:
                                // With admin already active, no prompt is needed.
                                if(!DeviceAdminChecker.isAdminActive()) {
                                    mainActivity.pendingRow = row;
                                    confirmAdministrator(row);
                                }
                                break;
                            case VOLUME:
                                showVolumeCaution();
                        }
                        break;
                    case SCREEN:
                        // SCREEN IDs are either ScreenAction names or numeric strings. A numeric
                        // "4" shows the fullscreen caution, and non-numeric IDs are parsed as
                        // ScreenAction.
                        if(!NumberChecker.isNumeric(item.get(FunctionListBuilder.FunctionKey.ID.toString()).toString())) {
                            switch(Catalog.ScreenAction.valueOf(
                                    item.get(FunctionListBuilder.FunctionKey.ID.toString()).toString())) {
                                
                                case SCREENSHOT:
                                    showScreenshotCaution();
                                    break;
                            }
                        } else if(Integer.toString(4)
                                .equals(item.get(FunctionListBuilder.FunctionKey.ID.toString()).toString()))
                            showFullscreenCaution();
                        break;
                    case ROOT:
                        // ROOT items whose ID is the "" constant take free text instead.
                        // showTextInputDialog then does the saving, so this returns.
                        if(item.get(FunctionListBuilder.FunctionKey.ID.toString()) == "") {
                            showTextInputDialog(item.get(FunctionListBuilder.FunctionKey.NAME.toString())
                                    .toString(), groupName, row);
                            return;
                        }
                }
                
                // Same new-row test as in showTextInputDialog, taken before the reset.
                final boolean newRow = Catalog.Category.NONE.equals(
                        Catalog.Category.valueOf(row.functionType));
                
                row.reset(false);
                row.functionType = row.summary;
                // The stored value is the item's ID string. The label shown is the item's NAME.
                row.value = (String) item.get(FunctionListBuilder.FunctionKey.ID.toString());
                ((TextView) row.rootView.findViewById(R.id.keymap_summary))
                        .setText(mainActivity.getString(R.string.text_function, groupName));
                ((TextView) row.rootView.findViewById(R.id.keymap_value))
                        .setText(item.get(FunctionListBuilder.FunctionKey.NAME.toString()).toString());
                
                if(newRow)
                    KeymapDao.insertAction(row);
                else
                    KeymapDao.updateAction(row);
            }
        });
        builder.setNegativeButton(null);
        
        DialogUtil.show(builder);
    }
    
    /**
     * Shows a progress dialog, loads the app list on a worker thread, then shows the list on the
     * UI thread through uiHandler. App lists get a search field; assist lists do not. The pick is
     * stored as JSON of its package and activity.
     */
    public static void showAppListDialog(final String title, final String groupName
            , final KeymapRow row, final boolean assist) {
        
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setTitle(R.string.dialog_title_process_wait);
        builder.setMessage(R.string.dialog_message_process_wait);
        builder.cancelable = false;
        // Not cancelable while loading. The progress dialog is dismissed once the list is ready.
        DialogUtil.showProgress(builder);
        
        // The app list is loaded off the UI thread while the progress dialog is shown
        new Thread(new Runnable() {
            @Override public final void run() {
                // Querying apps and building the adapter run off the UI thread.
                final AppListAdapter adapter = new AppListAdapter(mainActivity, AppLister.queryApps(assist));
                uiHandler.post(new Runnable() {
                    @Override public final void run() {
                        // Dismisses the progress dialog only if it is still present and showing.
                        if(DialogUtil.progressDialog != null && DialogUtil.progressDialog.isShowing())
                            DialogUtil.progressDialog.dismiss();
                        
                        final DialogBuilder builder = new DialogBuilder(mainActivity);
                        builder.title = title;
                        if(!assist) {
                            // The custom title carries the search toggle button and its hidden
                            // text field.
                            builder.setCustomLayout(R.layout.search);
                            builder.useCustomTitle = true;

                            final ImageButton button = (ImageButton) builder.customView.findViewById(android.R.id.icon);
                            final EditText text = (EditText) builder.customView.findViewById(android.R.id.edit);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Closing the search clears the text, which through the
                                    // TextWatcher resets the filter to everything, then hides the
                                    // field and the keyboard. Opening it shows the field, focuses
                                    // it and asks for the keyboard.
                                    if (text.getVisibility() == View.VISIBLE) {
                                        button.setImageResource(R.drawable.ic_search_white);
                                        text.setText("");
                                        text.setVisibility(View.INVISIBLE);
                                        text.clearFocus();
                                        ((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                                                .hideSoftInputFromWindow(text.getWindowToken(), 0);
                                    } else {
                                        button.setImageResource(R.drawable.ic_clear_white);
                                        text.setVisibility(View.VISIBLE);
                                        text.requestFocus();
                                        ((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                                                .showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }
                            });

                            text.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*NO-OP*/}
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    // Every edit refilters the adapter with the current text.
                                    adapter.getFilter().filter(s);
                                }
                                @Override
                                public void afterTextChanged(Editable s) {/*NO-OP*/}
                            });
                        }
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                final AppEntry app = adapter.getItem(which);
                                
                                final boolean newRow = Catalog.Category.NONE.equals(
                                        Catalog.Category.valueOf(row.functionType));
                                
                                row.reset(false);
                                row.functionType = row.summary;
                                final ComponentInfo compo = new ComponentInfo();
                                compo.setPackageName(app.packageName);
                                compo.setClassName(app.activityName);
                                // Package and activity are saved as JSON of a ComponentInfo.
                                row.value = JsonUtils.toJson(compo);
                                ((TextView) row.rootView.findViewById(R.id.keymap_summary))
                                        .setText(mainActivity.getString(R.string.text_function, groupName));
                                ((TextView) row.rootView.findViewById(R.id.keymap_value))
                                        .setText(app.appLabel);
                                
                                if(newRow)
                                    KeymapDao.insertAction(row);
                                else
                                    KeymapDao.updateAction(row);
                            }
                        });
                        builder.setNegativeButton(null);

                        // An AlertDialog whose content has no text field sets
                        // FLAG_ALT_FOCUSABLE_IM, which keeps the keyboard away from the search
                        // field. Clearing both flags after show lets it type.
                        DialogUtil.show(builder);
                        //noinspection ConstantConditions
                        builder.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                });
            }
        }).start();
    }
    
    /**
     * Picks products to buy. Its result is handed over through history, which the
     * dismiss listener reads.
     */
    public static void showPurchaseSelectDialog(final BillingActivity activity) {
        // Read before history is cleared below. A non-empty history on entry, as when returning
        // from showPurchaseCaution, makes positive start enabled.
        final boolean enabled = !history.isEmpty();
        
        final DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle(R.string.action_purchase);
        
        // Passed in empty to buildPurchaseItems. Afterwards it is read as the initial checked
        // state of each row.
        final List<Boolean> checks = new ArrayList<>();
        final PurchaseListAdapter adapter = new PurchaseListAdapter(activity
                , PurchaseItemBuilder.buildPurchaseItems(selectedPurchases, history, checks)
                , PurchaseItemBuilder.keys, PurchaseItemBuilder.viewIds);
        // Cleared so that closing without confirming leaves it empty, which the dismiss listener
        // treats as cancel.
        history.clear();
        
        final ListView listView = new ListView(activity);
        final CheckBox allBox = new CheckBox(activity);

        // The "all" checkbox is shown only when selectedPurchases is empty.
        if(selectedPurchases.isEmpty()) {
            allBox.setText(R.string.checkbox_all);
            allBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks or unchecks every row to match the box. Positive is enabled only when
                    // it is checked.
                    for(int i = 0; i < adapter.getCount(); ++i)
                        listView.setItemChecked(i, allBox.isChecked());
                    builder.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setEnabled(allBox.isChecked());
                }
            });
            builder.customView = allBox;
        }
        
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        for(int i = 0; i < checks.size(); ++i)
            listView.setItemChecked(i, checks.get(i));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the box checked exactly when every row is checked. Positive needs at least
                // one checked row.
                allBox.setChecked(listView.getCheckedItemCount() == adapter.getCount());
                builder.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(listView.getCheckedItemCount() != 0);
            }
        });
        builder.contentView = listView;
        
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                // When every row is checked, a single "all" entry is stored instead of each ID.
                // Example: three of three checked leaves one entry, which leads to a direct
                // purchase.
                if(adapter.getCount() == listView.getCheckedItemCount())
                    history.add(Catalog.PurchaseType.all.toString());
                else {
                    for(int i = 0; i < checked.size(); ++i)
                        if(checked.get(i) != false) {
                            // Otherwise the ID of each checked item is added.
                            final Map<String, Object> item = (Map<String, Object>) adapter.getItem(i);
                            history.add(item.get(PurchaseItemBuilder.PurchaseKey.ID.toString()).toString());
                        }
                }
            }
        });
        builder.setNegativeButton(null);
        // Runs after the positive handler has filled history. Empty finishes the activity, one
        // entry is bought directly, and more than one goes to a caution first.
        builder.dismissListener = new DialogInterface.OnDismissListener() {
            @Override public final void onDismiss(DialogInterface dialog) {
                if(history.isEmpty())
                    activity.finish();
                else if(history.size() == 1)
                    activity.purchase(history.get(0));
                else
                    showPurchaseCaution(activity);
            }
        };
        DialogUtil.show(builder);
        // After show, positive starts enabled only if history was non-empty on entry.
        builder.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
    }
    
    /**
     * Stores the chosen category name in row.summary first. The later dialogs switch on it, and
     * saving copies it to functionType.
     */
    public static void showCategoryDialog(final KeymapRow row) {
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setTitle(R.string.dialog_title_category);
        
        final SimpleAdapter adapter = new SimpleAdapter(mainActivity
                , CategoryListBuilder.buildCategories(), R.layout.array_list_category
                , CategoryListBuilder.keys, CategoryListBuilder.viewIds);
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override public final boolean setViewValue(View view, Object data, String textRepresentation) {
                if(view instanceof ImageView
                        && data instanceof Drawable) {
                    ((ImageView) view).setImageDrawable((Drawable) data);
                    return true;
                } else
                    return false;
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                final Map<String, Object> item = (Map<String, Object>) adapter.getItem(which);
                final Catalog.Category category = (Catalog.Category) item.get(CategoryListBuilder.CategoryKey.ID.toString());
                
                row.summary = category.toString();
                switch(category) {
                    case APP:
                    case ASSIST:
                        showAppListDialog(item.get(CategoryListBuilder.CategoryKey.NAME.toString()).toString()
                                , item.get(CategoryListBuilder.CategoryKey.SUMMARY.toString()).toString()
                                , row, category == Catalog.Category.ASSIST);
                        break;
                    case SHORTCUT:
                        // Parks the row as pendingRow and opens ShortcutActivity with request code
                        // 14, only when a main activity is registered.
                        if(ActivityState.getMainActivity() != null) {
                            ActivityState.getMainActivity().pendingRow = row;
                            ActivityState.getMainActivity()
                                    .startActivityForResult(new Intent(ActivityState.getMainActivity()
                                            , ShortcutActivity.class), 14);
                        }
                        break;
                    // These categories all pick from a function list.
                    case MANAGEMENT:
                    case ACTION:
                    case SYSTEM:
                    case SCREEN:
                    case ROOT:
                        showFunctionListDialog(item.get(CategoryListBuilder.CategoryKey.NAME.toString()).toString()
                                , item.get(CategoryListBuilder.CategoryKey.SUMMARY.toString()).toString()
                                , row, category);
                        break;
                    // INPUT goes through a confirmation before the function list.
                    case INPUT:
                        confirmInputCategory(item.get(CategoryListBuilder.CategoryKey.NAME.toString()).toString()
                                , item.get(CategoryListBuilder.CategoryKey.SUMMARY.toString()).toString(), row, category);
                }
            }
        });
        builder.setNegativeButton(null);
        DialogUtil.show(builder);
    }
    
    /**
     * A null label marks a new binding from showKeyAddDialog. Confirming then inserts it, appends
     * it to bindings and moves the pager to its new last page. An existing label is updated in
     * place.
     */
    public static void showKeyNameDialog(final KeyBinding binding) {
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setTitle(R.string.dialog_title_key_name);
        
        // The default name is the key code's name resource formatted with the code, falling back
        // to KEYCODE_UNKNOWN.
        if(binding.label == null)
            builder.setInitialText(mainActivity.getString(
                    Catalog.keycodeNames.get(binding.keyCode, R.string.KEYCODE_UNKNOWN), binding.keyCode));
        else
            builder.setInitialText(binding.label);
        
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                if(binding.label == null) {
                    binding.label = builder.editText.getText().toString();
                    
                    KeymapDao.insertKeyDefault(binding);
                    bindings.add(binding);
                    pagerAdapter.notifyDataSetChanged();
                    // The index of the page just added, read after the refresh.
                    viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
                } else {
                    binding.label = builder.editText.getText().toString();
                    
                    KeymapDao.updateKeyDefault(binding);
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(null);

        // A "default" neutral button with no listener here. Its real handler is set on the button
        // after show, which replaces the dialog's click handling so pressing it does not close the
        // dialog.
        builder.neutralButtonVisible = true;
        builder.neutralButtonListener = null;
        builder.neutralButtonText = R.string.dialog_button_default;

        DialogUtil.show(builder).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                new View.OnClickListener() {
            @Override public final void onClick(View v) {
                // The default name, as the dialog first offers it for a new key.
                builder.editText.setText(mainActivity.getString(
                        Catalog.keycodeNames.get(binding.keyCode, R.string.KEYCODE_UNKNOWN), binding.keyCode));
                // Puts the cursor at the end of the restored name.
                builder.editText.setSelection(builder.editText.getText().toString().length());
            }
        });
        // Key names are limited to 20 characters of input.
        builder.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
    }
    
    /**
     * An id of 0 marks an unsaved profile, which gets added; any other value means an edit.
     * A new profile that already has a name also gets a checked box to assign it to packageName.
     */
    public static void showPatternEditDialog(final Profile profile, final String packageName) {
        // If a progress dialog is up, the current dialog is dismissed first.
        if(DialogUtil.isProgressShowing())
            DialogUtil.currentDialog.dismiss();
        
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setTitle(profile.id == 0L ? R.string.dialog_title_pattern_add
                : R.string.dialog_title_pattern_modify);
        builder.setInitialText(profile.name);
        
        // The checkbox is made visible, checked and labelled with the profile name only for a
        // named new profile.
        final CheckBox checkBox = (profile.name != null && profile.id == 0L)
                ? (CheckBox) builder.contentView.findViewById(android.R.id.checkbox) : null;
        if(checkBox != null) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(true);
            checkBox.setText(mainActivity.getString(R.string.dialog_checkbox_pattern_set, profile.name));
        }
        
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                // The new name applies to both adding and editing.
                profile.name = builder.editText.getText().toString();
                
                if(profile.id == 0L) {
                    // The created and updated times are set together; the insert is expected to give
                    // the profile its id.
                    profile.createdTime = profile.updatedTime = System.currentTimeMillis();
                    KeymapDao.insertPattern(profile);
                    
                    if(checkBox != null && checkBox.isChecked()) {
                        // Assigns the new profile to packageName's toggle by the same
                        // insert-or-update rule. Because profile is non-null here, an existing
                        // toggle is always updated, never deleted.
                        Toggle toggle = toggles.get(packageName);
                        if(toggle == null) {
                            toggle = new Toggle();
                            toggle.name = packageName;
                        }
                        
                        if(!toggles.containsKey(toggle.name)) {
                            toggle.profile = profile;
                            KeymapDao.insertTarget(toggle);
                        } else {
                            toggle.profile = profile;
                            if(toggle.isEnabled() && toggle.profile == null)
                                KeymapDao.deleteTarget(toggle);
                            else
                                KeymapDao.updateTarget(toggle);
                        }
                        
                        IntentLauncher.startExtendedService(ActivityState.getMainActivity());
                        if(targetList != null
                                && ActivityState.getTargetAdapter() != null)
                            ActivityState.getTargetAdapter().notifyDataSetChanged();
                    }
                    
                    // The row being edited, if any, is reset for every new pattern.
                    if(mainActivity.pendingRow != null)
                        mainActivity.pendingRow.reset(false);
                } else {
                    // Editing saves the profile and shows the new name on the modify button.
                    KeymapDao.updatePattern(profile);
                    ((TextView)mainActivity.findViewById(R.id.button_pattern_modify))
                            .setText(profile.name);
                }
            }
        });
        builder.setNegativeButton(null);
        
        DialogUtil.show(builder);
        
        // Profile names are limited to 20 characters of input.
        builder.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
    }
    
    /**
     * Refuses to delete the only profile. If the default toggle uses the profile, it warns and
     * then lets the user pick a replacement. Otherwise it confirms, unless that confirmation is
     * suppressed, and removes the profile.
     */
    public static void deletePattern(final long patternId) {
        if(profiles.size() == 1) {
            final DialogBuilder builder = new DialogBuilder(mainActivity);
            builder.setTitle(R.string.dialog_title_error);
            builder.setMessage(R.string.dialog_message_error_pattern_delete);
            builder.setPositiveButton(null);
            DialogUtil.show(builder);
            return;
        }
        
        final Profile profile = LauncherKeys.findPatternById(patternId);
        // Requires toggles to hold a default entry that has a profile.
        if(toggles.get(SystemValues.defaultValue).profile.id
                == profile.id) {
            final DialogBuilder builder = new DialogBuilder(mainActivity);
            builder.setTitle(R.string.dialog_title_warning);
            builder.setMessage(R.string.dialog_message_warning_pattern_delete_common);
            // Confirming leads to showPatternChoiceDialog for the default toggle, which reassigns
            // it and calls this method again.
            builder.setPositiveButton(new PatternDeleteListener(patternId));
            builder.setNegativeButton(null);
            DialogUtil.show(builder);
            return;
        }
        
        // Whether any target uses the profile. It picks both the message and which suppression key
        // applies, so the two confirmations are suppressed separately.
        final boolean hasKey = KeymapDao.hasTargets(profile);
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setLayout(R.layout.base_dialog_checkbox);
        builder.setTitle(R.string.dialog_title_pattern_delete);
        
        if(hasKey) {
            if(AppPreferences.isDialogSuppressed(R.string.key_dialog_pattern_delete_warning)) {
                removePattern(profile);
                return;
            }
            
            builder.setMessage(R.string.dialog_message_warning_pattern_delete);
        } else {
            if(AppPreferences.isDialogSuppressed(R.string.key_dialog_pattern_delete)) {
                removePattern(profile);
                return;
            }
            
            builder.setMessage(R.string.dialog_message_pattern_delete);
        }
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                removePattern(profile);
            }
        });
        builder.setNegativeButton(null);
        // Saves the checkbox under the same key that was checked above.
        builder.dismissListener = new DialogInterface.OnDismissListener() {
            @Override public final void onDismiss(DialogInterface dialog) {
                if(hasKey)
                    AppPreferences.setDialogSuppressed(R.string.key_dialog_pattern_delete_warning
                            , ((CheckBox) builder.contentView.findViewById(android.R.id.checkbox)).isChecked());
                else
                    AppPreferences.setDialogSuppressed(R.string.key_dialog_pattern_delete
                        , ((CheckBox) builder.contentView.findViewById(android.R.id.checkbox)).isChecked());
            }
        };
        DialogUtil.show(builder);
    }
    
    /**
     * Warns before the INPUT function list unless suppressed. Cancelling shows nothing further.
     */
    public static void confirmInputCategory(final String title, final String groupName, final KeymapRow row
            , final Catalog.Category category) {
        
        if(AppPreferences.isDialogSuppressed(R.string.key_dialog_category_input)) {
            showFunctionListDialog(title, groupName, row, category);
            return;
        }
        
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setLayout(R.layout.base_dialog_checkbox);
        builder.setTitle(R.string.dialog_title_caution);
        builder.setMessage(R.string.dialog_message_caution_input);
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                showFunctionListDialog(title, groupName, row, category);
            }
        });
        builder.dismissListener = new DialogInterface.OnDismissListener() {
            @Override public final void onDismiss(DialogInterface dialog) {
                AppPreferences.setDialogSuppressed(R.string.key_dialog_category_input
                        , ((CheckBox) builder.contentView.findViewById(android.R.id.checkbox)).isChecked());
            }
        };
        DialogUtil.show(builder);
    }
    
    /**
     * Adds a hint to the message when no purchases were preselected. Declining reopens the
     * selection with the current history, so its rows come back checked.
     */
    public static void showPurchaseCaution(final BillingActivity activity) {
        final DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle(R.string.dialog_title_caution);
        builder.setMessage(R.string.dialog_message_caution_purchase
                , selectedPurchases.isEmpty() ? activity.getString(R.string.dialog_message_caution_purchase_hint) : "");
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                // Buys only the first history entry.
                activity.purchase(history.get(0));
            }
        });
        builder.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                showPurchaseSelectDialog(activity);
            }
        });
        // Not cancelable, so one of the two buttons always decides.
        builder.cancelable = false;
        DialogUtil.show(builder);
    }
    
    /**
     * Explains the device admin request, unless suppressed. Declining deletes the row's stored
     * action.
     */
    public static void confirmAdministrator(final KeymapRow row) {
        if(AppPreferences.isDialogSuppressed(R.string.key_dialog_administrator)) {
            IntentLauncher.startDeviceAdminRequest(mainActivity);
            return;
        }
        
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setLayout(R.layout.base_dialog_checkbox);
        builder.setTitle(R.string.dialog_title_caution);
        builder.setMessage(R.string.dialog_message_caution_administrator);
        builder.cancelable = false;
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                IntentLauncher.startDeviceAdminRequest(mainActivity);
            }
        });
        builder.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                KeymapDao.deleteAction(row);
            }
        });
        builder.dismissListener = new DialogInterface.OnDismissListener() {
            @Override public final void onDismiss(DialogInterface dialog) {
                AppPreferences.setDialogSuppressed(R.string.key_dialog_administrator
                        , ((CheckBox)builder.contentView.findViewById(android.R.id.checkbox)).isChecked());
            }
        };
        DialogUtil.show(builder);
    }
    
    /**
     * After a trial ends, offers purchase selection or finishes the activity. It cannot be
     * cancelled otherwise.
     */
    public static void showTrialEndDialog(final BillingActivity activity) {
        final DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle(R.string.dialog_title_trial_end);
        builder.setMessage(R.string.dialog_message_trial_end);
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                showPurchaseSelectDialog(activity);
            }
        });
        builder.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.cancelable = false;
        DialogUtil.show(builder);
    }
    
    public static boolean isKeyAddDialogShowing() {
        return keyAddDialog != null && keyAddDialog.isShowing();
    }
    
    public static ProgressDialog getKeyAddDialog() {
        return keyAddDialog;
    }
    
    /**
     * Does nothing while a progress dialog is showing. Otherwise it warns before waiting for a
     * key, unless the warning is suppressed.
     */
    public static void confirmKeyAdd() {
        if(DialogUtil.isProgressShowing())
            return;
        
        if(AppPreferences.isDialogSuppressed(R.string.key_dialog_key_add)) {
            showKeyAddDialog();
            return;
        }
        
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setLayout(R.layout.base_dialog_checkbox);
        builder.setTitle(R.string.dialog_title_caution);
        builder.setMessage(R.string.dialog_message_key_add_caution);
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                showKeyAddDialog();
            }
        });
        builder.dismissListener = new DialogInterface.OnDismissListener() {
            @Override public final void onDismiss(DialogInterface dialog) {
                AppPreferences.setDialogSuppressed(R.string.key_dialog_key_add
                        , ((CheckBox)builder.contentView.findViewById(android.R.id.checkbox)).isChecked());
            }
        };
        builder.setNegativeButton(null);
        DialogUtil.show(builder);
    }
    
    /**
     * A progress dialog with no buttons that waits for a key press.
     */
    public static void showKeyAddDialog() {
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setMessage(R.string.dialog_message_key_add);
        builder.dismissListener = new DialogInterface.OnDismissListener() {
            @Override public final void onDismiss(DialogInterface dialog) {
                // The pressed key code is stored as the tag of the dialog's decor view
                if(keyAddDialog.getWindow().getDecorView().getTag() == null)
                    Toast.makeText(mainActivity, R.string.toast_cancel, Toast.LENGTH_SHORT).show();
                else {
                    // An already mapped key code only shows a toast. A new one opens the name
                    // dialog with a label-less binding, which showKeyNameDialog treats as new.
                    final int keyCode = (Integer) keyAddDialog.getWindow().getDecorView().getTag();
                    if(KeymapDao.hasKeyCode(keyCode))
                        Toast.makeText(mainActivity, R.string.toast_key_exist, Toast.LENGTH_SHORT).show();
                    else {
                        final KeyBinding binding = new KeyBinding();
                        binding.keyCode = keyCode;
                        
                        showKeyNameDialog(binding);
                    }
                }
                // Cleared so that isKeyAddDialogShowing reports false afterwards.
                keyAddDialog = null;
            }
        };

        // The dismiss listener reads keyAddDialog, so it is assigned from showProgress's return
        // value.
        keyAddDialog = DialogUtil.showProgress(builder);
    }
    
    /**
     * The radio group sets the direction and the single-choice list sets the key. Confirming
     * stores both and sorts the target items with a comparator given 1 for ascending or -1 for
     * descending.
     */
    public static void showSortDialog() {
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        
        builder.setCustomLayout(R.layout.radio_order);
        ((RadioButton)((RadioGroup)builder.customView).findViewById(targetSortAscending ? R.id.ascRadioButton : R.id.descRadioButton)).setChecked(true);
        
        builder.setTitle(R.string.dialog_title_sort);
        // Preselects the current targetSortKey. The positive handler reads builder.checkedItem.
        builder.setSingleChoiceItems(R.array.choices_target_sort, targetSortKey);
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                targetSortAscending = ((RadioGroup)builder.customView).getCheckedRadioButtonId() == R.id.ascRadioButton;
                targetSortKey = builder.checkedItem;
                
                Collections.sort(ActivityState.getTargetAdapter().items
                        , new TargetSortComparator((targetSortAscending ? 1 : -1), targetSortKey));
                ActivityState.getTargetAdapter().notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(null);

        DialogUtil.show(builder);
    }
    
    /**
     * Stores the pattern sort direction and key and refreshes the profile adapter. No sort is run
     * here.
     */
    public static void showPatternSortDialog() {
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        
        builder.setCustomLayout(R.layout.radio_order);
        ((RadioButton)((RadioGroup)builder.customView).findViewById(patternSortAscending ? R.id.ascRadioButton : R.id.descRadioButton)).setChecked(true);
        
        builder.setTitle(R.string.dialog_title_sort);
        builder.setSingleChoiceItems(R.array.choices_pattern_sort, patternSortKey);
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                patternSortAscending = ((RadioGroup)builder.customView).getCheckedRadioButtonId() == R.id.ascRadioButton;
                patternSortKey = builder.checkedItem;
                
                ActivityState.getProfileAdapter().notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(null);

        DialogUtil.show(builder);
    }
    
    /**
     * Edits the AppPreferences pattern bitmask. Each row's flag is toggled in adapter.limit, which
     * is saved only on confirm.
     */
    public static void showLimitDialog() {
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setTitle(R.string.action_limit);
        
        List<String> list = new ArrayList<>();
        // Twenty rows in alternating pairs: even n is click number n/2+1 and odd n is long click
        // n/2+1. That gives ten of each.
        for(int n = 0; n < 20; ++n)
            list.add(mainActivity.getString(n % 2 == 0
                    ? R.string.function_title_click : R.string.function_title_longclick, n / 2 + 1));
        final LimitListAdapter adapter = new LimitListAdapter(mainActivity, list, AppPreferences.getPattern());
        
        final ListView listView = new ListView(mainActivity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView checkedTextView = (CheckedTextView) view;
                // Flips the row's visual check; the new state decides the bit change.
                checkedTextView.setChecked(!checkedTextView.isChecked());
                
                // Click flags use the low bits, long click flags start at bit 12
                if(position % 2 == 0) {
                    // Checking a click also sets its long-click bit. Example: position 4 is click
                    // 3, giving 1<<2 | 4096<<2, which is 0x4 | 0x4000. Unchecking a click clears
                    // click bits from its own up to bit 9 and leaves the long-click bits alone.
                    if(checkedTextView.isChecked())
                        adapter.limit |= 1 << position / 2 | 4096 << position / 2;
                    else for(int n = position / 2; n < 10; ++n)
                        adapter.limit &= ~(1 << n);
                } else
                    if(checkedTextView.isChecked())
                        adapter.limit |= 4096 << position / 2;
                    else
                        adapter.limit &= ~(4096 << position / 2);
                // Redraws the rows from the updated limit.
                adapter.notifyDataSetChanged();
            }
        });
        builder.contentView = listView;
        
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                // Saves the mask and rebuilds the pager.
                AppPreferences.setPattern(adapter.limit);
                setupPager();
            }
        });
        builder.setNegativeButton(null);

        DialogUtil.show(builder);
    }
    
    /**
     * Each caution below returns without showing anything when suppressed, and stores its checkbox
     * on dismiss.
     */
    public static void showFullscreenCaution() {
        if(AppPreferences.isDialogSuppressed(R.string.key_dialog_fullscreen))
            return;
        
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setLayout(R.layout.base_dialog_checkbox);
        builder.setTitle(R.string.dialog_title_caution);
        builder.setMessage(R.string.dialog_message_caution_fullscreen);
        builder.setPositiveButton(null);
        builder.dismissListener = new DialogInterface.OnDismissListener() {
            @Override public final void onDismiss(DialogInterface dialog) {
                AppPreferences.setDialogSuppressed(R.string.key_dialog_fullscreen
                        , ((CheckBox)builder.contentView.findViewById(android.R.id.checkbox)).isChecked());
            }
        };
        DialogUtil.show(builder);
    }
    
    public static void showVolumeCaution() {
        if(AppPreferences.isDialogSuppressed(R.string.key_dialog_volume))
            return;
        
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setLayout(R.layout.base_dialog_checkbox);
        builder.setTitle(R.string.dialog_title_caution);
        builder.setMessage(R.string.dialog_message_caution_volume);
        builder.setPositiveButton(null);
        builder.dismissListener = new DialogInterface.OnDismissListener() {
            @Override public final void onDismiss(DialogInterface dialog) {
                AppPreferences.setDialogSuppressed(R.string.key_dialog_volume
                        , ((CheckBox)builder.contentView.findViewById(android.R.id.checkbox)).isChecked());
            }
        };
        DialogUtil.show(builder);
    }
    
    public static void showScreenshotCaution() {
        if(AppPreferences.isDialogSuppressed(R.string.key_dialog_screenshot))
            return;
        
        final DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setLayout(R.layout.base_dialog_checkbox);
        builder.setTitle(R.string.dialog_title_caution);
        builder.setMessage(R.string.dialog_message_caution_screenshot);
        builder.setPositiveButton(null);
        builder.dismissListener = new DialogInterface.OnDismissListener() {
            @Override public final void onDismiss(DialogInterface dialog) {
                AppPreferences.setDialogSuppressed(R.string.key_dialog_screenshot
                        , ((CheckBox)builder.contentView.findViewById(android.R.id.checkbox)).isChecked());
            }
        };
        DialogUtil.show(builder);
    }
    
    /**
     * Uses the application context and the system alert window type, so it can appear without an
     * activity. No overlay permission check is made here.
     */
    public static void showScrollCaution() {
        if(AppPreferences.isDialogSuppressed(R.string.key_dialog_scroll))
            return;
        
        final DialogBuilder builder = new DialogBuilder(App.getContext(), R.style.Theme_AppCompat_Light);
        builder.setLayout(R.layout.base_dialog_checkbox);
        builder.setTitle(R.string.dialog_title_caution);
        builder.setMessage(R.string.dialog_message_caution_scroll);
        builder.setPositiveButton(null);
        builder.dismissListener = new DialogInterface.OnDismissListener() {
            @Override public final void onDismiss(DialogInterface dialog) {
                AppPreferences.setDialogSuppressed(R.string.key_dialog_scroll
                        , ((CheckBox)builder.contentView.findViewById(android.R.id.checkbox)).isChecked());
            }
        };
        
        builder.windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        
        DialogUtil.show(builder);
    }
}
