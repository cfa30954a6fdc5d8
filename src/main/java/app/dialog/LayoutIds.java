/*
 * Layout resource ids PromptDialog picks from by dialog Type, kept as plain int constants.
 */
package app.dialog;

/**
 * 各种弹窗使用的布局文件(layout)
 */
public final class LayoutIds {
    //不同的布局类型
    public static final int layoutProgress = 2131492894;

    public static final int layoutNormal = 2131492895;

    public static final int layoutInput = 2131492935;

    public static final int layoutPic = 2131492942;
}
