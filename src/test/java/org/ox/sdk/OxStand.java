/*
 * Sets up and tears down the one-key login test environment. Each instance starts a LoginServer
 * and a CarrierGateway and registers every supplier's credentials with the carrier SDK helpers;
 * reset() returns the static SDK state to uninitialized. Tests create it as a field, which resets
 * state and starts both servers, and call stop() in @After. init and await are the shared helpers
 * for starting the SDK and pumping the main looper.
 */
package org.ox.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvifen.base.sdk.SaiSDK;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.unicom.xiaowo.account.shield.UniAccountHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.ox.base.OxRequestParam;
import org.ox.base.OxRequestResult;
import org.ox.face.OxClientEntry;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cn.com.chinatelecom.account.sdk.CtAuth;
import stand.CarrierGateway;
import stand.LoginServer;

/** 一键登录测试的环境：登录服务器、运营商网关与设备 SIM */
public final class OxStand {
    public final LoginServer server = LoginServer.start();
    public final CarrierGateway gateway = CarrierGateway.start();

    public OxStand() {
        reset();
        server.knowApp("300011", "a148faa8d76b100a");
        for (LoginServer.Supplier s : LoginServer.SUPPLIERS) {
            AuthnHelper.register(s.appId, s.appKey);
            // Suppliers with channel tag "zw" register their app key with UniAccountHelper, and
            // every other supplier registers its app secret.
            UniAccountHelper.register(s.appId, "zw".equals(s.channelTag) ? s.appKey : s.appSecret);
            CtAuth.register(s.appId, s.appKey);
        }
        gateway.register(LoginServer.CMCC_ONE_KEY.appId, LoginServer.CMCC_ONE_KEY.appKey, LoginServer.CMCC_CUST_ID);
    }

    public void stop() {
        reset();
        server.stop();
        gateway.stop();
    }

    /** SDK 与 SaiSDK 回到未初始化 */
    public static void reset() {
        // 其他测试留下的未销毁的 GameActivity 仍订阅着 EventBus，会再处理一遍每个结果
        try {
            Field f = EventBus.class.getDeclaredField("typesBySubscriber");
            f.setAccessible(true);
            // The private subscriber map is read by reflection, and its keys are copied first
            // because unregister changes that map during the loop.
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) f.get(EventBus.getDefault())).keySet())) {
                EventBus.getDefault().unregister(subscriber);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        OxClientEntry.finishAuthActivity();
        OxClientEntry.deinit();
        SaiSDK.isPre = false;
        SaiSDK.initOK = false;
        SaiSDK.token = "";
    }

    /** 以 funjob.json 的应用 id 和给定密钥初始化 SDK（开调试日志），返回收到的结果 */
    public static List<OxRequestResult> init(String secret) throws JSONException {
        OxClientEntry.setDebugMode(true);
        OxRequestParam param = new OxRequestParam();
        param.setActionType("init_sdk");
        param.setStrData(new JSONObject().put("app_id", "300011").put("app_secret", secret).toString());
        // A thread-safe list, so the test thread can read it while callbacks append results.
        List<OxRequestResult> results = new CopyOnWriteArrayList<>();
        OxClientEntry.init(RuntimeEnvironment.getApplication(), param, results::add);
        return results;
    }

    /** 运行主线程消息直到条件成立（至多 10 秒） */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The limit is wall-clock time: 10 s from the call, after which the method fails with
        // "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round runs every due main-looper message, then sleeps 20 ms before checking
            // again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
