/*
 * Plain holder for one selectable avatar: its category folder, display name and asset path, all
 * filled in by ChooseGabberActivity.
 */
package eu.obrelio.iGab;

public class Gabber {
    private String categoryName;
    private String gabberName;
    /**
     * Relative to the assets root; thumb.png is read from inside this folder.
     */
    private String path;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getGabberName() {
        return gabberName;
    }

    public void setGabberName(String gabberName) {
        this.gabberName = gabberName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
