/*
 * Drives a settings page built by a PreferenceFragment. The constructor binds the backup, restore,
 * import and reset entries to dialogs, and each dialog's confirm button hands its work to
 * BackupExchanger or to the PreferenceHost. refresh redraws list summaries and enabled states from
 * AppConstants.preferenceRules. changeListener reruns refresh and asks the host to update the
 * service on every preference change. The restore, import and reset dialogs read the same pair of
 * data and settings check boxes; restore and import turn them into a request code. The helper must
 * be built after the fragment's preferences are loaded, because its constructor looks the entries
 * up only once.
 */
package jp.selmelor.base.preference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import jp.selmelor.base.BaseResources;
import jp.selmelor.base.R;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.DialogBuilder;
import jp.selmelor.base.dialog.DialogUtil;
import jp.selmelor.base.exchanger.BackupExchanger;
import jp.selmelor.base.exchanger.ExchangerApp;

/**
 * The logic of a settings page: the backup, restore, import and reset entries, the summaries and
 * dependencies of {@link AppConstants#preferenceRules}, and the change listener that has the
 * host update the service.
 */
@SuppressWarnings("deprecation")
public class PreferenceHelper {

    /**
     * Source of every findPreference lookup; its activity is read again at click time through
     * activity().
     */
    protected final PreferenceFragment fragment;
    protected final PreferenceHost host;
    protected final Context context;

    /**
     * Registered while the page is shown: every change refreshes the page and updates the service.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Refresh runs first, so summaries and enabled states already match the new value when
            // the service is told.
            refresh();
            host.updateService();
        }
    };

    public PreferenceHelper(final PreferenceFragment fragment, final PreferenceHost host) {
        this.fragment = fragment;
        this.host = host;
        // Taken while the fragment is attached; used for resources, strings and building the
        // dialogs.
        this.context = fragment.getActivity();
        setClickAction(R.string.key_backup, new Runnable() {
            @Override
            public void run() {
                showBackupDialog();
            }
        });
        setClickAction(R.string.key_restore, new Runnable() {
            @Override
            public void run() {
                showRestoreDialog();
            }
        });
        setClickAction(R.string.key_import, new Runnable() {
            @Override
            public void run() {
                showImportDialog();
            }
        });
        setClickAction(R.string.key_reset, new Runnable() {
            @Override
            public void run() {
                showResetDialog();
            }
        });
    }

    /**
     * Shows the chosen entry as the summary of the {0, array} preferences, and enables the
     * preferences listed by a {2, key...} one only while it is checked.
     */
    public void refresh() {
        for (final Map.Entry<String, Object[]> entry : AppConstants.preferenceRules.entrySet()) {
            final Preference preference = fragment.findPreference(entry.getKey());
            final Object[] value = entry.getValue();
            // Keys that are not on this page, and rules with no argument after the type, are
            // skipped.
            if (preference == null || value.length < 2)
                continue;
            // Rule {0, arrayId}: value[1] is an array resource whose entries line up by index with
            // the list's values. For example, if the list's current value is at index 1 of its
            // values, the summary becomes entries[1].
            if ((Integer) value[0] == 0 && preference instanceof ListPreference) {
                final ListPreference list = (ListPreference) preference;
                final String[] entries = context.getResources().getStringArray((Integer) value[1]);
                final int index = list.findIndexOfValue(list.getValue());
                // findIndexOfValue gives -1 for a value that is not among the list's values; the
                // old summary then stays.
                if (index >= 0 && index < entries.length)
                    list.setSummary(entries[index]);
            } else if ((Integer) value[0] == 2 && preference instanceof TwoStatePreference) {
                // Rule {2, key, key...}: every key after the type follows the switch. So {2, "a",
                // "b"} enables a and b only while the switch is checked; keys missing from the
                // page are skipped.
                for (int i = 1; i < value.length; ++i) {
                    final Preference dependent = fragment.findPreference((String) value[i]);
                    if (dependent != null)
                        dependent.setEnabled(((TwoStatePreference) preference).isChecked());
                }
            }
        }
    }

    private void setClickAction(final int keyId, final Runnable action) {
        // A key missing from the page leaves that entry without an action, and no error is raised.
        final Preference preference = fragment.findPreference(context.getString(keyId));
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    action.run();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }

    private void showBackupDialog() {
        final DialogBuilder builder = new DialogBuilder(context);
        builder.setTitle(BaseResources.BaseStrings.pref_backup);
        builder.setLayout(BaseResources.BaseLayouts.base_dialog_backup);
        // Read for its path and last modified time; when no file exists, the hyphen string is
        // shown in place of a time.
        final File file = BackupExchanger.getBackupFile(context);
        ((TextView) builder.contentView.findViewById(android.R.id.text1)).setText(
                context.getString(BaseResources.BaseStrings.dialog_message_backup_description2, file.getPath()));
        ((TextView) builder.contentView.findViewById(android.R.id.text2)).setText(
                context.getString(BaseResources.BaseStrings.dialog_message_backup_lasttime, file.exists()
                        ? DateFormat.getDateTimeInstance().format(new Date(file.lastModified()))
                        : context.getString(BaseResources.BaseStrings.txt_hyphen)));
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity is read when the button is pressed, not when the dialog is built.
                BackupExchanger.backup(activity(), host);
            }
        });
        builder.setNegativeButton(null);
        DialogUtil.show(builder);
    }

    /**
     * Restores the backup file, or (neutral button) a backup file the user picks.
     */
    private void showRestoreDialog() {
        final DialogBuilder builder = new DialogBuilder(context);
        builder.setTitle(BaseResources.BaseStrings.dialog_title_restore);
        builder.setLayout(BaseResources.BaseLayouts.base_dialog_restore);
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read on the click, so it reflects the boxes as the user left them; -1 (neither
                // checked) does nothing.
                final int requestCode = requestCode(builder.contentView);
                if (requestCode >= 0)
                    BackupExchanger.restore(activity(), requestCode, host);
            }
        });
        builder.setNegativeButton(null);
        builder.neutralButtonVisible = true;
        builder.neutralButtonText = BaseResources.BaseStrings.dialog_button_choose_file;
        // Instead of the fixed backup file, the host lets the user pick one, and the choice comes
        // back under the same request code.
        builder.neutralButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final int requestCode = requestCode(builder.contentView);
                if (requestCode >= 0)
                    host.pickBackupFile(requestCode);
            }
        };
        DialogUtil.show(builder);
    }

    /**
     * Imports the data of the exchanger app, when it is installed.
     */
    private void showImportDialog() {
        final String exchanger = ExchangerApp.getPackageName(context);
        CharSequence label = null;
        try {
            final PackageManager manager = context.getPackageManager();
            // Throws NameNotFoundException when the exchanger app is not installed, which leaves
            // label null and selects the not-found message below.
            label = manager.getApplicationInfo(exchanger, 0).loadLabel(manager);
        } catch (PackageManager.NameNotFoundException e) {
            e.toString();
        }
        final DialogBuilder builder = new DialogBuilder(context);
        builder.setTitle(BaseResources.BaseStrings.pref_import);
        builder.setLayout(BaseResources.BaseLayouts.base_dialog_import);
        ((TextView) builder.contentView.findViewById(BaseResources.BaseIds.dataExchangerTextView)).setText(label == null
                ? context.getString(BaseResources.BaseStrings.dialog_message_app_not_found, exchanger)
                : context.getString(BaseResources.BaseStrings.dialog_message_import_description1, label));
        builder.setNegativeButton(null);
        // Without the exchanger app there is nothing to import, so only the negative button is
        // offered.
        if (label != null) {
            builder.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The host starts the exchanger app's import activity, and its result comes
                    // back with this code.
                    final int requestCode = requestCode(builder.contentView);
                    if (requestCode >= 0)
                        host.startImportActivity(requestCode);
                }
            });
        }
        DialogUtil.show(builder);
    }

    private void showResetDialog() {
        final DialogBuilder builder = new DialogBuilder(context);
        builder.setTitle(BaseResources.BaseStrings.pref_reset);
        builder.setLayout(BaseResources.BaseLayouts.base_dialog_reset);
        // The confirm button is labelled as a delete, since it erases data or settings.
        builder.positiveButtonText = BaseResources.BaseStrings.dialog_button_delete;
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final boolean data = ((CheckBox) builder.contentView.findViewById(R.id.dataCheckBox)).isChecked();
                final boolean settings = ((CheckBox) builder.contentView.findViewById(R.id.settingsCheckBox)).isChecked();
                // Reset passes the two flags directly rather than a request code; with neither box
                // checked nothing is reset.
                if (data || settings)
                    BackupExchanger.reset(activity(), data, settings, host);
            }
        });
        builder.setNegativeButton(null);
        DialogUtil.show(builder);
    }

    /**
     * The request code of the items checked in the dialog (see BackupExchanger): 0 data and
     * settings, 1 data, 2 settings; -1 when neither is checked.
     */
    private static int requestCode(final View view) {
        final boolean data = ((CheckBox) view.findViewById(R.id.dataCheckBox)).isChecked();
        final boolean settings = ((CheckBox) view.findViewById(R.id.settingsCheckBox)).isChecked();
        // Example: data checked and settings not. data && settings is false and data is true, so
        // the result is 1.
        return data && settings ? 0 : data ? 1 : settings ? 2 : -1;
    }

    private Activity activity() {
        // Returns the fragment's activity at the moment of the call, not the context captured at
        // construction.
        return fragment.getActivity();
    }
}
