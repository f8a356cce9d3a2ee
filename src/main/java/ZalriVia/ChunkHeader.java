package ZalriVia;

/**
 * Header of one chunk of a peer message: the message id and type, where the chunk sits in the
 * message, its length, the data encoding and the flags (bit 0 set: more chunks follow).
 */
class ChunkHeader {

    public long id;

    public int type;

    public long offset;

    public long length;

    public int encoding;

    /**
     * Only bit 0 has a meaning here: it is set while more chunks follow.
     */
    public int flags;
}
