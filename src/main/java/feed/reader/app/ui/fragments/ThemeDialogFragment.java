/*
 * Single-choice dialog of every Theme, with the stored theme checked. A tap closes it, and only a
 * different choice is tracked and stored.
 */
package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.enums.EventAction;
import feed.reader.app.enums.EventCategory;
import feed.reader.app.enums.Theme;
import feed.reader.app.utils.PrefUtils;

import timber.log.Timber;

/**
 * Lists the themes by title. Picking another theme stores it, and MainActivity's preference
 * listener restarts the activity in it.
 */
public class ThemeDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Theme[] themes = Theme.values();
        String[] titles = new String[themes.length];
        // If the stored name matches no theme, for example when nothing is stored, the first theme
        // is shown as checked.
        int checkedItem = 0;
        String current = PrefUtils.getAppTheme();
        for (int i = 0; i < themes.length; i++) {
            titles[i] = getString(themes[i].getTitle());
            if (themes[i].name().equals(current)) {
                checkedItem = i;
            }
        }

        // A final copy is needed so the anonymous listener can compare against the initial choice.
        final int selected = checkedItem;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_theme_title);
        builder.setSingleChoiceItems(titles, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any tap closes the dialog at once, so there is no separate confirm button.
                dialog.dismiss();
                // Tapping the theme that is already checked stores nothing, so no restart is
                // triggered.
                if (which != selected) {
                    try {
                        MyApplication.getInstance().trackEvent(EventCategory.ThemeDialog.name(),
                                EventAction.onClick.name(), themes[which].name());
                    } catch (Exception e) {
                        Timber.e("onClick() error= %s", e.getMessage());
                    }

                    PrefUtils.setAppTheme(themes[which]);
                }
            }
        });
        // Cancel only dismisses the dialog, leaving the stored theme unchanged.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
