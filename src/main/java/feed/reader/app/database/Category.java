package feed.reader.app.database;

/**
 * In-memory form of a category row. name is the display name, originalName the name the feed
 * uses in its category elements.
 */
public class Category {
    private int id;
    private String name;
    private String originalName;
    /**
     * Matches the table defaults: order -1, and visible.
     */
    private int order = -1;
    private boolean visible = true;

    public Category() {
    }

    public Category(String name, String originalName, int order, boolean visible) {
        this.name = name;
        this.originalName = originalName;
        this.order = order;
        this.visible = visible;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
