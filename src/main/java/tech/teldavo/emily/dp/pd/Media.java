package tech.teldavo.emily.dp.pd;

/**
 * 媒体文件
 */
public class Media {
    // 文件名称
    public String name;

    // 文件路径
    public String path;

    // 文件类型
    public String type;

    // 文件时长
    public long duration;

    // 文件是否选中
    public boolean selected;
}
