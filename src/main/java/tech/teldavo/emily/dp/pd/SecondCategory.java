package tech.teldavo.emily.dp.pd;

/**
 * A sub-category of a {@link FirstCategory} in the category table (Gson model).
 */
public class SecondCategory {
    private int sub_cid;
    private String name;

    public int getSubCid() { return sub_cid; }
    public String getName() { return name; }
}
