/*
 * Positive action for deletePattern's default-profile warning: opens the pattern choice for the
 * default toggle, which reassigns it and then deletes patternId.
 */
package jp.selmelor.volumekeylauncher.dialog;

import android.content.DialogInterface;

import jp.selmelor.volumekeylauncher.data.SystemValues;

/*package*/ final class PatternDeleteListener implements DialogInterface.OnClickListener {
    private final long patternId;
    /*package*/ PatternDeleteListener(long patternId) {
        this.patternId = patternId;
    }
    @Override public final void onClick(DialogInterface dialog, int which) {
        DialogHelper.showPatternChoiceDialog(null
                , DialogHelper.toggles.get(SystemValues.defaultValue), patternId);
    }
}
