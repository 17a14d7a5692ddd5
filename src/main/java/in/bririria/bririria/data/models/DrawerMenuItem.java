package in.bririria.bririria.data.models;

/**
 * One row of the home screen's drawer: an icon resource and a title. The title is also the key
 * that UserHomeActivity matches against the Constants menu names.
 */
public class DrawerMenuItem {
    private int image;
    private String title;

    public DrawerMenuItem(int image, String title) {
        this.image = image;
        this.title = title;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
