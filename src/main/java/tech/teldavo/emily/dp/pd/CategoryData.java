/*
 * Holds a list of FirstCategory entries and a list of ScreenOption entries behind plain getters
 * and setters; both lists stay null until set.
 */
package tech.teldavo.emily.dp.pd;

import java.util.List;

public class CategoryData {
    private List<FirstCategory> categories;
    private List<ScreenOption> screens;

    public List<FirstCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<FirstCategory> categories) {
        this.categories = categories;
    }

    public List<ScreenOption> getScreens() {
        return screens;
    }

    public void setScreens(List<ScreenOption> screens) {
        this.screens = screens;
    }
}
