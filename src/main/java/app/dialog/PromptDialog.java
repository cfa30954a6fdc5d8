/*
 * Wraps an Android Dialog whose layout and looked-up views depend on the chosen Type. The
 * constructor picks the layout, finds the views, applies title, message, cancelable flag and
 * typeface, then wires click listeners that forward to the confirm and cancel callbacks. Views a
 * type lacks stay null and the view setters skip them. Buttons are configured after construction,
 * and show() hides the cancel controls unless a cancel action was registered.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * 自定义样式的dialog,可指定其标题、信息，还可指定字体
 */
public class PromptDialog {
    private Dialog dialog;

    //标题
    private TextView titleView;

    //信息文字
    private TextView messageView;

    //进度条
    private ProgressBar progressBar;

    //输入框
    private EditText inputView;

    //确定按钮
    private TextView confirmView;

    //取消按钮
    private TextView cancelView;

    //分隔线
    private View dividerView;

    /**
     * Set only by setCancelButton with a non-null callback; show() reads it to keep or hide the
     * cancel button and divider.
     */
    private boolean hasCancelAction;

    //弹框的类型
    private Type type;

    /**
     * Applied by findViews only for INPUT dialogs, and only when non-empty.
     */
    private String defaultText;

    /**
     * Read by the click listeners at click time; null makes a click do nothing.
     */
    private PromptCallback confirmCallback;
    private PromptCallback cancelCallback;

    /**
     * The layout must be set before findViews, and findViews must run before the title, message
     * and typeface setters and setupListeners, which all act on the found views.
     */
    public PromptDialog(Context context, final Type type, String title, String message, boolean autoDismiss, Typeface typeface, boolean cancelable, String defaultText) {
        this.defaultText = defaultText;
        this.hasCancelAction =false;
        dialog = new Dialog(context);

        // Stored before the layout is chosen because findViews branches on it; the choice below
        // falls back to layoutInput for any type other than NORMAL, PROGRESS and PIC.
        this.type=type;
        //设置布局
        dialog.setContentView(type  == Type.NORMAL ? LayoutIds.layoutNormal :
                type  == Type.PROGRESS ? LayoutIds.layoutProgress :
                        type  == Type.PIC ? LayoutIds.layoutPic : LayoutIds.layoutInput);

        //设置对话框背景透明
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        findViews();
        dialog.setCancelable(cancelable);
        setTitle(title);//设置标题

        setMessage(message);//设置信息

        applyDismissOption(autoDismiss);//设置dialog消失的模式

        applyTypeface(typeface);//设置字体

        setupListeners();

    }

    /**
     * Callbacks are looked up when clicked, so ones assigned later by setConfirmButton or
     * setCancelButton still apply; PROGRESS dialogs get no listeners since no buttons are found
     * for them.
     */
    private void setupListeners() {
        if(confirmView!=null) {
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(confirmCallback != null){
                        confirmCallback.onClick(PromptDialog.this);
                    }
                }
            });
        }
        if(cancelView!=null) {
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cancelCallback != null) {
                        cancelCallback.onClick(PromptDialog.this);
                    }
                }
            });
        }
    }

    private void findViews() {
        // PIC uses the same views as NORMAL; PROGRESS has no buttons or divider and INPUT no
        // message view, so those fields stay null.
        if (type == Type.NORMAL || type  == Type.PIC) {
            titleView = (TextView) dialog.findViewById(Ids.titleId);

            messageView = (TextView) dialog.findViewById(Ids.messageId);

            confirmView = (TextView) dialog.findViewById(Ids.confirmId);

            cancelView = (TextView) dialog.findViewById(Ids.cancelId);

            dividerView = dialog.findViewById(Ids.dividerId);

        } else if (type  == Type.PROGRESS) {
            titleView = (TextView) dialog.findViewById(Ids.titleId);

            messageView = (TextView) dialog.findViewById(Ids.messageId);

            progressBar = (ProgressBar) dialog.findViewById(Ids.progressId);

        } else if (type == Type.INPUT) {

            titleView = (TextView) dialog.findViewById(Ids.titleId);

            inputView = (EditText) dialog.findViewById(Ids.inputId);

            confirmView = (TextView) dialog.findViewById(Ids.confirmId);

            cancelView = (TextView) dialog.findViewById(Ids.cancelId);

            dividerView = dialog.findViewById(Ids.dividerId);

            // A null or empty defaultText leaves the field as the layout defines it.
            if (!TextUtils.isEmpty(defaultText)) {
                inputView.setText(defaultText);
            }

        }
    }

    /**
     * 自动dismiss的选项目前不做处理
     */
    private void applyDismissOption(boolean autoDismiss){
    }

    /**
     * 设置取消按钮的文字
     */
    private void setCancelText(String cancelText){
        if(cancelView!=null){
            cancelView.setText(cancelText);
        }
    }

    /**
     * 设置确定按钮的文字
     */
    private void setConfirmText(String confirmText){
        if(confirmView!=null){
            confirmView.setText(confirmText);
        }
    }

    /**
     * 是否要修改对话框的字体
     */
    private void applyTypeface(Typeface typeface){
        // A null typeface keeps the layout fonts; the input field is never restyled.
        if(typeface!=null){
            if(titleView!=null){
                titleView.setTypeface(typeface);
            }
            if(messageView!=null){
                messageView.setTypeface(typeface);
            }
            if(confirmView!=null){
                confirmView.setTypeface(typeface);
            }
            if(cancelView!=null){
                cancelView.setTypeface(typeface);
            }
        }
    }

    public void dismiss(){
        dialog.dismiss();
    }

    public String getInputText() {
        // Types without an input field return an empty string, so callers need no null check.
        return inputView != null ? inputView.getText().toString() : "";
    }

    public void setProgressMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    /**
     * A null callback changes nothing, so hasCancelAction stays false and show() hides the cancel
     * controls; otherwise the callback is stored, the dialog dismissed, the action marked and the
     * label set.
     */
    public void setCancelButton(String title, PromptCallback callback){
        if (callback != null) {
            this.cancelCallback = callback;
            dismiss();
            hasCancelAction = true;
            setCancelText(title);
        }
    }

    /**
     * Unlike setCancelButton this runs even for a null callback, which leaves confirm clicks doing
     * nothing.
     */
    public void setConfirmButton(String title, PromptCallback callback){
        this.confirmCallback = callback;
        dismiss();
        setConfirmText(title);
    }

    public void setProgress(int value) {
        if (progressBar != null) {
            progressBar.setProgress(value);
        }
    }

    public void setMessage(String message) {
        if (messageView != null) {
            // Null or empty hides the view; the other branch sets text without changing
            // visibility.
            if (TextUtils.isEmpty(message)) {
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setText(message);
            }
        }
    }

    /**
     * interval fires its first tick after delayedSeconds and take(1) stops it there, so 3
     * dismisses once after three seconds on the main thread; errors reach the empty consumer.
     */
    public void dismissDelayed(int delayedSeconds) {
        Observable
                .interval(delayedSeconds, delayedSeconds, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .take(1L)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {

                    }
                });
    }

    /**
     * 设置标题
     */
    public void setTitle(String title){
        if(titleView!=null){
            if(!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }else{
                titleView.setVisibility(View.GONE);
            }
        }
    }

    public void show(){
        // Without a cancel action the cancel button is hidden when a confirm view exists and the
        // divider whenever present, leaving only confirm.
        if(!hasCancelAction){
            if(confirmView!=null) {
                //没有取消按钮时，隐藏它们
                cancelView.setVisibility(View.GONE);
            }
            if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
            }
        }

        dialog.show();
    }

    /**
     * 弹框的类型
     */
    public enum Type {
        PROGRESS,
        NORMAL,
        PIC,
        INPUT
    }
}
