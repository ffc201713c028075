package models;

/**
 * An entry of the episode screen's navigation drawer: its id (what a tap does), label and icon.
 */
public class NavItem {
    private int id;
    private String title;
    private int icon;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getIcon() { return icon; }
    public void setIcon(int icon) { this.icon = icon; }
}
