/*
 * Stores one page name in the page_history preferences file. Saving overwrites it, reading returns
 * it or "MainActivity" when nothing is stored, and clearing removes it so the next read returns
 * that default again.
 */
package tech.teldavo.emily.dp.pd;

import android.content.Context;
import android.content.SharedPreferences;

public class PageHistory {
    private static final String NAME = "page_history";
    private static final String KEY_LAST_PAGE = "last_page";

    // 保存页面名
    public static void saveLastPage(Context context, String pageName) {
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but a later read in the same process sees the new
        // value at once.
        sp.edit().putString(KEY_LAST_PAGE, pageName).apply();
    }

    // 获取上次页面名（默认主页）
    public static String getLastPage(Context context) {
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_LAST_PAGE, "MainActivity");
    }

    // 清空记录（回主页）
    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        sp.edit().remove(KEY_LAST_PAGE).apply();
    }
}
