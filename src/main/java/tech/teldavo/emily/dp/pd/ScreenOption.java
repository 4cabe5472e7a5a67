package tech.teldavo.emily.dp.pd;

/**
 * A screen filter of the category table (Gson model): its label and the value sent as {@code screen}.
 */
public class ScreenOption {
    private String name;
    private int value;

    public String getName() { return name; }
    public int getValue() { return value; }
}
