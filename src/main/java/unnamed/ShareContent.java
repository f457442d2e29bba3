/*
 * An immutable holder. All five fields are public final and set only by the constructor, which
 * stores its arguments unchecked, so any of them may be null.
 */
package unnamed;

/**
 * What a share sends: the page url, its title and description, a picture url and where it goes.
 */
public class ShareContent {
    public final String url;
    public final String title;
    public final String description;
    public final String imageUrl;
    public final ShareTarget target;

    public ShareContent(String url, String title, String description, String imageUrl, ShareTarget target) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.target = target;
    }
}
