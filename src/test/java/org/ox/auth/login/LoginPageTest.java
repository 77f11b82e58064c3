/*
 * Runs the one-tap login authorization page end to end. A simulated carrier SIM and a local
 * OxStand server back the SDK, and the game activity's JavaScript bridge requests quick login. The
 * test builds OxLoginActivity from the intent the application recorded, presses its controls, and
 * reads the result from the last javascript: URL loaded into the game web view. The theme held by
 * LoginManager outlives each page, so a change made to it applies to every later reopen within the
 * same test.
 */
package org.ox.auth.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvifen.base.GameActivity;
import com.calvifen.base.GameConfig;
import com.calvifen.base.GameJavascript;
import com.calvifen.base.GameWebView;
import com.calvifen.base.R;
import com.calvifen.base.sdk.SaiSDK;
import com.calvifen.start.Device;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ox.base.OxLoginActivity;
import org.ox.base.OxLoginThemeConfig;
import org.ox.sdk.OxStand;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** 一键登录授权页：游戏网页拉起 OxLoginActivity，LoginAuthController 按 SaiSDK 的主题加载 */
@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
    /**
     * A new stand is created for each test and stopped in tearDown.
     */
    private final OxStand stand = new OxStand();
    private GameActivity game;
    private GameJavascript js;

    @After
    public void tearDown() {
        stand.stop();
    }

    @Test
    public void quickLoginPageLogsInWithCarrierToken() throws Exception {
        // Passing null calls mobileQuickLogin. On that path the agreement checkbox starts checked,
        // while "1" leaves it unchecked.
        Activity page = openPage(null);
        // The masked number keeps the first three and last four digits of the SIM number
        // 13012345678.
        assertEquals("130****5678", text(page, "umcsdk_mobile_number"));
        assertEquals("中国联通提供认证服务", text(page, "umcsdk_slogan_tv"));
        assertEquals("登录即表明同意用户协议和隐私政策\n以及《中国联通认证服务协议》", text(page, "umcsdk_login_agreement"));
        // The agreement text holds three clickable spans.
        assertEquals(3, clauses(page).length);
        assertTrue(((CheckBox) view(page, "umcsdk_service_checkbox")).isChecked());

        view(page, "umcsdk_login_btn_lay").performClick();
        View loading = view(page, "umcsdk_btn_loading_animation");
        assertEquals(View.VISIBLE, loading.getVisibility());
        // As soon as the login button is clicked, the loading view is visible and animating.
        assertNotNull(loading.getAnimation());

        OxStand.await(() -> callback() != null);
        JSONObject cb = callback();
        // Type 1 is success. The stand server maps the returned token back to the SIM number.
        assertEquals(1, cb.getInt("type"));
        assertEquals("13012345678", stand.server.phoneOf(cb.getString("access_token")));
        assertTrue(page.isFinishing());
    }

    @Test
    public void uncheckedBoxOnlyShowsToast() throws Exception {
        Activity page = openPage("1");
        CheckBox box = (CheckBox) view(page, "umcsdk_service_checkbox");
        assertFalse(box.isChecked());
        view(page, "umcsdk_login_btn_lay").performClick();
        // Without consent, the click only shows a toast: there is no spinner, the button stays
        // enabled, the page stays open and no callback is sent.
        assertEquals("请同意授权", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(page, "umcsdk_btn_loading_animation").getVisibility());
        assertTrue(view(page, "umcsdk_login_btn_lay").isEnabled());
        assertFalse(page.isFinishing());
        assertNull(callback());
    }

    @Test
    public void returnButtonBackKeyAndOtherLoginCancel() throws Exception {
        // Tests three ways to cancel, each on a fresh page: the title return button, the back key,
        // and the other-login button. Each one must finish the page and report type 2.
        Activity page = openPage("0");
        view(page, "umcsdk_btn_title_return").performClick();
        assertCancelled(page);

        page = reopen();
        View decor = page.getWindow().getDecorView();
        // Both the down and up events are dispatched through the decor view, as a real key press
        // would be.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertCancelled(page);

        page = reopen();
        page.findViewById(R.id.other_login_btn).performClick();
        assertCancelled(page);
    }

    @Test
    public void clauseLinkOpensWebDialog() throws Exception {
        Activity page = openPage("1");
        TextView agreement = (TextView) view(page, "umcsdk_login_agreement");
        // Clicking the second clause opens the web dialog for that clause.
        clauses(page)[1].onClick(agreement);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AuthWebDialog && dialog.isShowing());
        WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
        // The dialog loads the URL held in GameConfig.OneKeySide2.
        assertEquals(GameConfig.OneKeySide2, shadowOf(web).getLastLoadedUrl());
        // 打开协议即视为勾选；点导航栏返回按钮关闭协议页
        assertTrue(((CheckBox) view(page, "umcsdk_service_checkbox")).isChecked());
        ((ViewGroup) ((ViewGroup) web.getParent()).getChildAt(0)).getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        // Closing the dialog leaves the login page open.
        assertFalse(page.isFinishing());
    }

    @Test
    public void dialogAndFullScreenWindowModels() throws Exception {
        Activity page = openPage("0");
        View dialogBox = view(page, "umcsdk_login_dialog_layout");
        assertNotNull(page.findViewById(R.id.other_login_btn));
        // In this window model the window background color is 0, the dialog box is white, and
        // navigation is hidden.
        assertEquals(0, ((ColorDrawable) shadowOf(page.getWindow()).getBackgroundDrawable()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) dialogBox.getBackground()).getColor());
        assertTrue((page.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        view(page, "umcsdk_btn_title_return").performClick();

        // The setting stays on the shared theme, so the next reopen uses model 0 with no
        // other-login button, its own window color, a light status bar, visible navigation, drawn
        // system bar backgrounds and top padding on the title bar.
        LoginManager.getInstance().getThemeConfig().setAuthWindowModel(0);
        page = reopen();
        assertNull(page.findViewById(R.id.other_login_btn));
        assertEquals(0xFFEFEFE5, ((ColorDrawable) shadowOf(page.getWindow()).getBackgroundDrawable()).getColor());
        int flags = page.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0 && (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
        assertTrue(shadowOf(page.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS));
        assertTrue(view(page, "umcsdk_login_title_lay").getPaddingTop() > 0);
    }

    @Test
    public void customViewsFollowTheThemeFromOneLoginToTheNext() throws Exception {
        Activity page = openPage("0");
        view(page, "umcsdk_btn_title_return").performClick();
        assertCancelled(page);
        OxLoginThemeConfig theme = LoginManager.getInstance().getThemeConfig();
        // A custom view set on the shared theme is picked up by the next reopen.
        theme.setCustomView(customView("help"));
        page = reopen();
        view(page, "umcsdk_btn_title_return").performClick();
        assertCancelled(page);
        // 下一次登录换了一组自定义View：每次弹窗的位置相同，不累加
        Map<String, View> next = customView("notice");
        theme.setCustomView(next);
        View notice = next.get("notice");
        int[] top = new int[2];
        for (int i = 0; i < 2; i++) {
            page = reopen();
            // Waits until the custom view has been attached to a parent.
            OxStand.await(() -> notice.getParent() != null);
            // The same View object is reused on each opening, so a margin that kept adding to
            // itself would differ between the two rounds.
            top[i] = ((RelativeLayout.LayoutParams) notice.getLayoutParams()).topMargin;
            view(page, "umcsdk_btn_title_return").performClick();
            assertCancelled(page);
        }
        assertEquals(top[0], top[1]);
    }

    /**
     * Builds one TextView with a 200 by 40 layout and a top margin of 10, keyed by the given name.
     */
    private static Map<String, View> customView(String name) {
        TextView v = new TextView(RuntimeEnvironment.getApplication());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(200, 40);
        lp.topMargin = 10;
        v.setLayoutParams(lp);
        Map<String, View> views = new HashMap<>();
        views.put(name, v);
        return views;
    }

    /** 联通 SIM 的游戏启动，网页调 mobileQuickLogin（isLogin 为 null）或 mobileQuickLogin2(isLogin)，返回拉起的授权页 */
    private Activity openPage(String isLogin) throws Exception {
        // Registers the app id and secret on the stand server before the game starts.
        stand.server.knowApp(GameConfig.OneKeyAppId, GameConfig.OneKeySecret);
        // Sets the SIM operator code 46001 and the phone number that the token is later checked
        // against.
        Device.sim("46001", "13012345678");
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Waits for the SDK's initialization flag before the bridge is used.
        OxStand.await(() -> SaiSDK.initOK);
        js = new GameJavascript(game, (GameWebView) game.findViewById(R.id.mainX5WebView));
        if (isLogin == null) {
            js.mobileQuickLogin();
        } else {
            js.mobileQuickLogin2(isLogin);
        }
        return startedPage();
    }

    private Activity reopen() throws Exception {
        ((WebView) game.mGameWebView.getView()).loadUrl("about:blank");
        js.mobileQuickLogin();
        return startedPage();
    }

    /**
     * Takes the intent the shadow application recorded, checks that it targets OxLoginActivity,
     * and builds that activity from it, because Robolectric does not launch started activities by
     * itself.
     */
    private Activity startedPage() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        OxStand.await(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(OxLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OxLoginActivity.class, intent).setup().get();
    }

    private void assertCancelled(Activity page) throws Exception {
        assertTrue(page.isFinishing());
        OxStand.await(() -> callback() != null);
        // Type 2 is the cancel result.
        assertEquals(2, callback().getInt("type"));
    }

    /** 游戏网页收到的 mobileQuickLoginCallBack 参数，未回调为 null */
    private JSONObject callback() {
        String url = shadowOf((WebView) game.mGameWebView.getView()).getLastLoadedUrl();
        String prefix = "javascript:mobileQuickLoginCallBack('";
        // Removes the prefix and the last two characters, the quote and the closing parenthesis.
        // For example, javascript:mobileQuickLoginCallBack('{"type":2}') gives {"type":2}.
        return url != null && url.startsWith(prefix) ? parse(url.substring(prefix.length(), url.length() - 2)) : null;
    }

    private static JSONObject parse(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            // Turns a parse failure into a test failure that shows the raw text.
            throw new AssertionError(s, e);
        }
    }

    private static View view(Activity page, String name) {
        // Looks up view ids by resource name at run time, because these ids are given as strings
        // rather than through R.
        return page.findViewById(page.getResources().getIdentifier(name, "id", page.getPackageName()));
    }

    private static String text(Activity page, String name) {
        return ((TextView) view(page, name)).getText().toString();
    }

    private static ClickableSpan[] clauses(Activity page) {
        TextView agreement = (TextView) view(page, "umcsdk_login_agreement");
        // Collects the clickable spans across the whole agreement text.
        return ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
    }

    /**
     * Searches depth-first and returns the first view of the given type, or null if there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
