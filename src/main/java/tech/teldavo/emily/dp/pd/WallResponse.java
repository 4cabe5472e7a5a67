/*
 * Holds a reply's integer code and its list of wallpapers, read through getters only.
 */
package tech.teldavo.emily.dp.pd;

import java.util.List;

public class WallResponse {
    private int code;
    private List<Wallpaper> data;

    public int getCode() {
        return code;
    }

    public List<Wallpaper> getData() {
        return data;
    }
}
