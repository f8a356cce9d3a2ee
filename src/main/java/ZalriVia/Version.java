/*
 * Holds the fields of one listed version as plain getters and setters; each string starts as ""
 * and size as 0.
 */
package ZalriVia;

/**
 * One version of a document, as Versions.asmx GetVersions lists it.
 */
public class Version {

    private String version = "";

    private String url = "";

    private String createdBy = "";

    private String comments = "";

    /**
     * Kept as the text given; nothing here parses or checks it.
     */
    private String created = "";

    private long size;

    public String getVersion() {
        return version;
    }

    /**
     * Stores the value unchecked, so after setVersion(null) getVersion returns null, not "".
     */
    public void setVersion(String value) {
        version = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String value) {
        createdBy = value;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String value) {
        comments = value;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String value) {
        created = value;
    }

    public long getSize() {
        return size;
    }

    /**
     * Any long is stored as given, negatives included.
     */
    public void setSize(long value) {
        size = value;
    }
}
