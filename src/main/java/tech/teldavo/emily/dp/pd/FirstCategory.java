package tech.teldavo.emily.dp.pd;

import java.util.List;

/**
 * A first-level wallpaper category of the category table (Gson model).
 */
public class FirstCategory {
    private int cid;
    private String name;
    private List<SecondCategory> sub_categories;

    public int getCid() { return cid; }
    public String getName() { return name; }
    public List<SecondCategory> getSubCategories() { return sub_categories; }

    public boolean hasSubCategories() {
        return sub_categories != null && !sub_categories.isEmpty();
    }
}
