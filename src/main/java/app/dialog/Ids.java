/*
 * Constants naming the view ids of the dialog layouts (title, message, confirm, cancel, divider,
 * progress, input), each equal to its R.id value.
 */
package app.dialog;

import com.pelvetia.acesoft.R;

/**
 * 各种弹窗布局里的控件id(view)
 */
public final class Ids {
    public static final int titleId = R.id.dialog_title;

    public static final int messageId = R.id.dialog_message;

    public static final int confirmId = R.id.dialog_confirm;

    public static final int cancelId = R.id.dialog_cancel;

    public static final int dividerId = R.id.dialog_divider;

    public static final int progressId = R.id.dialog_progress;

    public static final int inputId = R.id.dialog_input;
}
