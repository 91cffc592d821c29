package model;

/**
 * One saved file in the gallery: its path and whether it is a video.
 */
public class ExploreItem {
    String path;
    boolean is_video;

    public ExploreItem(String path, boolean is_video) {
        this.path = path;
        this.is_video = is_video;
    }

    public String getPath() {
        return path;
    }

    public boolean getIs_video() {
        return is_video;
    }
}
