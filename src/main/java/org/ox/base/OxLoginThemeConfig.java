/*
 * Holds the look-and-feel settings for a phone-number login authorization page as a mutable set of
 * fields: a caller fills them through setters, and the page reads them back through getters. Apart
 * from Clause building its hyperlink text, no method here validates, copies or computes anything;
 * each setter only assigns and each getter only returns. Images can be given as a resource id, as
 * a Drawable, or both, and the two forms are stored independently. The color setters for the nav
 * bar, nav title, number, slogan and login button also raise a matching isSet flag, so a reader
 * can tell an explicit value from a default even when the two are equal. The fields are plain and
 * unsynchronized.
 */
package org.ox.base;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.AnimRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.annotation.LayoutRes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * 授权页自定义配置
 */
public class OxLoginThemeConfig {
    /**
     * Duration values for the checkbox toast. 0 and 1 are the same numbers as Android's
     * Toast.LENGTH_SHORT and Toast.LENGTH_LONG, so the cbToastDuration default of 0 means
     * LENGTH_SHORT.
     */
    public final static int LENGTH_SHORT = 0;
    public final static int LENGTH_LONG = 1;

    /**
     * Gravity values for setCbToastGravity. 17, 48 and 80 are the same numbers as Android's
     * Gravity.CENTER, Gravity.TOP and Gravity.BOTTOM. The cbToastGravity default of 0 is none of
     * these three.
     */
    public final static int CENTER = 17;
    public final static int TOP = 48;
    public final static int BOTTOM = 80;

    /**
     * SOURCE retention keeps this annotation only for lint-style checks. It is dropped from class
     * files and enforces nothing at runtime.
     */
    @IntDef({LENGTH_SHORT, LENGTH_LONG})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Duration {
    }

    /**
     * Defaults to true and changes only together with the status bar color, through
     * setStatusBarColor; there is no separate setter.
     */
    private boolean isLightColor = true;

    /**
     * 隐私条款文本格式
     */
    private String clauseTextFormat = "同意?，使用本机号登录";

    /**
     * 用户自定义隐私条款，name为条款文本，url为条款点击后的跳转地址
     */
    private Clause[] userClauseList = {};

    /**
     * 是否用书名号《》包含运营商协议，默认true
     */
    private boolean operatorTermsPunctuationMarks = true;

    /**
     * 条款的选中状态，默认false
     */
    private boolean privacyState = false;

    //--------------------------------标志标签-------------------------------//
    private boolean isSetNavColor = false;
    /**
     * Each flag starts false and is turned true only by its own color or transition setter.
     * Nothing here clears a flag again, so once a value is set, even to its default (for example
     * setNavColor(Color.WHITE)), the flag stays true for the life of the object.
     */
    private boolean isSetNavTextColor = false;
    private boolean isSetNumberColor = false;
    private boolean isSetSloganTextColor = false;
    private boolean isSetLoginBtnTextColor = false;
    private boolean isSetStartActivityTransition = false;
    private boolean isSetFinishActivityTransition = false;

    //------------------------------------控件布局-----------------------------------//

    // 授权页的布局
    private int loginDialogLayoutResId;

    // 建立在loginDialogLayoutResId的基础上，建立的自定义控件
    private Map<String, View> mCustomView = new HashMap<>();

    //------------------------------授权界面主题设置----------------------------------//

    /**
     * 授权页窗口模式
     */
    @Position
    private int authWindowModel = WINDOW_MODEL_ACTIVITY;

    /**
     * Limits authWindowModel to the two WINDOW_MODEL values for lint only. Because of SOURCE
     * retention, setAuthWindowModel still stores any int, for example 5, unchanged.
     */
    @IntDef({WINDOW_MODEL_ACTIVITY, WINDOW_MODEL_DIALOG})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Position {
    }

    /**
     * Activity mode is the default held in authWindowModel. The instance field initializer above
     * may use this constant even though it is declared later, because the constant is static.
     */
    public static final int WINDOW_MODEL_ACTIVITY = 0;
    public static final int WINDOW_MODEL_DIALOG = 1;


    /**
     * 导航栏背景颜色
     */
    private int navColor = Color.WHITE;

    /**
     * 导航栏标题文本
     */
    private String navText = "登录";

    /**
     * 导航栏标题文本颜色
     */
    private int navTextColor = Color.BLACK;

    /**
     * 导航栏返回键图片
     */
    private int navReturnImgResId;

    /**
     * 导航栏返回键图片
     */
    private Drawable navReturnImgResDrawable;

    /**
     * 授权页logo
     */
    private Drawable logoImgResDrawable;

    /**
     * 授权页logo
     */
    private int logoImgResId;

    /**
     * logo宽
     */
    private int logoWidth;

    /**
     * logo高
     */
    private int logoHeight;

    /**
     * logo隐藏，默认false
     */
    private boolean logoHidden;

    /**
     * 手机号字体颜色
     */
    private int numberColor = Color.BLACK;

    /**
     * 手机号字体大小
     */
    private float numberSize;

    /**
     * 登录按钮文本
     */
    private String loginBtnText = "本机号码一键登录";

    /**
     * 登录按钮文本颜色
     */
    private int loginBtnTextColor = Color.WHITE;

    /**
     * 登录按钮文本大小
     */
    private float loginBtnTextSize;

    /**
     * 登录按钮背景
     */
    private int loginBtnBackgroundResId;

    /**
     * 登录按钮背景
     */
    private Drawable loginBtnBackgroundResDrawable;

    /**
     * 隐私条款文字颜色
     */
    private int clauseBaseColor = Color.parseColor("#ffa3a4a9");

    /**
     * 隐私条款运营商条款颜色
     */
    private int clauseColor = Color.parseColor("#ff3a84ff");

    /**
     * 隐私条款文字大小
     */
    private float privacyTextSize;

    /**
     * 隐藏隐私条款复选框，默认false
     */
    private boolean privacyCheckBoxHidden;

    /**
     * 隐私条款文本的复选框按钮
     */
    private int checkBoxButtonResId;

    /**
     * 隐私条款文本的复选框按钮
     */
    private Drawable checkBoxButtonResDrawable;

    /**
     * 标语颜色
     */
    private int sloganTextColor = Color.parseColor("#ffa3a4a9");

    /**
     * 标语文本大小
     */
    private float sloganTextSize;

    /**
     * 授权页背景
     */
    private int authBackgroundResId;

    /**
     * 授权页背景
     */
    private Drawable authBackgroundResDrawable;

    /**
     * 授权页横屏背景
     */
    private int authBgLandResId;

    /**
     * 授权页横屏背景
     */
    private Drawable authBgLandResDrawable;

    //----------------------------------隐私条款界面主题设置------------------------------------//

    private int clausePageBackImgResId = -1;

    /**
     * Drawable form of the clause page back image, kept separately from clausePageBackImgResId.
     * That id defaults to -1 rather than the 0 used by the other resource ids here.
     */
    private Drawable clausePageBackImgResDrawable;

    /**
     * Width and height both default to 0, which is neither ViewGroup.LayoutParams.MATCH_PARENT
     * (-1) nor WRAP_CONTENT (-2). They change only through setClausePageBackImgParams.
     */
    private int clausePageBackImgParamsWidth;

    private int clausePageBackImgParamsHeight;

    private boolean clausePageBackImgAlignParentLeft = true;

    /**
     * The clause page colors default to black text on a white bar, the same defaults as
     * navTextColor and navColor on the authorization page. Unlike those two, they have no isSet
     * flag.
     */
    private int clausePageNavTextColor = Color.BLACK;

    private int clausePageNavColor = Color.WHITE;

    //---------------------------------弹框主题设置-------------------------------------//

    // dialog窗口背景
    private int dialogWindowBgResId;

    // dialog窗口背景
    private Drawable dialogWindowBgResDrawable;

    //--------------------------------其他----------------------------------------//

    // 授权页启动动画
    private int startEnterAnim;
    /**
     * Paired with startEnterAnim. Both stay 0 until setStartActivityTransition assigns them
     * together and raises isSetStartActivityTransition.
     */
    private int startExitAnim;

    // 授权页关闭动画
    private int finishEnterAnim;
    /**
     * Paired with finishEnterAnim. Both are written only by setFinishActivityTransition, which
     * also raises isSetFinishActivityTransition.
     */
    private int finishExitAnim;

    // 状态栏颜色
    private int statusBarColor = Color.TRANSPARENT;


    //--------------------------------内部类----------------------------------------//

    /**
     * 将状态栏字体置灰颜色
     */
    public boolean isLightColor() {
        return isLightColor;
    }

    /**
     * Pairs a display name with a link target for the privacy text. Both fields are
     * package-private, so code outside this package can see them only through toString.
     */
    public static final class Clause {
        String name;
        String url;

        public Clause(String name, String url) {
            this.url = url;
            this.name = name;
        }

        /**
         * 生成条款的超连接
         */
        @SuppressWarnings("all")
        @Override
        public final String toString() {
            // Joins the stored values as they are into a single-quoted anchor: name n and url u
            // give <a href='u'>n</a>. A null name or url appears as the four letters null,
            // following Java string concatenation.
            return "<a href='" + url + "'>" + name + "</a>";
        }
    }

    /**
     * 生成用户自定义协议条款内容
     */
    public static Clause clause(String name, String url) {
        // Static shorthand for the constructor, suited to the varargs call
        // setClauseTextFormat(format, clause(a, b), clause(c, d)).
        return new Clause(name, url);
    }

    /**
     * 设置用户协议条款文本格式
     *
     * @param clauseTextFormat    条款文本语法格式
     * @param userClauses         协议文本内容
     */
    public void setClauseTextFormat(String clauseTextFormat, Clause... userClauses) {
        // The format and the clause list are replaced together. Calling this with only a format
        // therefore empties the list, because Java passes a new zero-length array when no varargs
        // are given.
        this.clauseTextFormat = clauseTextFormat;
        // The array reference is stored without copying, so later changes to a caller's array show
        // through getUserClauseList. An explicit null array is stored as null.
        this.userClauseList = userClauses;
    }


    /**
     * Transparent by default. It is set only through setStatusBarColor, which writes isLightColor
     * in the same call.
     */
    public int getStatusBarColor() {
        return statusBarColor;
    }

    public int getAuthWindowModel() {
        return authWindowModel;
    }

    public int getNavColor() {
        return navColor;
    }

    public String getNavText() {
        return navText;
    }

    public int getNavTextColor() {
        return navTextColor;
    }

    /**
     * Returns 0 until set. The Drawable form is held separately and returned by
     * getNavReturnImgResDrawable, and setting one form does not clear the other.
     */
    public int getNavReturnImgResId() {
        return navReturnImgResId;
    }

    public int getLogoImgResId() {
        return logoImgResId;
    }

    public int getNumberColor() {
        return numberColor;
    }

    public String getLoginBtnText() {
        return loginBtnText;
    }

    public int getLoginBtnTextColor() {
        return loginBtnTextColor;
    }

    public int getLoginBtnBackgroundResId() {
        return loginBtnBackgroundResId;
    }

    public int getCheckBoxButtonResId() {
        return checkBoxButtonResId;
    }

    public int getClauseBaseColor() {
        return clauseBaseColor;
    }

    public int getClauseColor() {
        return clauseColor;
    }

    /**
     * 获取条款文本格式
     */
    public String getClauseTextFormat() {
        // Returns the format exactly as last stored. The default contains a single ? character,
        // and this class never substitutes anything into it.
        return clauseTextFormat;
    }

    /**
     * 获取用户自定义协议链接
     */
    public Clause[] getUserClauseList() {
        // Returns the stored array itself: an empty array by default, or null if a null array was
        // passed to setClauseTextFormat. A caller that changes an element changes this object's
        // list.
        return userClauseList;
    }

    public int getSloganTextColor() {
        return sloganTextColor;
    }

    public int getAuthBackgroundResId() {
        return authBackgroundResId;
    }

    /**
     * False by default, so the clause selection state starts unselected unless
     * setPrivacyState(true) is called.
     */
    public boolean isPrivacyState() {
        return privacyState;
    }

    /**
     * True only after setNavColor has run at least once, whatever color it was given.
     */
    public boolean isSetNavColor() {
        return isSetNavColor;
    }

    public boolean isSetNavTextColor() {
        return isSetNavTextColor;
    }

    public boolean isSetNumberColor() {
        return isSetNumberColor;
    }

    public boolean isSetSloganTextColor() {
        return isSetSloganTextColor;
    }

    public boolean isSetLoginBtnTextColor() {
        return isSetLoginBtnTextColor;
    }

    /**
     * Returns -1 until setClausePageBackImgResId is called. The other resource id getters here
     * return 0 when unset.
     */
    public int getClausePageBackImgResId() {
        return clausePageBackImgResId;
    }

    public int getClausePageBackImgParamsWidth() {
        return clausePageBackImgParamsWidth;
    }

    public int getClausePageBackImgParamsHeight() {
        return clausePageBackImgParamsHeight;
    }

    public boolean isClausePageBackImgAlignParentLeft() {
        return clausePageBackImgAlignParentLeft;
    }

    public int getClausePageNavTextColor() {
        return clausePageNavTextColor;
    }

    public int getClausePageNavColor() {
        return clausePageNavColor;
    }

    public int getLoginDialogLayoutResId() {
        return loginDialogLayoutResId;
    }

    public int getStartEnterAnim() {
        return startEnterAnim;
    }

    public int getStartExitAnim() {
        return startExitAnim;
    }

    /**
     * Reports whether setStartActivityTransition has run. The anim getters alone return 0 both
     * when unset and when 0 was passed, so only this flag tells those two cases apart.
     */
    public boolean isSetStartActivityTransition() {
        return isSetStartActivityTransition;
    }

    public int getFinishEnterAnim() {
        return finishEnterAnim;
    }

    public int getFinishExitAnim() {
        return finishExitAnim;
    }

    public boolean isSetFinishActivityTransition() {
        return isSetFinishActivityTransition;
    }

    /**
     * 运营商条款是否需要书名号《》，默认true
     */
    public boolean isOperatorTermsPunctuationMarks() {
        return operatorTermsPunctuationMarks;
    }

    /**
     * 设置运营商条款是否需要书名号《》，默认true
     */
    public void setOperatorTermsPunctuationMarks(boolean operatorTermsPunctuationMarks) {
        this.operatorTermsPunctuationMarks = operatorTermsPunctuationMarks;
    }

    public Drawable getAuthBackgroundResDrawable() {
        return authBackgroundResDrawable;
    }

    public Drawable getCheckBoxButtonResDrawable() {
        return checkBoxButtonResDrawable;
    }

    public Drawable getLoginBtnBackgroundResDrawable() {
        return loginBtnBackgroundResDrawable;
    }

    public Drawable getNavReturnImgResDrawable() {
        return navReturnImgResDrawable;
    }

    public Drawable getLogoImgResDrawable() {
        return logoImgResDrawable;
    }

    public Drawable getAuthBgLandResDrawable() {
        return authBgLandResDrawable;
    }

    public Drawable getDialogWindowBgResDrawable() {
        return dialogWindowBgResDrawable;
    }

    public Drawable getClausePageBackImgResDrawable() {
        return clausePageBackImgResDrawable;
    }

    /**
     * Returns 0f until setNumberSize is called, like the privacy, slogan and login button text
     * sizes.
     */
    public float getNumberSize() {
        return numberSize;
    }

    /**
     * Width and height are set only together, through setLogoFrames, and both default to 0.
     */
    public int getLogoWidth() {
        return logoWidth;
    }

    public int getLogoHeight() {
        return logoHeight;
    }

    public boolean isLogoHidden() {
        return logoHidden;
    }

    public float getPrivacyTextSize() {
        return privacyTextSize;
    }

    public float getSloganTextSize() {
        return sloganTextSize;
    }

    public float getLoginBtnTextSize() {
        return loginBtnTextSize;
    }

    public int getAuthBgLandResId() {
        return authBgLandResId;
    }

    public int getDialogWindowBgResId() {
        return dialogWindowBgResId;
    }

    public boolean isPrivacyCheckBoxHidden() {
        return privacyCheckBoxHidden;
    }

    //-----------toast-----------//
    private String cbToastMessage = "请同意授权";
    /**
     * Gravity defaults to 0 rather than to one of CENTER, TOP or BOTTOM. Duration 0 equals
     * LENGTH_SHORT, and both offsets start at 0.
     */
    private int cbToastGravity;
    private int cbToastDuration = 0;
    private int cbToastOffsetX = 0;
    private int cbToastOffsetY = 0;

    /**
     * toast文本
     */
    public String getCbToastMessage() {
        return cbToastMessage;
    }

    /**
     * toast文本，默认”请同意授权“
     */
    public void setCbToastMessage(String cbToastMessage) {
        this.cbToastMessage = cbToastMessage;
    }
    /**
     * Toast位置
     */
    public int getCbToastGravity() {
        return cbToastGravity;
    }

    /**
     * 设置Toast位置
     */
    public void setCbToastGravity(int cbToastGravity) {
        this.cbToastGravity = cbToastGravity;
    }
    /**
     * toast显示时长，LENGTH_SHORT或LENGTH_LONG
     */
    public int getCbToastDuration() {
        return cbToastDuration;
    }

    /**
     * 设置toast显示时长，LENGTH_SHORT或LENGTH_LONG
     */
    public void setCbToastDuration(int cbToastDuration) {
        // Stores any int. Values other than LENGTH_SHORT or LENGTH_LONG are not rejected here.
        this.cbToastDuration = cbToastDuration;
    }
    /**
     * Toast的x轴偏移量
     */
    public int getCbToastOffsetX() {
        return cbToastOffsetX;
    }

    /**
     * 设置Toast的x轴偏移量
     */
    public void setCbToastOffsetX(int cbToastOffsetX) {
        this.cbToastOffsetX = cbToastOffsetX;
    }

    /**
     * Toast的y轴偏移量
     */
    public int getCbToastOffsetY() {
        return cbToastOffsetY;
    }

    /**
     * 设置Toast的y轴偏移量
     */
    public void setCbToastOffsetY(int cbToastOffsetY) {
        this.cbToastOffsetY = cbToastOffsetY;
    }

    public Map<String, View> getCustomView() {
        // Returns the live map, not a copy, so views put into it after this call become part of
        // the configuration. It is an empty HashMap until replaced.
        return mCustomView;
    }

    public void setCustomView(Map<String, View> customView) {
        // Replaces the whole map by reference. A null argument is stored as null, and
        // getCustomView then returns null.
        mCustomView = customView;
    }

    /**
     * 设置隐私条款界面的背景图片资源
     */
    public void setClausePageBackImgResDrawable(Drawable clausePageBackImgResDrawable) {
        // Each Drawable setter stores only the object reference. It neither clears nor checks the
        // matching resource id, so both forms can be set at once.
        this.clausePageBackImgResDrawable = clausePageBackImgResDrawable;
    }

    /**
     * 设置导航栏返回键的图片资源
     */
    public void setNavReturnImgResDrawable(Drawable navReturnImgResDrawable) {
        this.navReturnImgResDrawable = navReturnImgResDrawable;
    }
    /**
     * 设置授权页logo的图片资源
     */
    public void setLogoImgResDrawable(Drawable logoImgResDrawable) {
        this.logoImgResDrawable = logoImgResDrawable;
    }
    /**
     * 设置授权页横屏背景图片资源
     */
    public void setAuthBgLandResDrawable(Drawable authBgLandResDrawable) {
        this.authBgLandResDrawable = authBgLandResDrawable;
    }
    /**
     * 设置授权页dialog背景图片资源
     */
    public void setDialogWindowBgResDrawable(Drawable dialogWindowBgResDrawable) {
        this.dialogWindowBgResDrawable = dialogWindowBgResDrawable;
    }
    /**
     * 设置授权页登录按钮背景图片资源
     */
    public void setLoginBtnBackgroundResDrawable(Drawable loginBtnBackgroundResDrawable) {
        this.loginBtnBackgroundResDrawable = loginBtnBackgroundResDrawable;
    }
    /**
     * 设置授权页隐私条款复选框背景图片资源
     */
    public void setCheckBoxButtonResDrawable(Drawable checkBoxButtonResDrawable) {
        this.checkBoxButtonResDrawable = checkBoxButtonResDrawable;
    }

    /**
     * 设置授权页背景图片
     */
    public void setAuthBackgroundResDrawable(Drawable authBackgroundResDrawable) {
        this.authBackgroundResDrawable = authBackgroundResDrawable;
    }

    /**
     * 设置手机号字体大小
     */
    public void setNumberSize(float numberSize) {
        this.numberSize = numberSize;
    }

    /**
     * 设置授权页登录按钮字体大小
     */
    public void setLoginBtnTextSize(float loginBtnTextSize) {
        this.loginBtnTextSize = loginBtnTextSize;
    }
    /**
     * 设置授权页横屏图片
     */
    public void setAuthBgLandResId(@DrawableRes int authBgLandResId) {
        this.authBgLandResId = authBgLandResId;
    }

    /**
     * 设置授权页dialog背景图
     */
    public void setDialogWindowBgResId(@DrawableRes int dialogWindowBgResId) {
        this.dialogWindowBgResId = dialogWindowBgResId;
    }

    /**
     * logo宽高
     */
    public void setLogoFrames(int logoWidth, int logoHeight) {
        // Sets both dimensions in one call, since there are no single-dimension setters. To change
        // only the height, pass the current width again, e.g. setLogoFrames(getLogoWidth(), 120).
        this.logoWidth = logoWidth;
        this.logoHeight = logoHeight;
    }

    /**
     * 设置logo是否隐藏，默认false
     */
    public void setLogoHidden(boolean logoHidden) {
        this.logoHidden = logoHidden;
    }

    /**
     * 隐私条款字体大小
     */
    public void setPrivacyTextSize(float privacyTextSize) {
        this.privacyTextSize = privacyTextSize;
    }

    /**
     * 是否隐藏隐私条款复选框，默认false
     */
    public void setPrivacyCheckBoxHidden(boolean privacyCheckBoxHidden) {
        this.privacyCheckBoxHidden = privacyCheckBoxHidden;
    }

    /**
     * 设置授权页标语字体大小
     */
    public void setSloganTextSize(float sloganTextSize) {
        this.sloganTextSize = sloganTextSize;
    }

    /**
     * 设置授权页布局
     */
    public void setLoginDialogLayoutResId(@LayoutRes int loginDialogLayoutResId) {
        this.loginDialogLayoutResId = loginDialogLayoutResId;
    }

    /**
     * 设置授权页启动动画
     */
    public void setStartActivityTransition(@AnimRes int startEnterAnim, @AnimRes int startExitAnim) {
        this.startEnterAnim = startEnterAnim;
        this.startExitAnim = startExitAnim;
        // The flag is raised even when both ids are 0, so setStartActivityTransition(0, 0) still
        // reports a transition as set.
        isSetStartActivityTransition = true;
    }

    /**
     * 设置授权页关闭动画
     */
    public void setFinishActivityTransition(@AnimRes int finishEnterAnim, @AnimRes int finishExitAnim) {
        this.finishEnterAnim = finishEnterAnim;
        this.finishExitAnim = finishExitAnim;
        // Same rule as the start transition: the finish pair and its flag are always written
        // together.
        isSetFinishActivityTransition = true;
    }

    /**
     * 设置授权页窗口模式
     */
    public void setAuthWindowModel(@Position int authWindowModel) {
        this.authWindowModel = authWindowModel;
    }

    /**
     * 设置导航栏标题文本，默认登录
     */
    public void setNavText(String navText) {
        this.navText = navText;
    }

    /**
     * 设置登录按钮文本，默认“本机号码一键登录”
     */
    public void setLoginBtnText(String loginBtnText) {
        this.loginBtnText = loginBtnText;
    }

    /**
     * 设置隐私条款的选中状态，默认false
     */
    public void setPrivacyState(boolean privacyState) {
        this.privacyState = privacyState;
    }

    /**
     * 设置导航栏背景颜色，默认白色
     */
    public void setNavColor(@ColorInt int navColor) {
        this.navColor = navColor;
        // Marks the nav color as explicit, even if the value equals the white default.
        isSetNavColor = true;
    }

    /**
     * 设置导航栏标题文本颜色，默认黑色
     */
    public void setNavTextColor(@ColorInt int navTextColor) {
        this.navTextColor = navTextColor;
        isSetNavTextColor = true;
    }

    /**
     * 设置导航栏返回键图片
     */
    public void setNavReturnImgResId(@DrawableRes int navReturnImgResId) {
        this.navReturnImgResId = navReturnImgResId;
    }

    /**
     * 设置授权页logo图
     */
    public void setLogoImgResId(@DrawableRes int logoImgResId) {
        this.logoImgResId = logoImgResId;
    }

    /**
     * 设置号码栏字体颜色，默认黑色
     */
    public void setNumberColor(@ColorInt int numberColor) {
        this.numberColor = numberColor;
        isSetNumberColor = true;
    }

    /**
     * 设置登录按钮文本颜色
     */
    public void setLoginBtnTextColor(@ColorInt int loginBtnTextColor) {
        this.loginBtnTextColor = loginBtnTextColor;
        // Marks the button text color as explicit. The default white is also stored in the field,
        // so the flag alone tells whether a caller chose it.
        isSetLoginBtnTextColor = true;
    }

    /**
     * 设置登录按钮背景图片
     */
    public void setLoginBtnBackgroundResId(@DrawableRes int loginBtnBackgroundResId) {
        this.loginBtnBackgroundResId = loginBtnBackgroundResId;
    }

    /**
     * 设置条款复选框按钮资源
     */
    public void setCheckBoxButtonResId(@DrawableRes int checkBoxButtonResId) {
        this.checkBoxButtonResId = checkBoxButtonResId;
    }

    /**
     * 设置协议文字颜色，默认灰色
     */
    public void setClauseBaseColor(@ColorInt int clauseBaseColor) {
        this.clauseBaseColor = clauseBaseColor;
    }


    /**
     * 设置运营商协议文字颜色，默认蓝色
     */
    public void setClauseColor(@ColorInt int clauseColor) {
        // Changes only the operator clause color; the two-argument overload sets the base color in
        // the same call. Clause colors raise no isSet flag, unlike the nav, number, slogan and
        // button colors.
        this.clauseColor = clauseColor;
    }


    /**
     * 设置协议文字颜色和运营商协议颜色
     */
    public void setClauseColor(@ColorInt int clauseBaseColor, @ColorInt int clauseColor) {
        // The base color comes first and the operator clause color second. Swapping the arguments
        // swaps the two roles.
        this.clauseBaseColor = clauseBaseColor;
        this.clauseColor = clauseColor;
    }

    /**
     * 标语颜色，默认灰色
     */
    public void setSloganTextColor(@ColorInt int sloganTextColor) {
        this.sloganTextColor = sloganTextColor;
        isSetSloganTextColor = true;
    }

    /**
     * 设置授权页背景图片
     */
    public void setAuthBackgroundResId(@DrawableRes int authBackgroundResId) {
        this.authBackgroundResId = authBackgroundResId;
    }

    /**
     * Overwrites the -1 default. Any int, including 0, is stored as given.
     */
    public void setClausePageBackImgResId(@DrawableRes int clausePageBackImgResId) {
        this.clausePageBackImgResId = clausePageBackImgResId;
    }

    /**
     * 设置隐私条款界面的背景图片参数
     * @param clausePageBackImgParamsWidth 宽度，参考 ViewGroup.LayoutParams.MATCH_PARENT  ViewGroup.LayoutParams.WRAP_CONTENT
     * @param clausePageBackImgParamsHeight 高度，参考 ViewGroup.LayoutParams.MATCH_PARENT  ViewGroup.LayoutParams.WRAP_CONTENT
     */
    public void setClausePageBackImgParams(int clausePageBackImgParamsWidth, int clausePageBackImgParamsHeight) {
        // Width and height are replaced together. Per the parameter notes, the expected values are
        // ViewGroup.LayoutParams constants such as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
        this.clausePageBackImgParamsWidth = clausePageBackImgParamsWidth;
        this.clausePageBackImgParamsHeight = clausePageBackImgParamsHeight;
    }

    /**
     * 隐私条款界面的背景图片是否居左显示，默认true
     */
    public void setClausePageBackImgAlignParentLeft(boolean clausePageBackImgAlignParentLeft) {
        this.clausePageBackImgAlignParentLeft = clausePageBackImgAlignParentLeft;
    }

    /**
     * 隐私条款界面的导航栏文字颜色，默认黑色
     */
    public void setClausePageNavTextColor(@ColorInt int clausePageNavTextColor) {
        this.clausePageNavTextColor = clausePageNavTextColor;
    }

    /**
     * 隐私条款界面的导航栏颜色，默认白色
     */
    public void setClausePageNavColor(@ColorInt int clausePageNavColor) {
        this.clausePageNavColor = clausePageNavColor;
    }

    /**
     * 设置状态栏颜色，默认透明
     * @param lightColor 状态栏文字是否显示为深灰色
     */
    public void setStatusBarColor(@ColorInt int color, boolean lightColor) {
        // This is the only way to change isLightColor, so setting the status bar color always sets
        // the text tone as well. For example, setStatusBarColor(Color.BLACK, false) stores both
        // values and raises no isSet flag.
        this.statusBarColor = color;
        this.isLightColor = lightColor;
    }

}
