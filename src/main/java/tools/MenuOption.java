/*
 * Holds one menu line's title and enabled state. Every option starts enabled.
 */
package tools;

/**
 * One line of MenuDialog.
 */
public class MenuOption {

    private String title;
    private boolean enabled = true;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // ArrayAdapter rows take their text from this method, so the title is what the menu shows.
        return title;
    }
}
