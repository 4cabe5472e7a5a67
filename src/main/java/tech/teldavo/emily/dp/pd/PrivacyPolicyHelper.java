/*
 * Asks once for consent to the user agreement and privacy policy, and keeps the answer as a
 * boolean in private shared preferences. The dialog method checks that flag first. If it is set,
 * the listener runs at once and no dialog is shown. Otherwise a bottom sheet opens. Its two links
 * open a web view screen, agreeing stores the flag and then runs the listener, and refusing ends
 * the process.
 */
package tech.teldavo.emily.dp.pd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class PrivacyPolicyHelper {

    private static final String SP_NAME = "app_privacy";
    private static final String KEY_AGREED = "has_agreed";

    public interface OnAgreeListener {
        void onAgreed();
    }

    /**
     * Returns false until setAgreed has run, because false is the default for a missing key.
     */
    public static boolean hasAgreed(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_AGREED, false);
    }

    public static void setAgreed(Context context) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_AGREED, true).apply();
    }

    public static void showPrivacyDialog(Activity activity, OnAgreeListener listener) {
        if (hasAgreed(activity)) {
            if (listener != null) listener.onAgreed();
            return;
        }

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_privacy, null);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .create();
        // With cancel turned off, back presses and outside taps cannot close the sheet, so the two
        // buttons are the only way out.
        dialog.setCancelable(false);

        // 配置 Window 确保全屏适配 + 顶部圆角
        Window window = dialog.getWindow();
        if (window != null) {

            int bgColor = ContextCompat.getColor(activity, R.color.app_background);

            GradientDrawable bg = new GradientDrawable();
            // The int result is used as the radius; for example, at density 3, 28 dp gives 84 px.
            float r = dp2px(activity, 28);
            bg.setColor(bgColor);
            // The array holds x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the top two corners are rounded.
            bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
            window.setBackgroundDrawable(bg);

            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);

            // Together with the MATCH_PARENT width below, removing the decor padding lets the
            // sheet reach both screen edges.
            window.getDecorView().setPadding(0, 0, 0, 0);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = 0;
            lp.dimAmount = 0.4f;
            window.setAttributes(lp);
        }

        TextView tvService  = view.findViewById(R.id.tv_service);
        TextView tvPrivacy  = view.findViewById(R.id.tv_privacy);
        TextView btnAgree   = view.findViewById(R.id.btn_agree);
        TextView btnRefuse  = view.findViewById(R.id.btn_refuse);

        tvService.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), WebViewActivity.class);
            intent.putExtra("extra_title", "用户协议");
            intent.putExtra("extra_url", "https://www.app.example/agreement.php");
            v.getContext().startActivity(intent);
        });

        tvPrivacy.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), WebViewActivity.class);
            intent.putExtra("extra_title", "隐私政策");
            intent.putExtra("extra_url", "https://www.app.example/privacy.php");
            v.getContext().startActivity(intent);
        });

        // The flag is stored before the listener runs, so later calls skip the dialog.
        btnAgree.setOnClickListener(v -> {
            setAgreed(activity);
            dialog.dismiss();
            if (listener != null) listener.onAgreed();
        });

        // Nothing is stored here, so the dialog shows again on the next launch.
        btnRefuse.setOnClickListener(v -> {
            activity.finish();
            System.exit(0);
        });

        dialog.show();
    }

    public static void showPrivacyDialog(Activity activity) {
        showPrivacyDialog(activity, null);
    }

    /**
     * The cast drops the fraction; for example, 28 dp at density 2.625 is 73.5, which becomes 73.
     */
    private static int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()
        );
    }
}
