/*
 * Collects dialog settings through chained setters, each returning this, and turns them into a
 * PromptDialog in build(). Defaults are type NORMAL, not cancelable, no auto-dismiss and null
 * texts and callbacks; typeface has no setter, so it stays null and the layout fonts are kept.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Typeface;

public class PromptDialogBuilder {

    private final Context context;

    /**
     * A null type passed to setType selects the input layout in PromptDialog but finds no views.
     */
    private PromptDialog.Type type = PromptDialog.Type.NORMAL;
    private String title, message;
    private PromptCallback confirmCallback, cancelCallback;
    private String confirmText, cancelText, inputText;
    private boolean autoDismiss, cancelable;
    private Typeface typeface;

    public PromptDialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Each call makes a new dialog from the current settings, with inputText as the default input.
     * A null cancel callback leaves the cancel action unregistered, while the confirm settings are
     * applied even when null.
     */
    public PromptDialog build() {
        PromptDialog promptDialog = new PromptDialog(context, type, title, message, autoDismiss, typeface, cancelable, inputText);
        promptDialog.setCancelButton(cancelText, cancelCallback);
        promptDialog.setConfirmButton(confirmText, confirmCallback);
        return promptDialog;
    }

    /**
     * 是否自动dismiss,默认为假
     */
    public PromptDialogBuilder setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    /**
     * 设置返回键是否可以取消，默认为false
     */
    public PromptDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * 设置输入框的默认输入值
     */
    public PromptDialogBuilder setInputText(String inputText) {
        this.inputText = inputText;
        return this;
    }

    /**
     * 设置取消操作
     */
    public PromptDialogBuilder setCancelButton(String text, PromptCallback callback) {
        this.cancelCallback = callback;
        this.cancelText = text;
        return this;
    }

    /**
     * 设置确认操作
     */
    public PromptDialogBuilder setConfirmButton(String text, PromptCallback callback) {
        this.confirmCallback = callback;
        this.confirmText = text;
        return this;
    }

    /**
     * 弹窗的类型
     */
    public PromptDialogBuilder setType(PromptDialog.Type type) {
        this.type = type;
        return this;
    }


    /**
     * 设置信息
     */
    public PromptDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * 设置标题
     */
    public PromptDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }
}
