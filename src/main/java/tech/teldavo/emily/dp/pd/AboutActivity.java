/*
 * Builds the About screen: a back button, the installed version name, agreement and privacy links,
 * a copyable record number, and a six-row menu list. Most rows open WebViewActivity with a title
 * and page address passed as the "extra_title" and "extra_url" extras. Other rows open the
 * browser, a chat app's custom scheme, or the system share chooser. onCreate must call
 * setContentView before initStatusBar, because initStatusBar looks up views to pad them for the
 * edge-to-edge window it sets up. Icon, arrow and divider colors are chosen at draw or bind time
 * from the current night-mode bit.
 */
package tech.teldavo.emily.dp.pd;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends Activity {

    /**
     * Official site, opened in the external browser by the second menu row.
     */
    private static final String URL = "https://www.screencast.example/";                  // 官方网站
    /**
     * Record lookup site, opened right after the record number is copied.
     */
    private static final String URL_ICP = "https://beian.miit.gov.cn/";   // 备案查询网站

    //QQ群链接跳转
    public void openQQGroup(long groupNumber) {
        // If the custom-scheme intent cannot be resolved or started, for example because no app
        // handles it, the catch shows a short toast instead of letting the exception escape.
        try {
            // 打开 QQ 群资料页
            String schemeGroupCard =
                    "mqqapi://card/show_pslcard?src_type=internal&version=1" +
                            "&uin=" + groupNumber + "&card_type=group&source=qrcode";

            // The group number is concatenated unchecked into the query string as a decimal long,
            // so 123 gives "uin=123".
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeGroupCard));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);


        } catch (Exception e) {
            Toast.makeText(this, "未安装QQ客户端", Toast.LENGTH_SHORT).show();
        }
    }

    //qq发消息
    public void openQQChat(long friendID){
        // Same pattern as openQQGroup but with the chat scheme: the friend ID goes into the uin
        // parameter, and failures fall back to the same toast.
        try {
            String qqChatScheme =
                    "mqqwpa://im/chat?chat_type=wpa&uin=" + friendID;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qqChatScheme));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "未安装QQ客户端", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Runs after setContentView so the root and record views it pads already exist. If it ran
        // earlier, findViewById would return null and the padding would be skipped.
        initStatusBar();

        // 返回按钮
        ImageView back = findViewById(R.id.about_back);
        if (back != null) back.setOnClickListener(v -> finish());

        // 版本号
        TextView tvVersion = findViewById(R.id.version);
        if (tvVersion != null) {
            // Shows the manifest versionName, or "1.0.0" if the package lookup fails.
            tvVersion.setText("版本号 " + getAppVersion());
        }


        // These two views are used below without a null check, so the layout must contain both
        // ids.
        TextView tvAgreement = findViewById(R.id.tv_service_agreement);
        TextView tvPrivacy   = findViewById(R.id.tv_privacy_policy);
        TextView tvRecord    = findViewById(R.id.tv_record_number);

        // Passes the page title and address in the same two string extras that every
        // WebViewActivity launch on this screen uses.
        tvAgreement.setOnClickListener(v -> {
            Intent i = new Intent(v.getContext(), WebViewActivity.class);
            i.putExtra("extra_title", "用户协议");
            i.putExtra("extra_url", "https://www.screencast.example/agreement.php");
            startActivity(i);
        });

        tvPrivacy.setOnClickListener(v -> {
            Intent i = new Intent(v.getContext(), WebViewActivity.class);
            i.putExtra("extra_title", "隐私政策");
            i.putExtra("extra_url", "https://www.screencast.example/privacy.php");
            startActivity(i);
        });

        //备案号
        if (tvRecord != null) {
            // A tap does two things in order: it copies the record number as plain text under the
            // shown label, then opens the lookup site so the number can be pasted there.
            tvRecord.setOnClickListener(v -> {
                ClipboardManager cm =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                cm.setPrimaryClip(
                        ClipData.newPlainText(
                                "备案号",
                                "晋ICP备0000000000号-1A"
                        )
                );

                Toast.makeText(this, "ICP备案号已复制", Toast.LENGTH_SHORT).show();

                // 再跳备案查询网站
                 openBrowser(URL_ICP);
            });
        }

        // Vertical list of the six menu rows built below. Its decoration and adapter capture
        // locals from onCreate and live as long as the activity.
        RecyclerView recycler = findViewById(R.id.rv_about);

// 线性布局纵向
        recycler.setLayoutManager(new LinearLayoutManager(this));

// 设置分割线
        recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL) {
            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                // Lines are inset 56dp from both edges. At density 3.0 that is 168px, so on a
                // 1080px-wide list each line spans x=168 to x=912.
                int left = (int) (56 * getResources().getDisplayMetrics().density);  // 56dp 起始位置
                int right = parent.getWidth() - (int) (56 * getResources().getDisplayMetrics().density);
                // ===== 动态颜色 =====
                int lineColor;

                // Read on every draw rather than cached, so the line color always follows the
                // current night-mode bit.
                if (isDarkMode()) {
                    // 暗色模式：#444444
                    lineColor = 0xFF444444;
                } else {
                    // 亮色模式：#EEEEEE
                    lineColor = 0xFFEEEEEE;
                }

                Paint paint = new Paint();
                paint.setColor(lineColor);
                paint.setStrokeWidth(1f);

                // Only currently attached children are walked, so lines follow on-screen rows.
                // With 6 attached rows, i runs 0..4 and draws 5 lines; with 0 or 1 child, nothing
                // is drawn.
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount - 1; i++) { // 最后一个不加线
                    View child = parent.getChildAt(i);
                    int y = child.getBottom();
                    canvas.drawLine(left, y, right, y + 1, paint);
                }
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Reserves 1px below every item, the last included, and that gap is where the line
                // at each child's bottom edge is drawn.
                outRect.set(0, 0, 0, 1);

            }
        });

// ===== 数据 =====
        List<Item> list = new ArrayList<>();

        // Order matters: the click handler switches on adapter position, so indexes 0..5 here must
        // match cases 0..5 there. Reordering or inserting rows without updating the switch sends
        // taps to the wrong action.
        list.add(new Item(R.drawable.book, "功能介绍"));
        list.add(new Item(R.drawable.glink, "官方网站"));
        list.add(new Item(R.drawable.info_circle, "常见问题"));
        list.add(new Item(R.drawable.headset, "官方Q群"));
        list.add(new Item(R.drawable.fx, "分享应用"));
        list.add(new Item(R.drawable.leaf, "关于我们"));

// ===== Adapter =====
        recycler.setAdapter(new RecyclerView.Adapter<ItemHolder>() {

            // Reuses the platform single-line list layout; ItemHolder depends on its text1 view.
            @NonNull
            @Override
            public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                View v = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                return new ItemHolder(v);
            }

            @Override
            public void onBindViewHolder(@NonNull ItemHolder h, int pos) {

                // The list never changes after setup, so pos always indexes one of the six items.
                Item item = list.get(pos);

                boolean isDark = isDarkMode();

                // === 图标（tint 随主题） ===
                Drawable left = ContextCompat.getDrawable(
                        h.itemView.getContext(),
                        item.icon
                );

                // A missing resource gives null, and the row then shows no leading icon, because
                // setCompoundDrawables accepts null slots.
                if (left != null) {

                    int size = (int)
                            (24 * h.itemView.getResources()
                                    .getDisplayMetrics()
                                    .density);

                    // setCompoundDrawables draws with the drawable's own bounds, so they must be
                    // set here; 24dp at density 2.0 is a 48px square.
                    left.setBounds(0, 0, size, size);

                    //  明暗主题自动适配
                    if (isDark) {
                        left.setTint(Color.WHITE);
                    } else {
                        left.setTint(0xFF333333);
                    }
                }

                // The same trailing arrow is used for every row, 16dp square, tinted white in dark
                // mode and gray otherwise.
                Drawable right = ContextCompat.getDrawable(
                        h.itemView.getContext(),
                        R.drawable.right
                );

                if (right != null) {

                    int size = (int)
                            (16 * h.itemView.getResources()
                                    .getDisplayMetrics()
                                    .density);

                    right.setBounds(0, 0, size, size);

                    if (isDark) {
                        right.setTint(Color.WHITE);
                    } else {
                        right.setTint(0xFF999999);
                    }
                }

                h.text.setText(item.title);
                h.text.setCompoundDrawables(left, null, right, null);
                h.text.setCompoundDrawablePadding(24);

                // These paddings and the drawable padding of 24 are raw pixels, not dp, so they
                // shrink visually on denser screens. Text size 15 is in sp.
                h.text.setPadding(60, 40, 60, 40);
                h.text.setTextSize(15);

                // A smallestScreenWidthDp of 600 or more counts as a tablet and gets 85dp rows;
                // other devices get 65dp. For example, 65dp at density 2.75 is 178.75, truncated
                // to 178px.
                int smallestWidthDp = h.itemView.getResources().getConfiguration().smallestScreenWidthDp;
                boolean isTablet = smallestWidthDp >= 600;
                int itemHeightDp = isTablet ? 85 : 65;
                // Mutates the layout params created when the row was inflated with a parent, which
                // is why they are non-null here.
                h.itemView.getLayoutParams().height = (int) (itemHeightDp * h.itemView.getResources().getDisplayMetrics().density);

                // === 点击效果 ===
                h.itemView.setOnClickListener(v -> {
                    // The position is read at click time rather than captured from pos, so it
                    // stays right if the holder is rebound. The intent is built up front but only
                    // started by the WebView cases.
                    int position = h.getAdapterPosition();
                    Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                    switch (position) {
                        case 0:
                            intent.putExtra("extra_title", "功能介绍");
                            intent.putExtra("extra_url", "https://www.screencast.example/demo.php");
                            startActivity(intent);
                            // 跳转介绍页
                            break;

                        case 1:
                            openBrowser(URL);
                            // 打开网页
                            break;

                        case 2:
                            intent.putExtra("extra_title", "常见问题");
                            intent.putExtra("extra_url", "https://www.screencast.example/help.php");
                            startActivity(intent);
                            break;

                        // Passes a fixed group number to openQQGroup, whose catch turns a missing
                        // handler into a toast.
                        case 3:
                            openQQGroup(258442813);
                            break;

                        case 4:
                            // Shares a fixed promotional text through the system chooser.
                            shareText("我发现个实用的投屏小工具\n爱享投屏\n下载地址：https://www.screencast.example");
                            // 分享
                            break;
                        case 5:
                            intent.putExtra("extra_title", "关于我们");
                            intent.putExtra("extra_url", "https://www.screencast.example/about.php");
                            startActivity(intent);
                            break;
                        // Any other position starts WebViewActivity with no title or address
                        // extras.
                        default:
                            startActivity(intent);
                            break;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return list.size();
            }

        });
    }

    /**
     * Masks uiMode down to its night bits. Only UI_MODE_NIGHT_YES counts as dark, so NO and
     * UNDEFINED both give light colors.
     */
    private boolean isDarkMode() {
        int nightMode = getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;

        return nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Hands the parsed URL to whichever app handles ACTION_VIEW for it, typically a browser.
     */
    private void openBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Wrapping the SEND intent in a chooser makes the user pick the target app each time, even if
     * a default is set.
     */
    public void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain"); // 分享纯文本
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, "分享文本"));
    }

    /**
     * Row model: a drawable resource id for the leading icon and the visible title.
     */
    static class Item {
        int icon;
        String title;

        Item(int icon, String title) {
            this.icon = icon;
            this.title = title;
        }
    }

    /**
     * Holds the text1 view of simple_list_item_1. All row content, icons included, is drawn into
     * that single TextView.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        TextView text;

        ItemHolder(View v) {
            super(v);
            text = v.findViewById(android.R.id.text1);
        }
    }


    /**
     * Flags 0 fetches only basic package info. The fallback string is used only when this app's
     * own package cannot be found.
     */
    private String getAppVersion() {
        try {
            return getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0";
        }
    }


    /**
     * Sets up an edge-to-edge window with a transparent status bar and a nav bar colored from
     * card_bg, with content drawn under the bars. It then compensates with padding on the root and
     * record views.
     */
    private void initStatusBar() {
        Window window = getWindow();
        if (window == null) return;

        int navBg = ContextCompat.getColor(this, R.color.card_bg);

        // Required for the status and navigation bar colors set below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(navBg);

        // On API 29+, turns off the contrast scrim the system may add behind the nav bar, so
        // card_bg shows unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        // A light card_bg gets dark nav icons via APPEARANCE_LIGHT_NAVIGATION_BARS; a dark one
        // clears that bit.
        boolean light = MaterialColors.isColorLight(navBg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+, content lays out under the system bars. The second argument of each
            // setSystemBarsAppearance call is a mask, so only that one bit changes. Status icons
            // are dark, or light in dark mode.
            window.setDecorFitsSystemWindows(false);

            WindowInsetsController c = window.getInsetsController();
            if (c != null) {
                // 状态栏深色图标
                c.setSystemBarsAppearance(
                        isDarkMode() ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );

                // 导航栏按亮度动态
                c.setSystemBarsAppearance(
                        light ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }
        } else {

            // Before API 30, content is laid out under the status bar with dark status icons (light
            // in dark mode), and nav icon color is left unchanged.
            window.getDecorView().setSystemUiVisibility(
                    (isDarkMode() ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }

        // 整体内容 padding
        View root = findViewById(R.id.about_root);
        // Adds the status bar height on top of the layout's existing top padding; running this
        // twice would add it twice.
        if (root != null) {
            root.setPadding(
                    root.getPaddingLeft(),
                    root.getPaddingTop() + getStatusBarHeight(),
                    root.getPaddingRight(),
                    root.getPaddingBottom()
            );
        }

        // ICP 底部留出导航栏高度
        View tvIcp = findViewById(R.id.tv_record_number);
        // Only on API 30+, where the window no longer fits system windows, is the record text
        // pushed above the navigation bar.
        if (tvIcp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            window.getDecorView().setOnApplyWindowInsetsListener((v, ins) -> {

                // Bottom padding is set to the nav bar inset plus 30px on each dispatch, so it is
                // replaced rather than accumulated; a 126px bar gives 156px.
                Insets nav = ins.getInsets(WindowInsets.Type.navigationBars());

                tvIcp.setPadding(
                        tvIcp.getPaddingLeft(),
                        tvIcp.getPaddingTop(),
                        tvIcp.getPaddingRight(),
                        nav.bottom + 30
                );

                // Returns the insets unconsumed so they continue to other views.
                return ins;
            });
        }
    }

    /**
     * Looks up the platform status_bar_height dimen by name. getIdentifier returns 0 when it is
     * absent, so nothing is then added to the top padding.
     */
    private int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

}
