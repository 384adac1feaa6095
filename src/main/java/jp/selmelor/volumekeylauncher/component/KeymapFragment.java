/*
 * Shows the key-mapping page for one key binding, chosen by an index stored in the fragment
 * arguments and looked up in ActivityState.getBindings(). onCreateView reads the current profile
 * and sets up checkboxes for enabling the key and its navigation, plus delete and rename buttons.
 * It then inflates one row per short-press slot, and per enabled long-press slot, given by the
 * bits of AppPreferences.getPattern(). Each row is tagged with its KeymapRow. Listeners read the
 * index or the tagged KeymapRow back, then save changes through KeymapDao or open DialogHelper
 * dialogs. Because the bindings list and profile come from static ActivityState, the stored index
 * must still be valid whenever a listener fires.
 */
package jp.selmelor.volumekeylauncher.component;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.selmelor.base.io.Base64Codec;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.dialog.DialogHelper;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.d.profile.KeyBinding;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.Catalog;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;

public final class KeymapFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the binding index; every read in this class uses
     * this same constant.
     */
    private static final String ARG_BINDING_INDEX = Base64Codec.decodeBase64("UE9TSVRJT04=");
    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment; rows use
     * it to set checkbox states on a later looper turn.
     */
    private final Handler handler = new Handler();
    private final CompoundButton.OnCheckedChangeListener keyEnableListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton checkbox, boolean enable) {
            int pos = getArguments().getInt(ARG_BINDING_INDEX);
            int keyCode = ActivityState.getBindings().get(pos).keyCode;
            Profile profile = ActivityState.getCurrentProfile();
            // disabledKeyCodes holds disabled keys: a checked box removes the code and an unchecked
            // one adds it, then the profile is written back.
            if(enable) profile.disabledKeyCodes.remove(keyCode);
            else profile.disabledKeyCodes.add(keyCode);
            // The whole profile is written back, not only the changed key code.
            KeymapDao.updatePattern(profile);
        }
    };
    private final CompoundButton.OnCheckedChangeListener navigationEnableListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton checkbox, boolean enable) {
            int pos = getArguments().getInt(ARG_BINDING_INDEX);
            int keyCode = ActivityState.getBindings().get(pos).keyCode;
            Profile profile = ActivityState.getCurrentProfile();
            // navigationDisabledKeyCodes works the same way as disabledKeyCodes: membership means
            // navigation is turned off for this key.
            if(enable) profile.navigationDisabledKeyCodes.remove(keyCode);
            else profile.navigationDisabledKeyCodes.add(keyCode);
            KeymapDao.updatePattern(profile);
        }
    };
    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The tag is the KeymapRow set on the row at the end of the row loop.
            DialogHelper.showCategoryDialog((KeymapRow)v.getTag());
        }
    };
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View button) {
            // The tag is the KeymapRow set on the delete button after the row is added.
            KeymapDao.deleteAction((KeymapRow)button.getTag());
        }
    };
    private final View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View button) {
            // Casts the button's tag to a Class and starts it through an explicit Intent;
            // onCreateView itself sets no tag on this button.
            getActivity().startActivity(new Intent(getContext(), (Class)button.getTag()));
        }
    };
    private final View.OnClickListener modifyClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View button) {
            // The tag is the KeyBinding at this fragment's index, set in onCreateView.
            DialogHelper.showKeyNameDialog((KeyBinding) button.getTag());
        }
    };
    private final View.OnClickListener deleteKeyClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View button) {
            // Passes the binding index rather than the binding, so the dialog looks the key up
            // itself.
            DialogHelper.confirmKeyDelete(getArguments().getInt(ARG_BINDING_INDEX));
        }
    };

    /**
     * The index goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static final KeymapFragment newInstance(int position) {
        KeymapFragment fragment = new KeymapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BINDING_INDEX, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int pos = getArguments().getInt(ARG_BINDING_INDEX);
        int keyCode = ActivityState.getBindings().get(pos).keyCode;
        Profile profile = ActivityState.getCurrentProfile();
        // Falls back to a new SparseArray when the key has no entries. Any empty array is put back
        // into the profile, so rows added in the loop below are stored there.
        SparseArray<KeymapRow> entries = profile.entriesByCode.get(keyCode, new SparseArray<KeymapRow>());
        if(entries.size()==0) profile.entriesByCode.put(keyCode, entries);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_keymap, container, false);
        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.keymap_layout);

        ((CheckBox) rootView.findViewById(R.id.checkbox_key_enable)).setChecked(!profile.disabledKeyCodes.contains(keyCode));
        ((CheckBox) rootView.findViewById(R.id.checkbox_key_enable)).setOnCheckedChangeListener(keyEnableListener);

        ((CheckBox)rootView.findViewById(R.id.checkbox_navigation_enable)).setChecked(!profile.navigationDisabledKeyCodes.contains(keyCode));
        ((CheckBox)rootView.findViewById(R.id.checkbox_navigation_enable)).setOnCheckedChangeListener(navigationEnableListener);
        ((CheckBox)rootView.findViewById(R.id.checkbox_navigation_enable)).setVisibility(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getResources().getString(R.string.key_navigation), true)?View.VISIBLE:View.GONE);

        ((ImageButton) rootView.findViewById(R.id.button_key_delete)).setVisibility(ActivityState.getBindings().get(pos).state!=1?View.VISIBLE:View.GONE);
        ((ImageButton) rootView.findViewById(R.id.button_key_delete)).setOnClickListener(deleteKeyClickListener);

        ((ImageButton) rootView.findViewById(R.id.button_key_modify)).setTag(ActivityState.getBindings().get(pos));
        ((ImageButton) rootView.findViewById(R.id.button_key_modify)).setOnClickListener(modifyClickListener);

        // i grows while bit i of the pattern is set and stops at the first clear bit. Pattern 0b11
        // gives slots 0 and 1, and a clear bit 0 gives no rows at all.
        for(int i = 0; (AppPreferences.getPattern() & 1 << i) != 0; i++) {
            for(int j = 0; j < 2; j++) {
                // The long-press row for slot i appears only when bit i+12 is also set.
                if(j==1 && ((AppPreferences.getPattern() & 1 << (i+12)) == 0)) continue;
                // Short presses use 1 << i and long presses 4096 << i, which is 1 << (i + 12). For
                // i = 1 that gives 2 and 8192.
                int category = j==0?1 << i:4096 << i;
                // 個別のキーマップアイテム行
                final ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_keymap, layout, false);
                row.setOnClickListener(rowClickListener);
                final View delete = row.findViewById(R.id.keymap_delete);
                delete.setOnClickListener(deleteClickListener);
                row.findViewById(R.id.keymap_settings).setOnClickListener(settingsClickListener);
                final CheckBox checkbox = (CheckBox) row.findViewById(R.id.keymap_notification);
                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // toastFlag becomes 1 when the box is checked and 0 otherwise, and the row
                        // is saved at once.
                        KeymapRow row = (KeymapRow) v.getTag();
                        row.toastFlag = ((CheckBox)v).isChecked()?1:0;
                        KeymapDao.updateAction(row);
                    }
                });
                ((TextView)row.findViewById(R.id.keymap_event)).setText(getResources().getString(j==0?R.string.function_title_click:R.string.function_title_longclick, i+1));
                // キーの種類 短押し/長押し
                final KeymapRow entry = entries.get(category, new KeymapRow());

                // A NONE function type marks an unassigned slot. It gets this profile's id,
                // category and key code and is stored in entries, and it has no delete button or
                // notification checkbox.
                if (Catalog.Category.NONE.equals(Catalog.Category.valueOf(entry.functionType)))
                {
                    entry.patternId = profile.id;
                    entry.category = category;
                    entry.keyCode = keyCode;
                    entries.put(category, entry);
                    delete.setVisibility(View.GONE);
                    checkbox.setVisibility(View.GONE);
                } else handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        checkbox.setChecked(entry.isToastEnabled());
                    }
                });
                // The KeymapRow gets the hosting activity and its own row view before
                // updateIconColor and updateSettingsButton are called on it.
                entry.activity = getActivity();
                entry.rootView = row;

                ((TextView) row.findViewById(R.id.keymap_summary)).setText(entry.getFunctionLabel());
                ((TextView) row.findViewById(R.id.keymap_value)).setText(entry.toString());

                entry.updateIconColor();
                entry.updateSettingsButton();

                layout.addView(row);
                // These tags are read back by deleteClickListener, the checkbox listener and
                // rowClickListener when clicked.
                delete.setTag(entry);
                checkbox.setTag(entry);
                row.setTag(entry);
            }
        }

        return rootView;
    }
}
