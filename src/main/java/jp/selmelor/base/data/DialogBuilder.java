package jp.selmelor.base.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import jp.selmelor.base.BaseResources;

/**
 * The parts of an AlertDialog, filled field by field; DialogUtil builds and shows the dialog.
 * Fields that the dialog changes (checkedItem, editText) can be read back from its listeners.
 */
public final class DialogBuilder {

    /**
     * The context the dialog and its views are made with, themed when a theme was given.
     */
    public final Context context;

    public String title;
    public String message;
    /**
     * When false, the back key and a touch outside do not close the dialog.
     */
    public boolean cancelable = true;

    /**
     * When false, a button that has a listener runs it and leaves the dialog open; a button
     * without one still closes it.
     */
    public boolean autoDismiss = true;

    public boolean positiveButtonVisible;
    public int positiveButtonText = android.R.string.ok;
    public DialogInterface.OnClickListener positiveButtonListener;
    public boolean negativeButtonVisible;
    public int negativeButtonText = android.R.string.cancel;
    public DialogInterface.OnClickListener negativeButtonListener;
    public boolean neutralButtonVisible;
    /**
     * No default text; set it before making the neutral button visible.
     */
    public int neutralButtonText;
    public DialogInterface.OnClickListener neutralButtonListener;

    public DialogInterface.OnDismissListener dismissListener;

    /**
     * Window type of the dialog; a system alert type shows it over other apps. 0 keeps the
     * default window of the context.
     */
    public int windowType;

    /**
     * The body view, shown below the message (setLayout, setInitialText).
     */
    public View contentView;

    /**
     * A second view (setCustomLayout): the title when useCustomTitle is set (its
     * {@code android:id/title} text, if any, shows the title), otherwise above the body.
     */
    public View customView;
    public boolean useCustomTitle;

    /**
     * The text field of a text input dialog, {@code android:id/edit} in the body view.
     */
    public EditText editText;

    public CharSequence[] singleChoiceItems;
    /**
     * -1 means that no entry is checked.
     */
    public int checkedItem = -1;
    /**
     * Listener of the single choice list; when none is set, a click only updates checkedItem.
     */
    public DialogInterface.OnClickListener singleChoiceListener;

    /**
     * The dialog last shown from this builder.
     */
    public AlertDialog dialog;

    private CharSequence[] items;
    private ListAdapter adapter;
    private DialogInterface.OnClickListener itemsListener;
    private boolean textInput;
    private String initialText;

    public DialogBuilder(final Context context) {
        this(context, 0);
    }

    public DialogBuilder(final Context context, final int theme) {
        // Theme 0 keeps the given context as it is.
        this.context = theme == 0 ? context : new ContextThemeWrapper(context, theme);
    }

    public void setTitle(final int resId) {
        title = context.getString(resId);
    }

    public void setMessage(final int resId, final Object... args) {
        // With no args the string is taken as it is; formatting it would trip on a literal % sign.
        message = args.length == 0 ? context.getString(resId) : context.getString(resId, args);
    }

    public void setPositiveButton(final DialogInterface.OnClickListener listener) {
        positiveButtonVisible = true;
        positiveButtonListener = listener;
    }

    public void setNegativeButton(final DialogInterface.OnClickListener listener) {
        negativeButtonVisible = true;
        negativeButtonListener = listener;
    }

    public void setItems(final CharSequence[] items, final DialogInterface.OnClickListener listener) {
        this.items = items;
        itemsListener = listener;
    }

    public void setAdapter(final ListAdapter adapter, final DialogInterface.OnClickListener listener) {
        this.adapter = adapter;
        itemsListener = listener;
    }

    public void setSingleChoiceItems(final int arrayId, final int checked) {
        singleChoiceItems = context.getResources().getTextArray(arrayId);
        checkedItem = checked;
    }

    /**
     * Inflates the body view; a text input dialog finds its text field again in it.
     */
    public void setLayout(final int layoutId) {
        // With no parent, the layout params of the layout's root are dropped.
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        // When setInitialText ran first, the text field is looked up in the new body view and gets
        // the initial text again.
        if (textInput)
            findEditText();
    }

    public void setCustomLayout(final int layoutId) {
        customView = LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * Makes this a text input dialog starting with the given text. Without a body view yet, the
     * plain one is used: a text field and a hidden {@code android:id/checkbox}.
     */
    public void setInitialText(final String text) {
        textInput = true;
        initialText = text;
        // A body view set earlier is kept and must hold android:id/edit; otherwise editText stays
        // null.
        if (contentView == null)
            contentView = LayoutInflater.from(context).inflate(BaseResources.BaseLayouts.base_dialog_edit, null);
        findEditText();
    }

    private void findEditText() {
        // Null when the body view has no android:id/edit; the initial text is then not set.
        editText = (EditText) contentView.findViewById(android.R.id.edit);
        if (editText != null && initialText != null) {
            editText.setText(initialText);
            // Puts the cursor at the end of the text.
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Builds the dialog from the fields, without showing it.
     */
    public AlertDialog create() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // useCustomTitle without a custom view falls back to the plain title.
        if (useCustomTitle && customView != null) {
            final View titleView = customView.findViewById(android.R.id.title);
            if (titleView instanceof TextView && title != null)
                ((TextView) titleView).setText(title);
            builder.setCustomTitle(customView);
        } else {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // items take precedence over an adapter; only one of the two lists is shown.
        if (items != null)
            builder.setItems(items, itemsListener);
        else if (adapter != null)
            builder.setAdapter(adapter, itemsListener);
        if (singleChoiceItems != null) {
            builder.setSingleChoiceItems(singleChoiceItems, checkedItem, singleChoiceListener != null
                    ? singleChoiceListener : new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkedItem = which;
                }
            });
        }
        // A view used as the title is not shown again in the body.
        final View extraView = useCustomTitle ? null : customView;
        if (extraView != null && contentView != null) {
            // With both views, the custom view goes above the body in one vertical layout.
            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(extraView);
            layout.addView(contentView);
            builder.setView(layout);
        } else if (extraView != null || contentView != null) {
            builder.setView(extraView != null ? extraView : contentView);
        }
        if (positiveButtonVisible)
            builder.setPositiveButton(positiveButtonText, positiveButtonListener);
        if (negativeButtonVisible)
            builder.setNegativeButton(negativeButtonText, negativeButtonListener);
        if (neutralButtonVisible)
            builder.setNeutralButton(neutralButtonText, neutralButtonListener);
        builder.setCancelable(cancelable);
        final AlertDialog result = builder.create();
        // A null listener clears any earlier one.
        result.setOnDismissListener(dismissListener);
        return result;
    }
}
