// Stand-in for China Telecom's account SDK (cn.com.chinatelecom.account, not served by any registry
// here): the host app's layout for the SDK's auth page and the ids of the views the SDK drives in it.
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {
    private final int layoutId;
    private final int[] viewIds;

    private AuthPageConfig(Builder b) {
        layoutId = b.layoutId;
        viewIds = b.viewIds;
    }

    public int getAuthActivityLayoutId() {
        return layoutId;
    }

    /** 返回、号码、品牌、登录按钮、加载动画、其他登录、协议文字、协议勾选框、协议区域 */
    public int[] getAuthActivityViewIds() {
        return viewIds;
    }

    public static class Builder {
        private int layoutId;
        private int[] viewIds = new int[9];

        public Builder setAuthActivityLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setAuthActivityViewIds(int navGoBackId, int numberId, int brandId, int loginBtnId, int loadingId,
                                              int otherLoginId, int privacyTextId, int privacyCheckBoxId, int privacyLayoutId) {
            viewIds = new int[]{navGoBackId, numberId, brandId, loginBtnId, loadingId, otherLoginId, privacyTextId,
                    privacyCheckBoxId, privacyLayoutId};
            return this;
        }

        public AuthPageConfig build() {
            return new AuthPageConfig(this);
        }
    }
}
