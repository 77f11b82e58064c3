/*
 * Fluent builders for the two predefined events: RegisterBuilder yields action "register" and
 * PayBuilder yields action "pay". Each stores its values as strings: booleans become "1" or "0"
 * and the amount becomes its decimal text, so payAmount(600) stores pay_amt "600".
 */
package com.elsavia.sdk;

import java.util.HashMap;

/**
 * 注册与支付事件
 */
public final class GismEventBuilder {

    public static RegisterBuilder onRegisterEvent() {
        return new RegisterBuilder();
    }

    public static PayBuilder onPayEvent() {
        return new PayBuilder();
    }

    public static final class RegisterBuilder {
        private final HashMap<String, String> params = new HashMap<>();

        public RegisterBuilder registerType(String type) {
            params.put("reg_type", type);
            return this;
        }

        public RegisterBuilder isRegisterSuccess(boolean success) {
            params.put("reg_suc", success ? "1" : "0");
            return this;
        }

        public GismEvent build() {
            // The builder's own map is handed over rather than a copy, so calling a setter after
            // build changes the event that was already built.
            return new GismEvent("register", params);
        }
    }

    public static final class PayBuilder {
        private final HashMap<String, String> params = new HashMap<>();

        public PayBuilder isPaySuccess(boolean success) {
            params.put("pay_suc", success ? "1" : "0");
            return this;
        }

        public PayBuilder payAmount(int amount) {
            params.put("pay_amt", String.valueOf(amount));
            return this;
        }

        public GismEvent build() {
            return new GismEvent("pay", params);
        }
    }
}
