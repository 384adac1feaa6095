package jp.selmelor.base.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.selmelor.base.BaseResources;
import jp.selmelor.base.io.Base64Codec;
import jp.selmelor.base.data.BuildFlags;
import jp.selmelor.base.util.PreferenceBackupReader;

/**
 * Displays color-picking dialog for a {@link android.content.SharedPreferences} entry.
 * <p/>
 * The color is stored as an {@link java.lang.Integer} value compatible
 * with {@link android.graphics.Color}.
 */
public class ArgbDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    /**
     * This field is static, so every instance shares the SharedPreferences set by the most recent
     * constructor call.
     */
    private static SharedPreferences preferences;

    /**
     * Prefix of the text showing the alpha value.
     */
    private static final String alphaLabel = Base64Codec.decodeBase64("QWxwaGE6");

    /**
     * Prefix of the text showing the red value.
     */
    private static final String redLabel = Base64Codec.decodeBase64("UmVkOg==");

    /**
     * Prefix of the text showing the green value.
     */
    private static final String greenLabel = Base64Codec.decodeBase64("R3JlZW46");

    /**
     * Prefix of the text showing the blue value.
     */
    private static final String blueLabel = Base64Codec.decodeBase64("Qmx1ZTo=");

    /**
     * Seek bars that operate on alpha, red, green and blue values, respectively.
     * @see #onBindDialogView(android.view.View)
     */
    private SeekBar alphaBar, redBar, greenBar, blueBar;

    /**
     * A view that previews the currently selected color.
     * @see #onBindDialogView(android.view.View)
     */
    private ViewColor colorView;

    /**
     * Text view for displaying current {@link #alphaBar}, {@link #redBar}, {@link #greenBar} and {@link #blueBar} values, respectively.
     * @see #onBindDialogView(android.view.View)
     */
    private TextView alphaText, redText, greenText, blueText;

    /**
     * View showing the stored color in the preference row.
     * @see #onBindView(android.view.View)
     */
    private View indicatorView;

    /**
     * Color (ARGB) returned when no color is stored for the key.
     */
    private int defaultValue = 0;

    /**
     * Constructor, same as {@link android.preference.DialogPreference#DialogPreference(android.content.Context, android.util.AttributeSet)}.
     *
     * @param context
     *      The Context this preference is associated with.
     * @param attrs
     *      The attributes of the XML tag that is inflating the DialogPreference.
     */
    public ArgbDialogPreference(Context context, AttributeSet attrs) {
        // The dialog layout must contain the seek bar, text and color view ids that
        // onBindDialogView looks up.
        super(context, attrs);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        setDialogLayoutResource(BaseResources.BaseLayouts.base_pref_argbdlg);
        // The row shows the stored colour in this widget; onBindView looks it up.
        setWidgetLayoutResource(BaseResources.BaseLayouts.base_pref_indicator);
    }

    /**
     * Gets color (ARGB) stored for the associated {@link #getKey()} in {@link #preferences}, defaulting to {@link #defaultValue}.
     * @see #onClick(android.content.DialogInterface, int)
     * @see #onBindView(android.view.View)
     */
    private int getStoredColor(){
        // The fallback is defaultValue, which stays 0 until onSetInitialValue sets it.
        return preferences.getInt(getKey(), this.defaultValue);
    }

    /**
     * Stores the given color for the associated {@link #getKey()} into {@link #preferences}.
     * @see #onClick(android.content.DialogInterface, int)
     */
    private void storeColor(int color){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(getKey(), color);
        // commit writes synchronously, so getStoredColor right after this sees the new color.
        editor.commit();
    }

    /**
     * Updates the visuals in the view to reflect the currently selected color.
     */
    private void updatePreview(){
        // Each seek bar gives one 0 to 255 channel. For example, 255, 255, 0, 0 becomes opaque
        // red, 0xFFFF0000.
        colorView.setColor(Color.argb(alphaBar.getProgress(), redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress()));
        alphaText.setText(alphaLabel + alphaBar.getProgress());
        redText.setText(redLabel + redBar.getProgress());
        greenText.setText(greenLabel + greenBar.getProgress());
        blueText.setText(blueLabel + blueBar.getProgress());
        colorView.invalidate();
    }

    /**
     * Binds the dialog's views and sets them to the stored color.
     */
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        alphaBar = (SeekBar)v.findViewById(BaseResources.BaseIds.SeekBarAlpha);
        // Listeners are attached before setProgress is called below, so each setProgress calls
        // onProgressChanged, which uses updatePreview. All the views must therefore be found
        // before the first setProgress.
        alphaBar.setOnSeekBarChangeListener(this);
        redBar = (SeekBar)v.findViewById(BaseResources.BaseIds.SeekBarRed);
        redBar.setOnSeekBarChangeListener(this);
        greenBar = (SeekBar)v.findViewById(BaseResources.BaseIds.SeekBarGreen);
        greenBar.setOnSeekBarChangeListener(this);
        blueBar = (SeekBar)v.findViewById(BaseResources.BaseIds.SeekBarBlue);
        blueBar.setOnSeekBarChangeListener(this);
        alphaText = (TextView) v.findViewById(BaseResources.BaseIds.AlphaTextView);
        redText = (TextView) v.findViewById(BaseResources.BaseIds.RedTextView);
        greenText = (TextView) v.findViewById(BaseResources.BaseIds.GreenTextView);
        blueText = (TextView) v.findViewById(BaseResources.BaseIds.BlueTextView);
        colorView = (ViewColor)v.findViewById(BaseResources.BaseIds.ColorView);
        // The stored color is split into its four channels to set the bars. For example,
        // 0x80FF0000 gives 128, 255, 0, 0.
        alphaBar.setProgress(Color.alpha(getStoredColor()));
        redBar.setProgress(Color.red(getStoredColor()));
        greenBar.setProgress(Color.green(getStoredColor()));
        blueBar.setProgress(Color.blue(getStoredColor()));
        alphaText.setText(alphaLabel + Color.red(getStoredColor()));
        redText.setText(redLabel + Color.red(getStoredColor()));
        greenText.setText(greenLabel + Color.green(getStoredColor()));
        blueText.setText(blueLabel + Color.blue(getStoredColor()));
        // This sets the texts again from the bars, so the labels end up matching the bar values.
        this.updatePreview();
    }

    /**
     * This will be called when the view is added to its parent view and this preference view is
     * bound to some data.
     */
    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        indicatorView = view.findViewById(BaseResources.BaseIds.indicator);
        // The row indicator shows the stored color, not the color being edited in the dialog.
        indicatorView.setBackgroundColor(this.getStoredColor());
    }

    /**
     * Called when a dialog button is clicked. Stores the values in the color bars for the
     * positive button, or the default value of the preference for the neutral button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if(which == DialogInterface.BUTTON_POSITIVE){
            // The color is saved only on the positive button; cancelling leaves the stored color
            // as it was.
            this.storeColor(Color.argb(alphaBar.getProgress(), redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress()));
            indicatorView.setBackgroundColor(this.getStoredColor());
        }
        else if(which == DialogInterface.BUTTON_NEUTRAL){ //Default
            // The default is read from the preferences XML, choosing the pro or the standard
            // resource through BuildFlags.
            String xmlDefault = PreferenceBackupReader.getDefaultValue(getContext(), ArgbDialogPreference.class.getName(),
                    getKey(), BuildFlags.isPro() ? BaseResources.XmlResources.propreferences : BaseResources.XmlResources.preferences);
            // If no default is found, nothing is changed. Otherwise the text is parsed as a
            // decimal int, and text that is not a number throws NumberFormatException.
            if(xmlDefault != null){
                storeColor(Integer.parseInt(xmlDefault));
                indicatorView.setBackgroundColor(getStoredColor());
            }
        }
    }

    /**
     * Returns the preference's default integer value, or -1 if none is set.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An XML default missing or unreadable as an int gives -1, which as ARGB is opaque white,
        // 0xFFFFFFFF.
        return a.getInt(index, -1);
    }

    /**
     * Prepares the dialog builder, adding the neutral button that restores the default.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // This listener handles the neutral button in onClick.
        builder.setNeutralButton(BaseResources.BaseStrings.dialog_button_default, this);
    }

    /**
     * This runs for both user drags and setProgress calls, so the preview follows both.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updatePreview();
    }

    /**
     * Sets {@link #defaultValue}: {@code 0} when restoring, otherwise the given default value,
     * which is also stored.
     *
     * @param restoreValue
     *      Whether a value should be restored to this view.
     * @param defaultValue
     *      The default value for this view; may be a {@link java.lang.Integer}.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        int color;
        // When restoring, the default becomes 0 and the stored color is left untouched.
        if(restoreValue) color = 0;
        else{
            // Without restoring, defaultValue must be a non-null Integer, and it overwrites any
            // color already stored under the key.
            color = (Integer)defaultValue;
            this.storeColor(color);
        }
        this.defaultValue = color;
    }

    /**
     * Only progress changes matter, so the start and stop of touch tracking are ignored.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

}
