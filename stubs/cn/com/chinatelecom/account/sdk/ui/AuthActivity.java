// Stand-in for China Telecom's account SDK (cn.com.chinatelecom.account, not served by any registry
// here): the SDK's auth page, laid out with the host app's AuthPageConfig; its click listener is field t.
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;

public class AuthActivity extends Activity {
    private int[] ids;
    private CheckBox privacy;

    private final View.OnClickListener t = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == ids[3]) {
                if (privacy != null && !privacy.isChecked()) {
                    Toast.makeText(AuthActivity.this, "请先阅读并同意服务与隐私协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                View loading = findViewById(ids[4]);
                if (loading != null) {
                    loading.setVisibility(View.VISIBLE);
                }
                CtAuth.getInstance().pageResult(0);
            } else if (v.getId() == ids[0] || v.getId() == ids[5]) {
                CtAuth.getInstance().pageResult(v.getId() == ids[0] ? 80200 : 80201);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthPageConfig config = CtAuth.getInstance().getPageConfig();
        if (config == null) {
            finish();
            return;
        }
        ids = config.getAuthActivityViewIds();
        setContentView(config.getAuthActivityLayoutId());
        ((TextView) findViewById(ids[1])).setText(CtAuth.getInstance().getPageNumber());
        TextView brand = findViewById(ids[2]);
        if (brand != null) {
            brand.setText("天翼账号提供认证服务");
        }
        privacy = findViewById(ids[7]);
        for (int i : new int[]{ids[3], ids[0], ids[5]}) {
            View v = findViewById(i);
            if (v != null) {
                v.setOnClickListener(t);
            }
        }
    }

    @Override
    public void onBackPressed() {
        CtAuth.getInstance().pageResult(80200);
        super.onBackPressed();
    }
}
