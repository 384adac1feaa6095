/*
 * Holds the launcher's user settings, with a default for each one, as a bean that Jackson fills
 * from JSON. Jackson takes property names from the setter names, so setNavigation_alignment
 * matches the key "navigation_alignment". JSON keys with no matching setter or public field are
 * ignored. Most settings are public fields that callers read directly. The alignment is kept
 * private as a string and exposed only through isAlignedBottom and getGravity. The sensor settings
 * arrive as a JSON string and are parsed by their setter.
 */
package jp.selmelor.volumekeylauncher.preference.settings;

import android.view.Gravity;

import jp.selmelor.library.json.JsonUtils;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.model.SensorSettings;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Without ignoreUnknown, any extra key in the stored JSON would make deserialization fail instead
 * of being skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LauncherSettings {
    // Misc
    private boolean notification = true;
    public boolean calling = true;
    public boolean wakeup = false;
    public SensorSettings wakeupSaving = null;
    public int timeoutClick = 500;
    public int timeoutLongClick = 500;
    public boolean vibration = false;

    // Navigation
    public boolean navigation = true;
    /**
     * The default is read from a string resource through App.getContext(), so the context must be
     * ready whenever an instance is built, including during deserialization.
     */
    private String navigationAlignment = App.getContext().getString(R.string.value_bottom);
    /**
     * Colors are packed ARGB ints, with the top byte as alpha; for example 0xC8 means 200 of 255,
     * which is partly transparent.
     */
    public int navigationTitleBgColor = 0xC8143CF0,
            navigationTitleFontColor = 0xFFFFFFFF,
            navigationBgColor = 0xC864AAF0,
            navigationFontColor = 0xFFFFFFFF,
            navigationBorderColor = 0xFFFFFFFF,
            navigationPerformFontColor = 0xC8143CF0;
    public int navigationDelayClose = 500;

    // Touchpad
    public boolean touchpadExtendedDetection = false;
    public int touchpadSpeed = 20,
            touchpadFrameColor = 0x6496AFC8,
            touchpadFrameColorSelected = 0xFFFF0000;
    public int
            touchpadFrameWidth = 2;

    /**
     * Only the exact bottom resource string counts as bottom; any other stored string means top.
     */
    public final boolean isAlignedBottom() {
        return navigationAlignment.equals(App.getContext().getString(R.string.value_bottom));
    }

    /**
     * For example, "bottom" gives Gravity.BOTTOM, and any other string gives Gravity.TOP.
     */
    public final int getGravity() {
        return isAlignedBottom() ? Gravity.BOTTOM : Gravity.TOP;
    }


    public void setCalling(boolean calling) {
        this.calling = calling;
    }

    public void setNavigation(boolean navigation) {
        this.navigation = navigation;
    }

    public void setNavigation_alignment(String navigationAlignment) {
        this.navigationAlignment = navigationAlignment;
    }

    public void setNavigation_bg_color(int navigationBgColor) {
        this.navigationBgColor = navigationBgColor;
    }

    public void setNavigation_border_color(int navigationBorderColor) {
        this.navigationBorderColor = navigationBorderColor;
    }

    public void setNavigation_delay_close(int navigationDelayClose) {
        this.navigationDelayClose = navigationDelayClose;
    }

    public void setNavigation_font_color(int navigationFontColor) {
        this.navigationFontColor = navigationFontColor;
    }

    public void setNavigation_perform_font_color(int navigationPerformFontColor) {
        this.navigationPerformFontColor = navigationPerformFontColor;
    }

    public void setNavigation_title_bg_color(int navigationTitleBgColor) {
        this.navigationTitleBgColor = navigationTitleBgColor;
    }

    public void setNavigation_title_font_color(int navigationTitleFontColor) {
        this.navigationTitleFontColor = navigationTitleFontColor;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public void setTimeout_click(int timeoutClick) {
        this.timeoutClick = timeoutClick;
    }

    public void setTimeout_long_click(int timeoutLongClick) {
        this.timeoutLongClick = timeoutLongClick;
    }

    public void setTouchpad_extended_detection(boolean touchpadExtendedDetection) {
        this.touchpadExtendedDetection = touchpadExtendedDetection;
    }

    public void setTouchpad_frame_color(int touchpadFrameColor) {
        this.touchpadFrameColor = touchpadFrameColor;
    }

    public void setTouchpad_frame_color_selected(int touchpadFrameColorSelected) {
        this.touchpadFrameColorSelected = touchpadFrameColorSelected;
    }

    public void setTouchpad_frame_width(int touchpadFrameWidth) {
        this.touchpadFrameWidth = touchpadFrameWidth;
    }

    public void setTouchpad_speed(int touchpadSpeed) {
        this.touchpadSpeed = touchpadSpeed;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public void setWakeup(boolean wakeup) {
        this.wakeup = wakeup;
    }

    /**
     * The JSON value is a string holding nested JSON, which is parsed here into a SensorSettings
     * object rather than mapped directly.
     */
    public void setWakeup_saving(String wakeupSaving) {
        this.wakeupSaving = JsonUtils.fromJson(wakeupSaving, SensorSettings.class);
    }
}
