/*
 * Holds the fields of a message header as plain mutable properties: a byte payload, a size, a set
 * of string fields, a ready flag and a vector of entries. Strings start empty and the payload
 * starts as Bytes.EMPTY, so getters return null only after a setter has stored null. Nothing ties
 * the fields to each other; the size in particular is kept apart from the payload length.
 */
package ZalriVia;

import java.util.Vector;

public class MessageHeader {
    /**
     * setBytes stores the result of TextUtil.copy rather than the argument, while getBytes returns
     * the stored array itself.
     */
    private byte[] bytes = Bytes.EMPTY;
    /**
     * Set independently and never checked against the length of bytes.
     */
    private int size = 0;
    private String name = "";
    private String kind = "";
    private String owner = "";
    private String source = "";
    private String target = "";
    private String status = "";
    private String reason = "";
    private String detail = "";
    private String route = "";
    private String channel = "";
    private String label = "";
    private String token = "";
    private String tag = "";
    private boolean ready = false;
    /**
     * Raw Vector shared with callers. getEntries returns this same object and setEntries keeps the
     * given one, so changes made through either reference show up in this header.
     */
    private Vector entries = new Vector();

    /**
     * The constructor is package-private, so only classes in this package can create headers.
     */
    MessageHeader () {
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] value) {
        this.bytes = TextUtil.copy(value);
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String value) {
        this.kind = value;
    }

    public Vector getEntries() {
        return entries;
    }

    public void setEntries(Vector value) {
        this.entries = value;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String value) {
        this.owner = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        this.source = value;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String value) {
        this.target = value;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int value) {
        this.size = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String value) {
        this.reason = value;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String value) {
        this.detail = value;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String value) {
        this.route = value;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String value) {
        this.channel = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String value) {
        this.tag = value;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean value) {
        this.ready = value;
    }
}
