package org.ox.auth.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingFormatArgumentException;

import org.ox.base.OxAuthLoginActivityCallbacks;
import org.ox.base.OxLoginThemeConfig;
import org.ox.base.OxLoginThemeConfig.Clause;
import org.ox.animation.ViewFader;
import org.ox.carrier.auth.BaseAuth;
import org.ox.carrier.auth.CmccOneKeyProvider;
import org.ox.carrier.auth.UnicomAuthProvider;
import org.ox.sdk.log.Logger2;
import org.ox.ui.statusbar.DensityUtil;
import org.ox.ui.statusbar.ReflectUtil;
import org.ox.ui.statusbar.ResourceUtils;
import org.ox.ui.statusbar.StatusBarUtils;

/**
 * 登录页面生命周期监听类
 */
public class LoginAuthController implements Application.ActivityLifecycleCallbacks, ComponentCallbacks, View.OnClickListener {

    // 当前认证Activity实例
    private Activity activity;

    // 回调监听（外部）
    private OxAuthLoginActivityCallbacks authCallbacks = null;

    // Application级别的生命周期监听器
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = null;

    // Application级别的组件回调监听器（如配置变化）
    private ComponentCallbacks componentCallbacks = null;

    // 当前Context（通常是Activity）
    private Context context;

    // 当前登录对应的手机号
    private String phoneNumber;

    // 当前认证任务ID
    private String taskId;

    // 当前运营商类型（如：移动、联通、电信）
    private String operatorType;

    // UI对象封装（布局资源ID获取器）
    private ResourceUtils configHelper = null;
    private View rootView;  //页面根布局
    /**
     * Created fresh by startLoadingAnimation and hidden then dropped by resetState, so it is null
     * whenever no default animation has been started since the last reset.
     */
    private ViewFader loadingAnimator; //动画加载
    /**
     * Created once and installed on every login window in setupLayout; it reads the activity field
     * at event time, so it follows whichever page is current.
     */
    private WindowCallbackProxy windowCallback;  //窗口事件拦截
    /**
     * Built lazily against the current activity and cleared in onActivityDestroyed, so each new
     * page gets its own button.
     */
    private Button dummyButton;  //占位

    // UI组件
    private TextView phoneView;
    private TextView titleText;
    private TextView loginButtonText;
    private TextView sloganView;
    private TextView agreementView;
    private ImageView logoView;
    private ImageView loadingView;
    private View returnButton;
    private ViewGroup loginButtonLayout;
    private ViewGroup titleLayout;
    /**
     * May be null when the inflated layout has no view of that name; applyTheme checks for that
     * before setting its background, and the dialog branches of applyCustomViews post to it.
     */
    private ViewGroup dialogLayout;
    /**
     * Its checked state gates the login button in onClick; changes are mirrored into the theme
     * config so a rebuilt layout restores the same state.
     */
    private CheckBox privacyCheckBox;

    // 自定义View参数缓存（如坐标、margin、尺寸）
    private Map<String, MarginConfig> customViewParams;

    // 状态标志
    // 是否正在登录中（用于防止重复点击）
    private boolean loginInProgress = false;
    // 加载动画是否已被停止
    private boolean loadingStopped = false;
    // 自定义View是否已加载
    private int customViewLoaded = 0;

    // 单例实例
    private static LoginAuthController instance;

    // 屏幕宽高（单位：像素）
    int screenWidth = 0;
    /**
     * Both are filled once, on the first applyCustomViews, as the short and long side of the
     * display, so they do not swap on rotation; for example a 2340x1080 landscape reading still
     * gives width 1080 and height 2340.
     */
    int screenHeight = 0;

    // 上次点击协议文字的时间（防止频繁点击）
    private long lastClauseClickTime = 0;

    /**
     * Private so the only instance comes from getInstance.
     */
    private LoginAuthController() {
    }

    /**
     * 获取单例。防止多线程下实例被重复创建，确保全局唯一性
     */
    synchronized public static LoginAuthController getInstance() {
        // Lazy creation under the class lock, so two threads calling at once still receive the
        // same object.
        if (instance == null) {
            instance = new LoginAuthController();
        }
        return instance;
    }

    /**
     * 绑定context
     */
    void attachContext(Context mContext) {
        // 持有的Context
        context = new WeakReference<>(mContext).get();
        // ResourceUtils is built once from the first context passed in; later calls reuse it for
        // every id lookup by name.
        if (configHelper == null) {
            configHelper = new ResourceUtils(mContext);
        }
        // 注册 Activity 生命周期回调
        if (activityLifecycleCallbacks == null) {
            // The controller itself is the callback object; on a repeat call it is unregistered
            // first so the application never holds it twice, which would deliver each lifecycle
            // event twice.
            activityLifecycleCallbacks = this;
        } else {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
        // 每次都重新注册
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        // 注册 Component（如配置变化监听）
        if (componentCallbacks == null) {
            // Same unregister-then-register pattern for configuration callbacks, keeping exactly
            // one registration however often attachContext runs.
            componentCallbacks = this;
        } else {
            context.getApplicationContext().unregisterComponentCallbacks(componentCallbacks);
        }
        context.getApplicationContext().registerComponentCallbacks(componentCallbacks);

        // 设置默认空回调
        if (authCallbacks == null) {
            // A no-op callback keeps the many authCallbacks calls working until setAuthCallbacks
            // supplies a real one.
            authCallbacks = new EmptyCallbacks();
        }
    }

    // 获取窗口事件代理，用于拦截键盘、触摸等事件
    private WindowCallbackProxy getWindowCallback() {
        if (windowCallback == null) {
            windowCallback = new WindowCallbackProxy();
        }
        return windowCallback;
    }

    // 外部设置生命周期回调监听器
    void setAuthCallbacks(OxAuthLoginActivityCallbacks callbacks) {
        // Replaces the EmptyCallbacks default; null may be stored here, which is why call sites
        // check authCallbacks before use.
        this.authCallbacks = callbacks;
    }

    // 获取一个隐藏的 Button，用于模拟点击事件
    private Button getDummyButton() {
        if (dummyButton == null) {
            // Built against the activity current at first use; simulateCmccLogin passes it to that
            // page's own click listener.
            dummyButton = new Button(activity);
            dummyButton.setId(0x4444);
        }
        return dummyButton;
    }

    /**
     * 判断当前是否为认证 Activity。可在这里扩展第三方运营商页面
     */
    private boolean isAuthActivity(Activity activity) {
        // True when the activity's class is exactly one of five known login pages; each check
        // loads the class by name, so a page whose SDK is not bundled is simply never matched. A
        // null activity yields false from every check.
        return (isTelecomAuthActivity(activity)
                || isCmccAuthActivity(activity)
                || isOxLoginActivity(activity)
                || isCuccAuthActivity(activity)
                || isCtcAuthActivity(activity));
    }

    // 判断是否为电信认证页面
    private boolean isTelecomAuthActivity(Activity activity) {
        String className = "cn.com.chinatelecom.account.sdk.ui.AuthActivity";

        // Class.forName throws ClassNotFoundException when that SDK is absent from the app; it is
        // logged at debug level and the method answers false. Comparing with equals means
        // subclasses of the page do not match.
        try {
            // 获取电信认证 Activity 的类对象
            Class<?> clazz = Class.forName(className);

            // 判断当前 Activity 是否为该类实例
            if (activity != null && activity.getClass().equals(clazz)) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.debug("class not found: " + e.getMessage());
        }

        return false;
    }

    // 判断是否为移动认证页面
    private boolean isCmccAuthActivity(Activity activity) {
        String className = "com.cmic.sso.sdk.activity.LoginAuthActivity";
        // Same exact-class test as the other page checks, returning false when the class cannot be
        // loaded.
        try {
            // 获取移动认证 Activity 的 Class 对象
            Class<?> clazz = Class.forName(className);

            // 判断当前 Activity 是否为该类实例
            if (activity != null && activity.getClass().equals(clazz)) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.debug("class not found: " + e.getMessage());
        }
        return false;
    }

    // 联通认证
    private boolean isCuccAuthActivity(Activity activity) {
        String className = "com.sdk.mobile.manager.login.cucc.OauthActivity";
        try {
            Class<?> clazz = Class.forName(className);
            if (activity != null && activity.getClass().equals(clazz)) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.debug("class not found: " + e.getMessage());
        }
        return false;
    }

    // 电信认证
    private boolean isCtcAuthActivity(Activity activity) {
        String className = "com.sdk.mobile.manager.login.ctc.OauthActivityCtc";
        try {
            Class<?> clazz = Class.forName(className);
            if (activity != null && activity.getClass().equals(clazz)) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.debug("class not found: " + e.getMessage());
        }
        return false;
    }

    // 判断是否为OX自定义页面
    private boolean isOxLoginActivity(Activity activity) {
        String className = "org.ox.base.OxLoginActivity";

        try {
            // 获取目标 Activity 类对象
            Class<?> oxloginclazz = Class.forName(className);

            // 判断当前页面是否为 OxLoginActivity
            if (activity != null && activity.getClass().equals(oxloginclazz)) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            Logger2.debug("class not found: " + e.getMessage());
        }

        return false;
    }

    /**
     * 多种方式初始化手机号
     */
    private void initPhoneNumber(Activity activity) {

        // Reads operator type and task id from the launching intent, then fills phoneNumber in a
        // way that depends on which page is showing. Any exception ends the lookup and is reported
        // through onLayoutError, leaving whatever was assigned before it.
        try {
            // 获取运营商和任务ID
            operatorType = activity.getIntent().getStringExtra("operator_type");
            taskId = activity.getIntent().getStringExtra("taskId");

            if (isCmccAuthActivity(activity) || isOxLoginActivity(activity)) {
                // 移动 或 自定义页面
                if (operatorType == null) {
                    // These pages default to operator type "1" when the intent carries none,
                    // matching the same default applied in onClick.
                    operatorType = "1";
                }

                if (activity.getIntent().getExtras() != null) {
                    phoneNumber = activity.getIntent().getExtras().getString("securityphone");
                    // When the extras hold no non-empty number, the page's declared field n is
                    // read reflectively and its toString is used if non-empty; failures there are
                    // only printed.
                    if (TextUtils.isEmpty(phoneNumber)) {
                        try {
                            Field field = activity.getClass().getDeclaredField("n");
                            field.setAccessible(true);
                            if (field.get(activity) != null) {
                                String obj = field.get(activity).toString();
                                if (!TextUtils.isEmpty(obj)) {
                                    phoneNumber = obj;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (isTelecomAuthActivity(activity)) {
                // 电信登录
                TextView mobileNumberText = activity.findViewById(configHelper.getViewId("umcsdk_mobile_number"));
                // The page's own service checkbox is ticked and the number copied from its mobile
                // number TextView; this has to happen before setupLayout replaces the page's
                // content view.
                CheckBox service_checkbox = activity.findViewById(configHelper.getViewId("umcsdk_service_checkbox"));
                service_checkbox.setChecked(true);
                phoneNumber = mobileNumberText.getText().toString();
                operatorType = "2";
            } else if (isCuccAuthActivity(activity)) {
                // 联通登录
                operatorType = "3";  //运营商
                // getMobile is called reflectively; a failed call gives null, which becomes an
                // empty string rather than null.
                Object mMobileNumber =  invokeLoginMethod(activity, "getMobile");  //手机号提取
                phoneNumber = mMobileNumber != null ? String.valueOf(mMobileNumber) : "";
            } else if (isCtcAuthActivity(activity)) {
                // 电信登录
                operatorType = "2";  //运营商
                Object mMobileNumber = invokeLoginMethod(activity, "getMobile");  //手机号提取
                phoneNumber = mMobileNumber != null ? String.valueOf(mMobileNumber) : "";
            }
        } catch (Exception e) {
            authCallbacks.onLayoutError(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only login pages are handled; every other activity in the app passes through untouched.
        if (isAuthActivity(activity)) {
            try {
                Logger2.debug("AuthLoginActivity", activity + "--->onActivityCreated.");

                // 通过弱引用获取 Activity
                this.activity = new WeakReference<>(activity).get();

                // Clears in-progress and loading flags left from an earlier login so the new page
                // starts idle.
                resetState(); // 重置登录状态

                if (authCallbacks != null) {
                    authCallbacks.onActivityCreated(this.activity);
                }
            } catch (Throwable e) {
                if (authCallbacks != null) {
                    authCallbacks.onLayoutError(e.getMessage(), new Exception(e));
                }
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // 判断当前 Activity 是否为授权页面，如果不是则不处理 ，只监听当前Activity
        if (isAuthActivity(activity)) {
            try {
                Logger2.info("AuthLoginActivity", activity + "--->onActivityStarted.");
                // 通过弱引用获取 Activity
                this.activity = new WeakReference<>(activity).get();

                // 回调通知 UI 层：授权页面已启动
                if (authCallbacks != null) {
                    authCallbacks.onActivityStarted(this.activity);
                }

                // 设置进入动画
                OxLoginThemeConfig config = LoginManager.getInstance().getThemeConfig();
                // The opening transition is applied while the page starts, using the enter and
                // exit animation ids from the theme.
                if (config.isSetStartActivityTransition()) {
                    activity.overridePendingTransition(config.getStartEnterAnim(), config.getStartExitAnim());
                }
            } catch (Throwable e) {
                // 捕获异常并回调错误信息
                if (authCallbacks != null) {
                    authCallbacks.onLayoutError(e.getMessage(), new Exception(e));
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // 判断当前 Activity 是否为授权页面，如果不是则不处理 ，只监听当前Activity
        if (isAuthActivity(activity)) {
            // Runs on every resume, so the number is re-read and the whole content view is rebuilt
            // each time the page returns to the front; initPhoneNumber goes first because one
            // branch reads the page's original views and bindViews displays phoneNumber.
            try {
                Logger2.info("AuthLoginActivity", activity + "--->onActivityResumed.");
                // 通过弱引用获取 Activity
                this.activity = new WeakReference<>(activity).get();
                // 初始化手机号
                initPhoneNumber(activity);
                // 加载布局
                setupLayout(this.activity);
                if(authCallbacks != null){
                    authCallbacks.onActivityResumed(this.activity);
                }
            } catch (Throwable e) {
                if (authCallbacks != null) {
                    authCallbacks.onLayoutError(e.getMessage(), new Exception(e));
                }
            }
        }
    }

    private void setupLayout(Activity activity) {

        // 设置自定义的WindowCallback，可用于拦截事件等
        Window window = activity.getWindow();
        // The proxy replaces the window's callback so the back key can cancel login while other
        // events still reach the activity; it is installed before the try so it is in place even
        // if inflation fails.
        window.setCallback(getWindowCallback());

        try {
            // 获取主题配置
            OxLoginThemeConfig config = LoginManager.getInstance().getThemeConfig();
            int windowModel = config.getAuthWindowModel();// 获取窗口模式（全屏 or 对话框）
            // The full-screen layout is the default; dialog mode uses the dialog layout unless the
            // theme supplies its own layout resource, and any other window model keeps the
            // default.
            int authResId = configHelper.getLayoutId("umcsdk_login_auth");// 默认布局
            // 根据配置选择不同的布局文件
            if (windowModel == OxLoginThemeConfig.WINDOW_MODEL_ACTIVITY) {
                authResId = configHelper.getLayoutId("umcsdk_login_auth");
            } else if (windowModel == OxLoginThemeConfig.WINDOW_MODEL_DIALOG) {
                authResId = configHelper.getLayoutId("umcsdk_login_auth_dialog");
                if (config.getLoginDialogLayoutResId() != 0) {
                    authResId = config.getLoginDialogLayoutResId();
                }
            }

            // 加载布局文件
            rootView = LayoutInflater.from(activity).inflate(authResId, null, false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            rootView.setLayoutParams(params);
            activity.setContentView(rootView);

            // 绑定控件，事件，主题等操作
            bindViews(rootView);
            applyCustomViews(activity, windowModel, config);
            applyTheme(config);

            // 回调通知 UI 创建完成
            if (authCallbacks != null) {
                try {
                    authCallbacks.onLayoutCompleted(activity, rootView);
                } catch (Exception e) {
                    // An exception from the host's layout hook is reported without aborting, so
                    // listeners are still bound afterwards.
                    authCallbacks.onLayoutError("user load View Exception", e);
                }
            }

            bindListeners();
        } catch (Throwable e) {
            if (authCallbacks != null) {
                // Any failure while building skips the remaining steps, including listener
                // binding, and is reported once with the original cause wrapped.
                authCallbacks.onLayoutError("user load View Exception", new Exception(e.getMessage(), e));
            }
        }

        Logger2.debug("AuthLoginActivity", activity + "--->onLayoutCompleted.");
    }

    private void applyCustomViews(Activity activity, int windowModel, OxLoginThemeConfig config) {

        // 获取屏幕宽高（按竖屏记：宽为短边、高为长边，横屏时交换使用）
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Filled only while zero, so the values come from the first page measured and stay fixed
        // for the singleton's lifetime.
        if (screenWidth == 0) {
            screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        if (screenHeight == 0) {
            screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        }

        // 获取屏幕方向
        Configuration configuration = this.activity.getResources().getConfiguration();

        // 获取用户自定义的 View 集合
        Map<String, View> customView = config.getCustomView();

        // 缓存自定义 View 的 margin 参数
        applyCustomViewParams(customView);

        // applyCustomViewParams has just put every cached view back to its original margins, so
        // the dialog offsets added below start from the theme values on every rebuild instead of
        // piling up.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (windowModel == OxLoginThemeConfig.WINDOW_MODEL_ACTIVITY) {
                // 全屏
                if (customView != null && !customView.isEmpty()) {
                    // 添加自定义View
                    for (View view : customView.values()) {
                        // A view can have only one parent; clearing the children of its previous
                        // parent, from an earlier build of this page, frees it so addView does not
                        // throw. Views are added with their own layout params.
                        if (null != view.getParent()) {
                            ((ViewGroup) view.getParent()).removeAllViews();
                        }
                        ((RelativeLayout) rootView).addView(view);
                    }

                }
            } else {
                // 弹窗的实现
                if (customView != null && !customView.isEmpty()) {
                    // 按弹窗位置添加自定义View
                    for (Map.Entry<String, View> stringViewEntry : customView.entrySet()) {
                        final View btn = stringViewEntry.getValue();
                        if (null != btn.getParent()) {
                            ((ViewGroup) stringViewEntry.getValue().getParent()).removeAllViews();
                        }
                        // The dialog's size is known only after layout, so each add is posted to
                        // dialogLayout. Margins are shifted by half the free space around the
                        // dialog: a 1080x2340 screen with a 900x1200 dialog adds (2340-1200)/2 =
                        // 570 to the top margin and (1080-900)/2 = 90 to the left.
                        dialogLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                // 弹窗尺寸需在布局完成后获取，所以这里采用post方式
                                RelativeLayout.LayoutParams lp =
                                        (RelativeLayout.LayoutParams) btn.getLayoutParams();
                                lp.topMargin = lp.topMargin + (screenHeight - dialogLayout.getHeight()) / 2;
                                lp.leftMargin = lp.leftMargin + (screenWidth - dialogLayout.getWidth()) / 2;
                                ((RelativeLayout) rootView).addView(btn, lp);
                            }
                        });
                    }
                }
            }

        } else {
            // 横屏
            if (windowModel == OxLoginThemeConfig.WINDOW_MODEL_ACTIVITY) {

                // 仅在未加载自定义View时添加
                if (customViewLoaded == 0) {
                    if (customView != null && !customView.isEmpty()) {
                        for (View view : customView.values()) {
                            if (null != view.getParent()) {
                                ((ViewGroup) view.getParent()).removeAllViews();
                            }
                            ((RelativeLayout) rootView).addView(view);
                        }
                    }
                }

            } else {
                // 弹窗的实现
                if (customView != null && !customView.isEmpty()) {
                    for (View view : customView.values()) {
                        if (null != view.getParent()) {
                            ((ViewGroup) view.getParent()).removeAllViews();
                        }
                        dialogLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                // 弹窗尺寸需在布局完成后获取，所以这里采用post方式
                                RelativeLayout.LayoutParams lp =
                                        (RelativeLayout.LayoutParams) view.getLayoutParams();
                                // In landscape the short side runs vertically, so screenWidth
                                // centres vertically and screenHeight horizontally; a 900x600
                                // dialog on a 2340x1080 screen adds (1080-600)/2 = 240 to the top
                                // and (2340-900)/2 = 720 to the left.
                                lp.topMargin = lp.topMargin + (screenWidth - dialogLayout.getHeight()) / 2;
                                lp.leftMargin = lp.leftMargin + (screenHeight - dialogLayout.getWidth()) / 2;
                                ((RelativeLayout) rootView).addView(view, lp);
                            }
                        });
                    }
                }
            }
        }
    }

    private void applyCustomViewParams(Map<String, View> customView_map) {

        // The first call caches each custom view's four margins by key; later calls restore those
        // cached margins onto the views with matching keys. A null or empty map changes nothing,
        // and the cache stays null until a non-empty map arrives.
        if (customViewParams == null) {
            if (customView_map != null && !customView_map.isEmpty()) {
                customViewParams = new HashMap<>();
                for (Map.Entry<String, View> entry : customView_map.entrySet()) {
                    View entryView = entry.getValue();
                    MarginConfig marginConfig = new MarginConfig();
                    // Every custom view must carry RelativeLayout.LayoutParams for this cast to
                    // succeed.
                    RelativeLayout.LayoutParams relativeLayoutParams = ((RelativeLayout.LayoutParams) entryView.getLayoutParams());
                    marginConfig.setLeftMargin(relativeLayoutParams.leftMargin);
                    marginConfig.setTopMargin(relativeLayoutParams.topMargin);
                    marginConfig.setRightMargin(relativeLayoutParams.rightMargin);
                    marginConfig.setBottomMargin(relativeLayoutParams.bottomMargin);
                    customViewParams.put(entry.getKey(), marginConfig);
                }
            }
        } else {
            if (customView_map != null && !customView_map.isEmpty()) {
                Iterator<Map.Entry<String, MarginConfig>> entryIterator = customViewParams.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry<String, MarginConfig> next = entryIterator.next();
                    View view = customView_map.get(next.getKey());
                    if (view == null) {
                        continue;// 本次主题里已没有这个View
                    }
                    MarginConfig marginConfig = next.getValue();
                    RelativeLayout.LayoutParams relativeLayoutParams = ((RelativeLayout.LayoutParams) view.getLayoutParams());
                    relativeLayoutParams.topMargin = marginConfig.topMargin;
                    relativeLayoutParams.bottomMargin = marginConfig.bottomMargin;
                    relativeLayoutParams.leftMargin = marginConfig.leftMargin;
                    relativeLayoutParams.rightMargin = marginConfig.rightMargin;
                    view.setLayoutParams(relativeLayoutParams);
                }
                // Only keys are compared; with cache {a,b} and map {a,c}, a is restored first and
                // the cache is then rebuilt as {a,c}, recording c with its present margins.
                if (!customViewParams.keySet().equals(customView_map.keySet())) {
                    // 自定义View有增减：按本次的集合重新缓存
                    customViewParams = null;
                    applyCustomViewParams(customView_map);
                }
            }
        }
    }

    private void bindViews(View rootView) {
        // Every lookup goes through a resource name, so a layout without a view of that name
        // leaves the matching field null; applyTheme checks most fields before use, while
        // bindListeners and applyClauses use several of them directly.
        returnButton = rootView.findViewById(configHelper.getViewId("umcsdk_btn_title_return"));
        logoView = rootView.findViewById(configHelper.getViewId("umcsdk_logo_img"));
        phoneView = rootView.findViewById(configHelper.getViewId("umcsdk_mobile_number"));
        sloganView = rootView.findViewById(configHelper.getViewId("umcsdk_slogan_tv"));
        loginButtonLayout = rootView.findViewById(configHelper.getViewId("umcsdk_login_btn_lay"));
        loginButtonText = rootView.findViewById(configHelper.getViewId("umcsdk_quick_login_text"));
        loadingView = rootView.findViewById(configHelper.getViewId("umcsdk_btn_loading_animation"));
        privacyCheckBox = rootView.findViewById(configHelper.getViewId("umcsdk_service_checkbox"));
        agreementView = rootView.findViewById(configHelper.getViewId("umcsdk_login_agreement"));
        titleText = rootView.findViewById(configHelper.getViewId("umcsdk_text_title_name"));
        titleLayout = rootView.findViewById(configHelper.getViewId("umcsdk_login_title_lay"));
        dialogLayout = rootView.findViewById(configHelper.getViewId("umcsdk_login_dialog_layout"));

        // Until a number is known the fixed placeholder text is shown.
        phoneView.setText(phoneNumber == null ? "本机号码" : phoneNumber);

        // Rebuilding the page during a login restarts the loading indicator on the new
        // loadingView, because the previous animator was made for a view that has just been
        // replaced.
        restoreLoading();
    }

    private void bindListeners() {
        // These four views are made visible on every build, whatever the layout declares, and the
        // slogan is disabled.
        phoneView.setVisibility(View.VISIBLE);
        sloganView.setVisibility(View.VISIBLE);
        loginButtonLayout.setVisibility(View.VISIBLE);
        agreementView.setVisibility(View.VISIBLE);

        sloganView.setEnabled(false);

        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is written to the theme config, which applyTheme reads on the next
                // rebuild, and is reported as interaction type 2 with 1 for checked and 0 for
                // unchecked.
                LoginManager.getInstance().getThemeConfig().setPrivacyState(isChecked);
                if (authCallbacks != null) {
                    authCallbacks.oxActionUsersInteract(2
                            , isChecked ? 1 : 0, "");
                }

            }
        });
        // 为按钮设置有效的点击绑定事件
        if (null != returnButton) {
            returnButton.setOnClickListener(this);
        }
        if (null != loginButtonLayout) {
            loginButtonLayout.setOnClickListener(this);
            // During a login the rebuilt button stays disabled, so a second request cannot start
            // from the new layout.
            loginButtonLayout.setEnabled(!loginInProgress);
        }

        // 电信页面在标语左侧显示品牌logo
        int resId = configHelper.getDrawableId("ct_account_brand_logo");
        // Applied only on the page matched by isTelecomAuthActivity and only when the drawable
        // name resolves to a non-zero id.
        if (resId != 0 && isTelecomAuthActivity(activity)) {
            Drawable drawable = context.getResources().getDrawable(resId);
            // setCompoundDrawables draws nothing without bounds, so the drawable is first sized to
            // its minimum width and height.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            sloganView.setCompoundDrawables(drawable, null, null, null);
        }

    }

    // 主题配置（协议文字、背景、按钮、文字等）
    private void applyTheme(OxLoginThemeConfig config) {

        // 隐私协议
        applyClauses(config);

        // Clauses and status bar come first, then backgrounds, then each widget; wherever both a
        // resource id and a Drawable are configured, the Drawable is applied second and wins.
        int windowModel = config.getAuthWindowModel();

        // 沉浸式状态栏
        applyStatusBar(windowModel, config);

        // 窗口样式配置（全屏或弹窗）
        if (windowModel == OxLoginThemeConfig.WINDOW_MODEL_ACTIVITY) {

            // In landscape full-screen mode a landscape background is preferred, resource id
            // before Drawable, falling back to the portrait background logic when neither is set.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                applyDefaultBackground(config);
            } else {

                // 横屏
                int bgResId = config.getAuthBgLandResId();
                Drawable authBgLandResDrawable = config.getAuthBgLandResDrawable();
                if (bgResId != 0) {
                    rootView.setBackgroundColor(Color.TRANSPARENT);
                    activity.getWindow().setBackgroundDrawableResource(bgResId);
                } else if (null != authBgLandResDrawable) {
                    rootView.setBackgroundColor(Color.TRANSPARENT);
                    activity.getWindow().setBackgroundDrawable(authBgLandResDrawable);
                } else {
                    applyDefaultBackground(config);
                }

            }
        }

        // 弹窗样式
        if (windowModel == OxLoginThemeConfig.WINDOW_MODEL_DIALOG) {
            // Dialog mode clears both the window and root backgrounds so only dialogLayout shows
            // as the dialog surface.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            rootView.setBackgroundColor(Color.TRANSPARENT);

            int dialogBg = config.getDialogWindowBgResId();
            Drawable dialogWindowBgResDrawable = config.getDialogWindowBgResDrawable();

            if (dialogBg != 0) {
                if (null != dialogLayout) {
                    dialogLayout.setBackgroundResource(dialogBg);
                }
            }
            if (null != dialogWindowBgResDrawable) {
                if (null != dialogLayout) {
                    dialogLayout.setBackground(dialogWindowBgResDrawable);
                }
            }
        }

        // 标题栏背景颜色
        if (null != titleLayout && config.isSetNavColor())
            titleLayout.setBackgroundColor(config.getNavColor());

        // 标题文字、颜色
        if (null != titleText && config.getNavText() != null)
            titleText.setText(config.getNavText());
        if (config.isSetNavTextColor()) {
            if (null != titleText) {
                titleText.setTextColor(config.getNavTextColor());
            }
        }

        // 返回按钮样式
        if (null != returnButton) {
            int imgId = config.getNavReturnImgResId();
            Drawable navReturnImgResDrawable = config.getNavReturnImgResDrawable();
            if (imgId != 0) {
                if (returnButton instanceof ImageView) {
                    ((ImageView) returnButton).setImageResource(imgId);
                } else {
                    returnButton.setBackgroundResource(imgId);
                }
            }
            if (null != navReturnImgResDrawable) {
                if (returnButton instanceof ImageView) {
                    ((ImageView) returnButton).setImageDrawable(navReturnImgResDrawable);
                } else {
                    returnButton.setBackground(navReturnImgResDrawable);
                }
            }
        }
        // 应用主题中的 logo 样式：设置图片、尺寸、隐藏状态
        if (null != logoView) {
            int imgId = config.getLogoImgResId();
            Drawable logoImgResDrawable = config.getLogoImgResDrawable();

            if (imgId != 0)
                logoView.setImageResource(imgId);

            if (null != logoImgResDrawable) {
                logoView.setImageDrawable(logoImgResDrawable);
            }

            ViewGroup.LayoutParams lp = logoView.getLayoutParams();
            // Non-positive logo sizes leave the layout's own width or height in place.
            if (config.getLogoWidth() > 0)
                lp.width = config.getLogoWidth();
            if (config.getLogoHeight() > 0)
                lp.height = config.getLogoHeight();
            logoView.setLayoutParams(lp);

            if (config.isLogoHidden()) {
                logoView.setVisibility(View.GONE);
            } else {
                logoView.setVisibility(View.VISIBLE);
            }

        }

        // 手机号码样式：颜色、字号
        if (null != phoneView) {
            if (config.isSetNumberColor()) {
                phoneView.setTextColor(config.getNumberColor());
            }
            // Sizes of 5 or less are ignored and the layout's size is kept;
            // TextView.setTextSize(float) treats the value as sp.
            if (config.getNumberSize() > 5) {
                phoneView.setTextSize(config.getNumberSize());
            }
        }
        // 登录按钮文字样式：内容、颜色、字号
        if (null != loginButtonText) {
            if (config.getLoginBtnText() != null) {
                loginButtonText.setText(config.getLoginBtnText());
            }
            if (config.isSetLoginBtnTextColor()) {
                loginButtonText.setTextColor(config.getLoginBtnTextColor());
            }
            if (config.getLoginBtnTextSize() > 5) {
                loginButtonText.setTextSize(config.getLoginBtnTextSize());
            }
        }

        // 登录按钮背景样式
        if (null != loginButtonLayout) {
            int loginBtnResId = config.getLoginBtnBackgroundResId();
            Drawable resDrawable = config.getLoginBtnBackgroundResDrawable();
            if (loginBtnResId != 0) {
                loginButtonLayout.setBackgroundResource(loginBtnResId);
            }
            if (null != resDrawable) {
                loginButtonLayout.setBackground(resDrawable);
            }
        }

        // 协议勾选框样式：是否隐藏、背景、默认状态
        if (null != privacyCheckBox) {
            // When isPrivacyCheckBoxHidden is set the box is only forced checked, so the privacy
            // test in onClick always passes; otherwise it takes the configured state, which the
            // checkbox listener keeps current.
            if (config.isPrivacyCheckBoxHidden()) {
                privacyCheckBox.setChecked(true);
            } else {
                int resId = config.getCheckBoxButtonResId();
                Drawable checkBoxButtonResDrawable = config.getCheckBoxButtonResDrawable();
                if (resId != 0) {
                    privacyCheckBox.setButtonDrawable(resId);
                }
                if (null != checkBoxButtonResDrawable) {
                    privacyCheckBox.setButtonDrawable(checkBoxButtonResDrawable);
                }

                privacyCheckBox.setChecked(config.isPrivacyState());
            }

        }
        // 应用主题中的标语样式：设置颜色、文字大小
        if (null != sloganView) {
            int textColor = config.getSloganTextColor();
            if (config.isSetSloganTextColor()) {
                sloganView.setTextColor(textColor);
            }

            // Any positive slogan size is applied, unlike the threshold of 5 used for the number
            // and button text.
            if (config.getSloganTextSize() > 0) {
                sloganView.setTextSize(config.getSloganTextSize());
            }
        }
    }

    // 设置默认背景（可通过 config 自定义）
    private void applyDefaultBackground(OxLoginThemeConfig config) {
        // A resource id wins over a Drawable, and either one clears the root view's background so
        // the window background shows through; with neither, a fixed solid window colour is used
        // and the root keeps its own background.
        int bgResId = config.getAuthBackgroundResId();
        Drawable authBackgroundResDrawable = config.getAuthBackgroundResDrawable();
        // 清除控件独立背景
        if (bgResId != 0) {
            rootView.setBackgroundColor(Color.TRANSPARENT);
            activity.getWindow().setBackgroundDrawableResource(bgResId);
        } else if (null != authBackgroundResDrawable) {
            rootView.setBackgroundColor(Color.TRANSPARENT);
            activity.getWindow().setBackgroundDrawable(authBackgroundResDrawable);
        } else {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(0xFFEFEFE5));
        }
    }

    /**
     * 沉浸式，对顶部UI的二次处理
     */
    private void applyStatusBar(int windowModel, OxLoginThemeConfig config) {

        // The window is made full screen first in both modes.
        StatusBarUtils.setFullScreen(activity.getWindow());

        // Full-screen pages take the theme's status bar colour and light flag; dialog pages get
        // colour 0, a white navigation bar and immersive mode.
        if (windowModel == OxLoginThemeConfig.WINDOW_MODEL_ACTIVITY) {
            StatusBarUtils.applyStatusBarStyle(activity.getWindow(), config.getStatusBarColor(), config.isLightColor());
        } else {
            StatusBarUtils.applyStatusBarStyle(activity.getWindow(), 0, false);
            StatusBarUtils.setNavigationBarColor(activity.getWindow(), Color.WHITE);
            StatusBarUtils.setImmersiveMode(activity);
        }

        // Because full-screen content extends under the status bar, the title bar is padded down
        // by the status bar height.
        if (windowModel == OxLoginThemeConfig.WINDOW_MODEL_ACTIVITY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (null != titleLayout) {
                int statusBarHeight = StatusBarUtils.getStatusBarHeight(titleLayout.getContext());
                titleLayout.setPadding(0, statusBarHeight, 0, 0);
            }
        }

    }

    /**
     * 处理用户协议相关逻辑，包括协议文本构造、样式应用和点击事件绑定。
     */
    private void applyClauses(OxLoginThemeConfig config) {

        // 加载运营商的协议链接配置
        String title = "";
        // The operator type set in initPhoneNumber or onClick picks the slogan, agreement name and
        // address; any other value, or null, leaves all three empty.
        String privacyName = "";
        String privacyUrl = "";
        if ("1".equals(operatorType)) {
            title = "中国移动提供认证服务";
            privacyName = "中国移动认证服务协议";
            privacyUrl = "https://wap.cmpassport.com/resources/html/contract.html";
        } else if ("2".equals(operatorType)) {
            title = "天翼账号提供认证服务";
            privacyName = "天翼账号服务与隐私协议";
            privacyUrl = "https://e.189.cn/sdk/agreement/content.do?type=main&appKey=&hidetop=true";

        } else if ("3".equals(operatorType)) {
            title = "中国联通提供认证服务";
            privacyName = "中国联通认证服务协议";
            privacyUrl = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
        }

        // 设置运营商名称，作为 slogan 文本
        sloganView.setText(title);

        // 获取协议文字颜色配置
        int privacySpecialColor = config.getClauseBaseColor();
        int privacyOtherColor = config.getClauseColor();

        // 如果开启了运营商协议的标点符号标记，使用书名号《》
        if (config.isOperatorTermsPunctuationMarks()) {
            // The marks are added before the name goes into the Clause, so they appear inside the
            // link text.
            privacyName = "《" + privacyName + "》";
        }

        // 构建运营商协议对象
        Clause operatorClause = new Clause(privacyName, privacyUrl);

        // 获取用户协议文本模板和用户协议列表
        String clauseFormat = config.getClauseTextFormat();  //承载需要修改样式的协议话术模板
        Clause[] userClauseList = config.getUserClauseList(); //承载需要修改样式的用户自定义协议

        // 校验协议文本格式中是否包含占位符 "?"，否则抛出异常
        if (!clauseFormat.contains("?")) {
            // Every '?' in the template is replaced by the operator clause string; a template
            // without one stops theme application here, and the exception reaches the catch in
            // setupLayout.
            throw new MissingFormatArgumentException("Missing format specifier ?.must contain '?'");
        }
        // 替换协议文本中的占位符为实际协议链接
        String clauseText = clauseFormat.replace("?", operatorClause.toString());

        // 将用户协议列表转换为字符串数组
        Object[] clauseTemp = new Object[userClauseList.length];
        // User clauses then fill the template's format specifiers in order through String.format;
        // for example 'Agree ? and %s' with one user clause puts the operator clause at '?' and
        // that clause at %s. With no user clauses format is skipped, so any % stays as written.
        for (int i = 0; i < userClauseList.length; i++) {
            clauseTemp[i] = userClauseList[i].toString();
        }

        // 如果存在用户协议，将其格式化插入到协议主文本中
        if (clauseTemp.length > 0) {
            clauseText = String.format(clauseText, clauseTemp);
        }

        // 设置协议文字大小（如果配置有效）
        float clauseTextSize = config.getPrivacyTextSize();
        // Sizes of 3 or less keep the layout's default.
        if (clauseTextSize > 3)
            agreementView.setTextSize(clauseTextSize);

        // 设置协议基础文字颜色
        agreementView.setTextColor(privacySpecialColor);

        // Base text takes getClauseBaseColor, while the link spans built next are drawn in
        // getClauseColor.
        setClickableClauses(agreementView, clauseText, privacyOtherColor);

    }

    // 设置协议文字点击事件
    private void setClickableClauses(TextView clauseTextView, String privacy, int color) {
        // 设置链接可点击（LinkMovementMethod 会处理 ClickableSpan）
        clauseTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // 将 HTML 格式的文本转换为可显示的富文本对象
        @SuppressWarnings("DEPRECATION") CharSequence charSequence = Html.fromHtml(privacy);

        // 构造可编辑的文本对象，用于设置自定义 Span
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(charSequence);

        // 获取文本的长度
        int end = charSequence.length();

        // 获取所有的 URLSpan（即原始链接）
        URLSpan[] urlSpans = spannableStringBuilder.getSpans(0, end, URLSpan.class);

        // 清除原有的 Span，准备重新设置
        spannableStringBuilder.clearSpans();

        // 原始文本仍保留链接位置
        Spannable spannable = (Spannable) charSequence;

        // 遍历所有原始 URLSpan，替换为自定义的 ClauseSpan（支持统一跳转逻辑）
        for (int i = 0; i < urlSpans.length; i++) {
            // 创建自定义 Span，保存索引、URL 和颜色
            ClauseSpan clauseSpan = new ClauseSpan(i, urlSpans[i].getURL(), color);

            // 获取原链接的起始和结束位置
            int spanStart = spannable.getSpanStart(urlSpans[i]);
            // Offsets come from the parsed text because the builder's spans were all cleared,
            // which also drops any other styling the HTML produced; both hold the same characters,
            // so positions line up. Index i is the link's order in getSpans and is reported back
            // on click.
            int spanEnd = spannable.getSpanEnd(urlSpans[i]);

            // 设置新的自定义 Span，覆盖原来的 URLSpan
            spannableStringBuilder.setSpan(clauseSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        // 将设置好的富文本内容设置回 TextView
        clauseTextView.setText(spannableStringBuilder);

        // 再次确认设置了点击事件响应
        clauseTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // 隐私协议的点击监听
    private class ClauseSpan extends ClickableSpan {

        /**
         * position is the link's index among the agreement links, url its target and color its
         * draw colour.
         */
        private int position;
        private String url;
        private int color;

        ClauseSpan(int position, String url, int color) {
            this.position = position;
            this.url = url;
            this.color = color;
        }

        @Override
        public void onClick(View widget) {
            if (authCallbacks != null) {
                // The host receives interaction type 3 with the link index and address; returning
                // true means it handled the click, and the built-in web dialog is not opened.
                boolean isHide = authCallbacks.oxActionUsersInteract(3, position, url);
                if (!isHide) {
                    LoginAuthController.this.openClauseUrl(url);
                    // Clearing the highlight colour keeps the tapped link from staying shaded
                    // after the dialog opens.
                    clearHighlight(widget);
                }
            } else {
                LoginAuthController.this.openClauseUrl(url);
                clearHighlight(widget);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Links are drawn in the configured colour with no underline and no shadow, replacing
            // the default link look.
            ds.setColor(color);
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
        }

        /**
         * 清除点击后高亮的背景。
         */
        private void clearHighlight(View widget) {
            if (widget instanceof TextView) {
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
            }
        }
    }


    // 打开用户协议
    private void openClauseUrl(String url) {

        try {

            // 1秒内不给再次点击
            if (System.currentTimeMillis() - lastClauseClickTime < 1 * 1000) {
                // Taps less than 1000 ms apart are dropped; the time is stored before the address
                // is parsed, so even a malformed address starts a new window.
                return;
            }

            lastClauseClickTime = System.currentTimeMillis();

            // new URL throws MalformedURLException for a string without a known protocol; it is
            // logged and no dialog is shown.
            URL webUrl = new URL(url);
            int dialogStyle_id = configHelper.getResourceId("umcsdk_dialog_style", "style");   //弹窗

            // The dialog is shown before the page is loaded into it, using the dialog style
            // resolved by name.
            AuthWebDialog authWebDialog = new AuthWebDialog(activity, dialogStyle_id);
            authWebDialog.show();
            authWebDialog.loadUrl(webUrl.toString());

            // 默认勾选
            if (privacyCheckBox != null) {
                // Opening any agreement ticks the privacy box; listeners are bound by then, so
                // this also updates the theme config and reports interaction type 2.
                privacyCheckBox.setChecked(true);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger2.debug("Clause", "Clause URL Exception," + e.getMessage(), e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // 判断当前 Activity 是否为授权页面，如果不是则不处理 ，只监听当前Activity
        if (isAuthActivity(activity)) {
            // Pausing only stores the page and notifies the host; layout and loading state stay
            // for the rebuild on the next resume.
            try {
                Logger2.info("AuthLoginActivity", activity + "--->onActivityPaused.");

                // 通过弱引用获取 Activity
                this.activity = new WeakReference<>(activity).get();

                // 回调通知 UI 层：授权页面已暂停
                if (authCallbacks != null) {
                    authCallbacks.onActivityPaused(this.activity);
                }
            } catch (Throwable e) {
                if (authCallbacks != null) {
                    authCallbacks.onLayoutError(e.getMessage(), new Exception(e));
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // 判断当前 Activity 是否为授权页面，如果不是则不处理 ，只监听当前Activity
        if (isAuthActivity(activity)) {

            Logger2.info("AuthLoginActivity", activity + "--->onActivityStopped.");

            // The activity field is not refreshed here, so the host receives the page stored by an
            // earlier callback.
            try {
                // 回调通知 UI 层：授权页面已停止
                if (authCallbacks != null) {
                    authCallbacks.onActivityStopped(this.activity);
                }
            } catch (Throwable e) {
                authCallbacks.onLayoutError(e.getMessage(), new Exception(e));
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // 不处理 ActivitySaveInstanceState 逻辑
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // 判断当前 Activity 是否为授权页面，如果不是则不处理 ，只监听当前Activity
        if (isAuthActivity(activity)) {

            Logger2.debug("AuthLoginActivity", activity + "--->onActivityDestroyed.");

            // State is reset before the host is told, so any running login is treated as over;
            // then the decor view is emptied and the view fields and activity are dropped so the
            // singleton no longer refers to the finished page's views.
            try {

                // 重置登录状态
                resetState();

                // 回调通知 UI 层：授权页面已销毁
                if (authCallbacks != null) {
                    authCallbacks.onActivityDestroyed(this.activity);
                }

                // 清理 DecorView 上所有子 View
                ((ViewGroup) activity.getWindow().getDecorView()).removeAllViews();

                rootView = null;
                titleText = null;
                phoneView = null;
                sloganView = null;
                loginButtonText = null;
                privacyCheckBox = null;
                agreementView = null;
                titleLayout = null;
                loginButtonLayout = null;
                returnButton = null;
                logoView = null;
                loadingView = null;
                this.activity = null;
                dummyButton = null;

                // 建议系统回收内存
                System.gc();

            } catch (Throwable e) {
                if (authCallbacks != null) {
                    authCallbacks.onLayoutError(e.getMessage(), new Exception(e));
                }
            }
        }
    }

    /**
     * 处理登录按钮与返回按钮的点击
     */
    @Override
    public void onClick(View v) {
        // The login branch first reports interaction type 1 with the checkbox state. With the box
        // unchecked the press ends there and the toast appears unless a host callback returned
        // true; with it checked, loading starts, the number is stored with LoginManager and the
        // login goes to the page-specific path.
        if (v.getId() == configHelper.getViewId("umcsdk_login_btn_lay")) {

            boolean isPrivacyState = privacyCheckBox.isChecked();
            boolean interact = false;
            if (authCallbacks != null) {
                interact = authCallbacks.oxActionUsersInteract(1, isPrivacyState ? 1 : 0, "");
            }

            if (!isPrivacyState) {

                if (authCallbacks != null) {
                    if (!interact) {
                        showToast();
                    }
                } else {
                    showToast();
                }

                return;
            }

            // 点击登录按钮回调
            if (authCallbacks != null) {
                authCallbacks.onClickLoginListener();
            }

            // 开始loading加载
            startLoginLoading();

            // 保存手机号
            LoginManager.getInstance().setSecurePhone(phoneNumber);

            // 移动
            if (isCmccAuthActivity(this.activity)) {
                simulateCmccLogin();
            } else if (isTelecomAuthActivity(this.activity)) {
                simulateTelecomLogin();
            } else if (isOxLoginActivity(this.activity)) {
                // 自定义页面
                operatorType = activity.getIntent().getStringExtra("operator_type");
                if (operatorType == null) {
                    operatorType = "1";// 同启动时：未带运营商的自定义页面按移动处理
                }
                // Operator type is re-read from the intent at click time; "1" goes to
                // triggerOxLogin and any other value to requestOneKeyToken with the saved taskId.
                if ("1".equals(operatorType)) {
                    triggerOxLogin();
                } else {
                    requestOneKeyToken();
                }
            } else if (isCuccAuthActivity(activity)) {
                loginCucc(activity);
            } else if (isCtcAuthActivity(activity)) {
                loginCtc(activity);
            }

        } else if (v.getId() == configHelper.getViewId("umcsdk_btn_title_return")) {

            // Return cancels the pending one-tap login before closing the page, the same as the
            // back key in WindowCallbackProxy.
            LoginManager.getInstance().cancelOneKeyLogin();
            finishAuthActivity();
        }
    }

    private void showToast() {

        OxLoginThemeConfig config = LoginManager.getInstance().getThemeConfig();
        String cbToastMessage = config.getCbToastMessage();   //提示内容
        int cbToastGravity = config.getCbToastGravity();    //位置
        int cbToastDuration = config.getCbToastDuration();   //时长
        int cbToastOffsetX = config.getCbToastOffsetX();   //位置
        int cbToastOffsetY = config.getCbToastOffsetY();   //位置
        // Message, duration, gravity and offsets all come from the theme; a gravity of 0 or below
        // keeps the system position, otherwise both offsets are passed through DensityUtil.dip2px.
        Toast toast = Toast.makeText(context, cbToastMessage, cbToastDuration);
        if (cbToastGravity > 0) {
            toast.setGravity(cbToastGravity, DensityUtil.dip2px(context, cbToastOffsetX), DensityUtil.dip2px(context, cbToastOffsetY));
        }
        toast.show();

    }

    /**
     * 重置登录状态相关变量
     */
    private void resetState() {
        // Used at page creation and destruction; hiding the old animator before dropping it stops
        // an animation left running from a previous page.
        loginInProgress = false;
        loadingStopped = false;
        if (null != loadingAnimator) {
            loadingAnimator.hide();
        }
        loadingAnimator = null;
    }

    //开始登录
    private void startLoginLoading() {

        // The flag and the disabled button are set before the host is asked, so they hold even
        // when the host shows its own loading state by returning true from onStartLoginLoading.
        loginInProgress = true;
        loginButtonLayout.setEnabled(false);

        if (authCallbacks != null) {
            boolean loadAnimation = authCallbacks.onStartLoginLoading(activity);
            if (loadAnimation) {
                return;
            }
        }

        // 默认loading动画
        startLoadingAnimation();
    }

    // 某些情况下需要恢复loading状态
    private void restoreLoading() {
        // Only a login that has started and has not yet had stopLoading called is restored.
        if (loginInProgress && !loadingStopped) {
            if (authCallbacks != null) {
                boolean loadAnimation = authCallbacks.onStartLoginLoading(activity);
                if (loadAnimation) {
                    return;
                }
            }
            startLoadingAnimation();
        }
    }

    private void startLoadingAnimation() {
        // A new ViewFader is made on each start because loadingView may belong to a freshly
        // inflated layout.
        loadingAnimator = new ViewFader(loadingView, configHelper.getDrawableId("umcsdk_load_dot_white"), configHelper.getAnimId("umcsdk_anim_loading"));

        loadingAnimator.show();
    }

    // 停止loading
    void stopLoading() {
        // loadingStopped makes this run once per login; returning true from onStopLoginLoading
        // leaves the default animator alone. loginInProgress stays true, so the button is not
        // re-enabled here.
        if (loginInProgress && !loadingStopped) {
            loadingStopped = true;
            if (authCallbacks != null) {
                boolean loadAnimation = authCallbacks.onStopLoginLoading();
                if (loadAnimation) {
                    return;
                }
            }
            if (null != loadingAnimator) {
                loadingAnimator.hide();
            }
        }
    }

    // 结束AuthActivity
    void finishAuthActivity() {

        // Does nothing once the activity has been destroyed and cleared, or when the stored
        // activity is not a login page.
        if (activity != null && isAuthActivity(activity)) {

            Runnable finishRunnable = new Runnable() {

                @Override
                public void run() {
                    // Posted through runOnUiThread, so it may be called from any thread; loading
                    // stops before finish, the closing transition is applied, and
                    // BaseAuth.inProgress is cleared so the next login can begin. Exceptions are
                    // only logged.
                    try {
                        stopLoading(); //停止登录
                        activity.finish();
                        OxLoginThemeConfig config = LoginManager.getInstance().getThemeConfig();
                        if (config.isSetFinishActivityTransition()) {
                            activity.overridePendingTransition(config.getFinishEnterAnim(), config.getFinishExitAnim());
                        }

                        //登录完成清理标识 等待下次登录。
                        BaseAuth.inProgress.set(false);
                    } catch (Exception e) {
                        Logger2.debug("AuthActivity", "finishAuthActivity", e);
                    }
                }
            };

            activity.runOnUiThread(finishRunnable);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // With no login page current, isAuthActivity(null) is false and nothing happens; otherwise
        // the page's resources take the new configuration and the layout is rebuilt, re-applying
        // custom view margins and orientation-specific backgrounds.
        if (isAuthActivity(activity)) {
            activity.getBaseContext().getResources().updateConfiguration(newConfig, activity.getResources().getDisplayMetrics());
            setupLayout(activity);
        }

    }

    @Override
    public void onLowMemory() {
        Logger2.error("AuthLoginActivity", "onLowMemory");
    }

    /**
     * Default callbacks whose two layout hooks do nothing; all other behaviour comes from
     * OxAuthLoginActivityCallbacks.
     */
    private class EmptyCallbacks extends OxAuthLoginActivityCallbacks {
        @Override
        public void onLayoutCompleted(Activity context, View contentView) {

        }

        @Override
        public void onLayoutError(String path, Exception e) {

        }

    }

    // 用于管理和监听窗口行为的类
    final class WindowCallbackProxy implements Window.Callback {

        // 处理键盘按键事件
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // 如果按下的是返回键，并且是抬起动作，则取消登录
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // Back is handled on key release: the login is cancelled and the page closed, and
                // the event is still passed to the activity.
                LoginManager.getInstance().cancelOneKeyLogin();
                finishAuthActivity();
            }
            return activity.dispatchKeyEvent(event);
        }

        // 处理快捷键事件（如物理键盘）
        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            // Input, menu and search events are forwarded unchanged to the current activity, so
            // the page behaves as it would with its own window callback.
            return activity.dispatchKeyShortcutEvent(event);
        }

        // 处理触摸事件
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return activity.dispatchTouchEvent(event);
        }

        // 处理轨迹球事件（部分设备支持）
        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return activity.dispatchTrackballEvent(event);
        }

        // 处理通用动作事件（如手势）
        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return activity.dispatchGenericMotionEvent(event);
        }

        // 生成辅助功能事件（用于无障碍服务）
        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return activity.dispatchPopulateAccessibilityEvent(event);
        }

        // 创建面板视图（如选项菜单）
        @Override
        public View onCreatePanelView(int featureId) {
            return activity.onCreatePanelView(featureId);
        }

        // 创建面板菜单
        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return activity.onCreatePanelMenu(featureId, menu);
        }

        // 准备面板内容
        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return activity.onPreparePanel(featureId, view, menu);
        }

        // 菜单打开时的回调
        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return activity.onMenuOpened(featureId, menu);
        }

        // 菜单项被选中时的回调
        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return activity.onMenuItemSelected(featureId, item);
        }

        // 窗口属性发生变化时的回调
        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            if (null != activity && null != attrs) {
                activity.onWindowAttributesChanged(attrs);
            }
        }

        // 内容变化时的回调（空实现）
        @Override
        public void onContentChanged() {
        }

        // 面板被关闭时的回调
        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            activity.onPanelClosed(featureId, menu);
        }

        // 窗口获得焦点状态发生变化（空实现）
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
        }

        // 窗口即将附加到父布局（空实现）
        @Override
        public void onAttachedToWindow() {
        }

        // 窗口即将从父布局中分离（空实现）
        @Override
        public void onDetachedFromWindow() {
        }

        // 处理标准搜索请求
        @Override
        public boolean onSearchRequested() {
            return activity.onSearchRequested();
        }

        // 处理标准搜索请求（带事件对象，仅在较新系统版本有效）
        @Override
        @SuppressLint("NewApi")
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return activity.onSearchRequested(searchEvent);
        }

        // Action mode 被创建（空实现）
        @Override
        public void onActionModeStarted(ActionMode mode) {
        }

        // Action mode 被销毁（空实现）
        @Override
        public void onActionModeFinished(ActionMode mode) {
        }

        // Action mode 被启动
        @Override
        public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
            return activity.onWindowStartingActionMode(callback);
        }

        // Action mode 被启动（带类型参数，仅在较新系统版本有效）
        @Override
        @SuppressLint("NewApi")
        public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
            return activity.onWindowStartingActionMode(callback, type);
        }
    }

    //------------------------------------------------------电信----------------------------------------------------------------

    private void simulateTelecomLogin() {
        try {
            // A detached View given the login button's id is passed to the listener read
            // reflectively from the page's field t; missing or inaccessible fields are printed and
            // no login starts.
            View btn_login = new View(activity);
            btn_login.setId(configHelper.getViewId("umcsdk_login_btn_lay"));
            // 通过反射取得电信页面的点击监听并模拟点击登录
            View.OnClickListener listener = (View.OnClickListener) ReflectUtil.getFieldValue(activity, "t");
            listener.onClick(btn_login);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    //------------------------------------------------------联通----------------------------------------------------------------

    // 【step 1】 自定义页面，联通发起取token请求，
    private void requestOneKeyToken() {
        ((UnicomAuthProvider) LoginManager.getInstance().getUnicomChannel()).resumeLogin(taskId, "get_onekey_login_token");
    }

    //------------------------------------------------------移动----------------------------------------------------------------

    // 【step 1】 移动页面，用占位按钮模拟点击移动的登录按钮
    private void simulateCmccLogin() {
        ((View.OnClickListener) activity).onClick(getDummyButton());
    }

    // 【step 1】 自定义页面，移动发起登录
    private void triggerOxLogin() {
        ((CmccOneKeyProvider) LoginManager.getInstance().getFinancialChannel()).retryLogin();
    }

    //------------------------------------------------------移动----------------------------------------------------------------

    //------------------------------------------------------联通----------------------------------------------------------------
    private void loginCucc(Activity activity) {
        // Calls the page's own no-argument login method reflectively; failures are only logged
        // inside invokeLoginMethod.
        invokeLoginMethod(activity, "login");
    }

    //------------------------------------------------------联通----------------------------------------------------------------

    //------------------------------------------------------电信----------------------------------------------------------------
    private void loginCtc(Activity activity) {
        invokeLoginMethod(activity, "login");
    }

    //------------------------------------------------------电信----------------------------------------------------------------

    private Object invokeLoginMethod(Activity activity, String methodName) {

        // Returns the method's result, or null when the call fails for any reason, after printing
        // and logging the exception; callers read null as no value.
        Object result = null;
        try {
            result = ReflectUtil.invokeMethod(activity, methodName, null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("classNotFound", e.getMessage());
        }

        return result;
    }

    public void setPrivacyChecked(boolean isChecked) {
        // Lets outside code tick or clear the box; ignored before a layout exists or after the
        // page is destroyed, and once listeners are bound it also updates the theme config and
        // reports interaction type 2.
        if (privacyCheckBox != null) {
            privacyCheckBox.setChecked(isChecked);
        }
    }

    /**
     * 自定义View的margin缓存。
     **/
    private static class MarginConfig implements Serializable {

        /**
         * Read directly through these fields by applyCustomViewParams; the setters are used only
         * when the cache is filled.
         */
        private int topMargin;
        private int leftMargin;
        private int rightMargin;
        private int bottomMargin;

        public void setTopMargin(int margin) {
            topMargin = margin;
        }

        public void setLeftMargin(int margin) {
            leftMargin = margin;
        }

        public void setRightMargin(int margin) {
            rightMargin = margin;
        }

        public void setBottomMargin(int margin) {
            bottomMargin = margin;
        }

    }
}
