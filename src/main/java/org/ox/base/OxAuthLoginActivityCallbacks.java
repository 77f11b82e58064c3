package org.ox.base;

import android.app.Activity;
import android.view.View;

/**
 * 授权页回调：授权页生命周期、布局加载和用户操作的通知。
 * 布尔型回调返回 true 表示由调用方自行处理，返回 false 则继续执行 SDK 的默认行为。
 */
public abstract class OxAuthLoginActivityCallbacks {

    /**
     * 授权页布局加载完成，可在 contentView 中添加自定义控件
     */
    public abstract void onLayoutCompleted(Activity activity, View contentView);

    /**
     * 授权页布局加载失败
     */
    public abstract void onLayoutError(String errCode, Exception e);

    /**
     * Lifecycle hooks are no-ops by default; override only the ones needed.
     */
    public void onActivityCreated(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * 用户操作
     *
     * @param type 1 点击登录按钮（code: 是否已勾选），2 勾选框变化（code: 是否勾选），3 点击协议（code: 协议序号，data: 链接）
     * @return true 拦截默认行为（未勾选提示、打开协议页）
     */
    public boolean oxActionUsersInteract(int type, int code, String data) {
        // Default false keeps the SDK behaviour: the unchecked prompt and opening the agreement
        // page.
        return false;
    }

    /**
     * 点击登录按钮（已勾选协议）
     */
    public void onClickLoginListener() {
    }

    /**
     * 开始登录
     *
     * @return true 使用自定义加载动画，不显示默认动画
     */
    public boolean onStartLoginLoading(Activity activity) {
        // Default false lets the SDK show its own loading animation.
        return false;
    }

    /**
     * 停止登录
     *
     * @return true 自行停止自定义加载动画
     */
    public boolean onStopLoginLoading() {
        // Default false lets the SDK stop its own animation.
        return false;
    }
}
