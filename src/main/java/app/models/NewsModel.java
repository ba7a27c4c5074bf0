/*
 * Plain holder for one news item's id, title, image URL, body and publish date, all strings that
 * stay null until set. NewsAdapter shows the title and image and passes all but the image to the
 * news screen.
 */
package app.models;

public class NewsModel {
    private String id;
    private String title;
    private String imageUrl;
    private String body;
    private String publishDate;

    public String getBody() {
        return body;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
