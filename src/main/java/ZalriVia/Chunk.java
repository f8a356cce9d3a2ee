package ZalriVia;

/**
 * One chunk of a peer message: its header and its data.
 */
class Chunk {

    public ChunkHeader header = new ChunkHeader();

    /**
     * The chunk's bytes, which header.offset places within the message.
     */
    public byte[] data;
}
