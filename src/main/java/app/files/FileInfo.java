package app.files;

import java.io.Serializable;

/**
 * A file queued for transfer to the watch.
 */
public class FileInfo implements Serializable {
    private final String name;

    public FileInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
