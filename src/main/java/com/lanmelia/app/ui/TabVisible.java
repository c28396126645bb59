package com.lanmelia.app.ui;

/**
 * tab 级 Fragment 可选实现：tab 变为可见时回调 onTabVisible()。
 */
public interface TabVisible {
    /**
     * Can run each time the tab is shown, so it should tolerate repeated calls.
     */
    void onTabVisible();
}
