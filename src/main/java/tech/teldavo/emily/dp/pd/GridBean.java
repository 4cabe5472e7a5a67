/*
 * One cell of a sectioned grid: either a category title row or an icon item with a name and
 * colour. The type field records which constructor was used, and therefore which fields are
 * filled.
 */
package tech.teldavo.emily.dp.pd;

public class GridBean {

    public static final int TYPE_TITLE = 0;

    public static final int TYPE_ITEM = 1;


    public String categoryTitle;



    /** 图标资源 */
    public int iconRes;
    public   String name;
    public int color;
    public int type;

    public GridBean( int iconRes, String name, int color) {
        type=TYPE_ITEM;

        this.iconRes = iconRes;
        this.name = name;
        this.color = color;
    }

    public GridBean( String categoryTitle ) {
        type=TYPE_TITLE;
        this.categoryTitle = categoryTitle;
    }

}
