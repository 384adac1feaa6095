/*
 * Republishes the package's generated resource identifiers as public int constants, grouped into
 * nested holders by resource kind: XML files, strings, layouts, view ids and arrays. Each field is
 * assigned from the matching R field once, when its holder class is first initialized. There is no
 * logic, no mutable state and no required call order. Callers read these holders instead of R
 * directly, so a resource that is renamed or removed must be changed here as well, or the build
 * fails on the now unknown R field.
 */
package jp.selmelor.base;

/**
 * The outer class declares nothing of its own and serves only as a namespace. The holders are
 * static nested classes, so callers reach the constants without creating any instance.
 */
public final class BaseResources {
	/**
	 * R is not imported, so the unqualified name resolves to the R class in jp.selmelor.base, and
	 * every id in these holders belongs to that package's resources.
	 */
	public static final class XmlResources {
		public static final int filepaths = R.xml.filepaths;
		/**
		 * These are two separate preference XML ids, not variants of one number. Code that
		 * inflates a preference screen must pass whichever id matches the screen it wants.
		 */
		public static final int preferences = R.xml.preferences;
		public static final int propreferences = R.xml.propreferences;
	}

	/**
	 * Resource ids are generated at build time and can change from one build to the next. Use
	 * these values only inside the running app, and never write them to preferences or backup
	 * files; save the string text or the resource name instead.
	 */
	public static final class BaseStrings {
		/**
		 * Nothing in this class chooses between the plain and _pro app name. The caller decides
		 * which label applies.
		 */
		public static final int app_name = R.string.app_name;
		public static final int app_name_pro = R.string.app_name_pro;

		public static final int checkbox_data = R.string.checkbox_data;
		public static final int checkbox_settings = R.string.checkbox_settings;

		public static final int dialog_button_choose_file = R.string.dialog_button_choose_file;
		public static final int dialog_button_close = R.string.dialog_button_close;
		public static final int dialog_button_default = R.string.dialog_button_default;
		public static final int dialog_button_delete = R.string.dialog_button_delete;
		public static final int dialog_button_delete_all = R.string.dialog_button_delete_all;
		public static final int dialog_checkbox_not_show_again = R.string.dialog_checkbox_not_show_again;
		public static final int dialog_checkbox_show_password = R.string.dialog_checkbox_show_password;
		public static final int dialog_discretion_new_release = R.string.dialog_discretion_new_release;

		public static final int dialog_message_app_not_found = R.string.dialog_message_app_not_found;
		/**
		 * The numbered backup descriptions are independent resources. Adding another one needs
		 * both a new string resource and a new field here, because nothing enumerates them.
		 */
		public static final int dialog_message_backup_description1 = R.string.dialog_message_backup_description1;
		public static final int dialog_message_backup_description2 = R.string.dialog_message_backup_description2;
		public static final int dialog_message_backup_description3 = R.string.dialog_message_backup_description3;
		public static final int dialog_message_backup_description4 = R.string.dialog_message_backup_description4;
		public static final int dialog_message_backup_enable = R.string.dialog_message_backup_enable;
		public static final int dialog_message_backup_lasttime = R.string.dialog_message_backup_lasttime;
		public static final int dialog_message_import_description1 = R.string.dialog_message_import_description1;
		public static final int dialog_message_import_description2 = R.string.dialog_message_import_description2;
		public static final int dialog_message_item_data = R.string.dialog_message_item_data;
		public static final int dialog_message_item_settings = R.string.dialog_message_item_settings;
		public static final int dialog_message_module_install = R.string.dialog_message_module_install;
		public static final int dialog_message_module_install_amazon = R.string.dialog_message_module_install_amazon;
		public static final int dialog_message_new_release = R.string.dialog_message_new_release;
		public static final int dialog_message_reset_description1 = R.string.dialog_message_reset_description1;
		public static final int dialog_message_restore_description1 = R.string.dialog_message_restore_description1;
		public static final int dialog_message_setting_failed = R.string.dialog_message_setting_failed;
		public static final int dialog_message_wait = R.string.dialog_message_wait;

		public static final int dialog_subtitle_description = R.string.dialog_subtitle_description;
		public static final int dialog_subtitle_target_choice = R.string.dialog_subtitle_target_choice;
		public static final int dialog_title_check = R.string.dialog_title_check;
		public static final int dialog_title_error = R.string.dialog_title_error;
		public static final int dialog_title_new_release = R.string.dialog_title_new_release;
		public static final int dialog_title_restore = R.string.dialog_title_restore;
		public static final int dialog_title_select_backup_method = R.string.dialog_title_select_backup_method;
		public static final int dialog_title_select_backupfile = R.string.dialog_title_select_backupfile;
		public static final int dialog_title_select_restore_method = R.string.dialog_title_select_restore_method;

		/**
		 * The store-specific strings come in amazon/play pairs. Nothing here picks a store, so a
		 * caller must take both members from the same store, for example market_amazon with
		 * package_installbuttonunlocker_amazon.
		 */
		public static final int key_installbuttonunlocker = R.string.key_installbuttonunlocker;
		public static final int market_amazon = R.string.market_amazon;
		public static final int market_play = R.string.market_play;
		public static final int menu_exit = R.string.menu_exit;
		public static final int package_installbuttonunlocker_amazon = R.string.package_installbuttonunlocker_amazon;
		public static final int package_installbuttonunlocker_play = R.string.package_installbuttonunlocker_play;

		/**
		 * Most pref_ entries have a matching _message id. pref_import has two message ids, a plain
		 * one and a _pro one, and the choice between them is left to the caller.
		 */
		public static final int pref_auto_start = R.string.pref_auto_start;
		public static final int pref_auto_start_delay = R.string.pref_auto_start_delay;
		public static final int pref_auto_start_message = R.string.pref_auto_start_message;
		public static final int pref_backup = R.string.pref_backup;
		public static final int pref_backup_message = R.string.pref_backup_message;
		public static final int pref_buy_pro = R.string.pref_buy_pro;
		public static final int pref_buy_pro_message = R.string.pref_buy_pro_message;
		public static final int pref_category_data_management = R.string.pref_category_data_management;
		public static final int pref_category_information = R.string.pref_category_information;
		public static final int pref_category_module = R.string.pref_category_module;
		public static final int pref_category_other = R.string.pref_category_other;
		public static final int pref_color_inside = R.string.pref_color_inside;
		public static final int pref_color_outside = R.string.pref_color_outside;
		public static final int pref_import = R.string.pref_import;
		public static final int pref_import_message = R.string.pref_import_message;
		public static final int pref_import_message_pro = R.string.pref_import_message_pro;
		public static final int pref_information_privacy_summary = R.string.pref_information_privacy_summary;
		public static final int pref_information_privacy_title = R.string.pref_information_privacy_title;
		public static final int pref_license_message = R.string.pref_license_message;
		public static final int pref_manual_message = R.string.pref_manual_message;
		public static final int pref_module_keyboard = R.string.pref_module_keyboard;
		public static final int pref_module_keyboard_message = R.string.pref_module_keyboard_message;
		public static final int pref_module_on_off = R.string.pref_module_on_off;
		public static final int pref_module_on_off_message = R.string.pref_module_on_off_message;
		public static final int pref_module_pinning = R.string.pref_module_pinning;
		public static final int pref_module_pinning_message = R.string.pref_module_pinning_message;
		public static final int pref_module_specified_apps = R.string.pref_module_specified_apps;
		public static final int pref_module_specified_apps_message = R.string.pref_module_specified_apps_message;
		public static final int pref_reset = R.string.pref_reset;
		public static final int pref_reset_message = R.string.pref_reset_message;
		public static final int pref_restore = R.string.pref_restore;
		public static final int pref_restore_message = R.string.pref_restore_message;
		public static final int pref_theme_change = R.string.pref_theme_change;
		public static final int pref_transmittance = R.string.pref_transmittance;

		public static final int title_activity_license = R.string.title_activity_license;
		public static final int title_activity_manual = R.string.title_activity_manual;
		/**
		 * The toast ids follow the same pattern as the dialog ids above. The store-not-found
		 * message again has a separate _amazon variant.
		 */
		public static final int toast_backup_error = R.string.toast_backup_error;
		public static final int toast_backup_save = R.string.toast_backup_save;

		public static final int toast_completed = R.string.toast_completed;
		public static final int toast_import_error = R.string.toast_import_error;
		public static final int toast_install_filemanager = R.string.toast_install_filemanager;
		public static final int toast_restore_error = R.string.toast_restore_error;
		public static final int toast_restore_error_account = R.string.toast_restore_error_account;
		public static final int toast_restore_error_file = R.string.toast_restore_error_file;
		public static final int toast_store_not_found = R.string.toast_store_not_found;
		public static final int toast_store_not_found_amazon = R.string.toast_store_not_found_amazon;

		/**
		 * Only the ids of these short texts are held here; the hyphen, none and point text itself
		 * lives in the string resources.
		 */
		public static final int txt_hyphen = R.string.txt_hyphen;
		public static final int txt_none = R.string.txt_none;
		public static final int txt_point = R.string.txt_point;
	}

	/**
	 * Layout ids for inflation. A view id from BaseIds can only be found in a layout that declares
	 * it; findViewById returns null for an id the inflated hierarchy lacks.
	 */
	public static final class BaseLayouts {
		public static final int base_activity_license = R.layout.base_activity_license;
		public static final int base_dialog_backup = R.layout.base_dialog_backup;
		public static final int base_dialog_checkbox = R.layout.base_dialog_checkbox;
		public static final int base_dialog_edit = R.layout.base_dialog_edit;
		public static final int base_dialog_import = R.layout.base_dialog_import;
		public static final int base_dialog_reset = R.layout.base_dialog_reset;
		public static final int base_dialog_restore = R.layout.base_dialog_restore;
		/**
		 * The argb and rgb dialog layouts are separate resources with unrelated ids. The
		 * alpha-named view ids below resolve only if the inflated layout declares those views.
		 */
		public static final int base_pref_argbdlg = R.layout.base_pref_argbdlg;
		public static final int base_pref_indicator = R.layout.base_pref_indicator;
		public static final int base_pref_rgbdlg = R.layout.base_pref_rgbdlg;
	}

	/**
	 * One view id can appear in several layouts. The view a lookup returns therefore depends on
	 * which inflated hierarchy it searches.
	 */
	public static final class BaseIds {
		public static final int AlphaTextView = R.id.AlphaTextView;
		public static final int BlueTextView = R.id.BlueTextView;
		public static final int ColorView = R.id.ColorView;
		public static final int GreenTextView = R.id.GreenTextView;
		public static final int RedTextView = R.id.RedTextView;
		/**
		 * The SeekBar ids match the TextView ids above only by channel name: Alpha, Red, Green and
		 * Blue. Nothing in the ids themselves links a bar to its label.
		 */
		public static final int SeekBarAlpha = R.id.SeekBarAlpha;
		public static final int SeekBarBlue = R.id.SeekBarBlue;
		public static final int SeekBarGreen = R.id.SeekBarGreen;
		public static final int SeekBarRed = R.id.SeekBarRed;
		public static final int dataExchangerTextView = R.id.dataExchangerTextView;
		public static final int indicator = R.id.indicator;
		public static final int licenseWebView = R.id.licenseWebView;
		public static final int restoreAccountTableRow = R.id.restoreAccountTableRow;
	}

	/**
	 * For a ListPreference, entries holds the labels shown to the user and entryValues holds the
	 * values that get stored, matched by index. Any entries array paired with an entryvalues array
	 * must keep the same length and order as its partner.
	 */
	public static final class BaseArrays {
		public static final int entries_auto_start_delay_preference = R.array.entries_auto_start_delay_preference;
		/**
		 * Unlike the others, entries_backup_preference and entries_restore_preference have no
		 * entryvalues field in this class.
		 */
		public static final int entries_backup_preference = R.array.entries_backup_preference;
		public static final int entries_indication_list_preference = R.array.entries_indication_list_preference;
		public static final int entries_percent_max_list_preference = R.array.entries_percent_max_list_preference;
		public static final int entries_percent_one_max_list_preference = R.array.entries_percent_one_max_list_preference;
		public static final int entries_restore_preference = R.array.entries_restore_preference;
		public static final int entries_theme_preference = R.array.entries_theme_preference;
		public static final int entries_vibration_strength_preference = R.array.entries_vibration_strength_preference;
		public static final int entryvalues_auto_start_delay_preference = R.array.entryvalues_auto_start_delay_preference;
		public static final int entryvalues_indication_list_preference = R.array.entryvalues_indication_list_preference;
		public static final int entryvalues_percent_max_list_preference = R.array.entryvalues_percent_max_list_preference;
		public static final int entryvalues_percent_one_max_list_preference = R.array.entryvalues_percent_one_max_list_preference;
		public static final int entryvalues_theme_preference = R.array.entryvalues_theme_preference;
		public static final int entryvalues_vibration_strength_preference = R.array.entryvalues_vibration_strength_preference;
	}
}
