package ZalriVia;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class collects chunks and merges them into one.
 */
class ChunkCollector {
    private Vector<Chunk> chunks = new Vector<Chunk>();

    /**
     * Adds a chunk.
     *
     * @param c Chunk to be added.
     */
    public void addChunk(Chunk c) {
        chunks.add(c);
    }

    /**
     * Checks for last chunk.
     *
     * @return True if a chunk has been added and it is the last chunk,
     * otherwise false.
     */
    public boolean isLastChunk() {
        Chunk last = getLastChunk();
        if (last != null) {
            // Bit 0 of the flags marks that more chunks follow, so a clear bit marks the final
            // chunk.
            return ((last.header.flags & 1) == 0) ? true : false;
        }
        return false;
    }

    /**
     * Merges the collected chunks.
     *
     * @return Merged chunk.
     */
    public Chunk merge() throws DataException {
        // Returns null when no chunk has been collected. The collector is emptied after a merge,
        // so it can be reused.
        Chunk master = null;
        ChunkBuffer zip = new ChunkBuffer();
        Chunk old = null;
        Chunk chunk;

        chunks = sortByOffset(chunks);

        for (Iterator iChunks = chunks.iterator(); iChunks.hasNext();) {
            chunk = (Chunk) iChunks.next();

            if (master == null) {
                master = new Chunk();
                master.header.id = chunk.header.id;
                master.header.type = chunk.header.type;
                // The merged chunk has offset 1 and a length equal to the sum of the collected
                // lengths; the id, type and encoding come from the lowest-offset chunk.
                master.header.offset = 1;
                master.header.encoding = chunk.header.encoding;
            }

            master.header.length += chunk.header.length;

            try {
                zip.append(chunk.data);
            } catch (IOException e) {
                throw new DataException(16, ExceptionUtil.messageOf(e));
            }
            master.data = zip.toByteArray();

            old = chunk;
        }

        if (old != null) {
            // The flags come from the highest-offset chunk, so whether the merged chunk counts as
            // the last one follows the final piece.
            master.header.flags = old.header.flags;
        }

        chunks.clear();

        return master;
    }

    /**
     * Sorts Vector based on offset.
     *
     * @param v Vector to be sorted.
     * @return Sorted Vector.
     */
    private static Vector<Chunk> sortByOffset(Vector<Chunk> v) {
        // Works on a copy, so the input vector keeps its order. This is a quadratic
        // selection-style sort; it is only meant for small chunk counts.
        Vector<Chunk> newVector = new Vector<Chunk>();
        newVector.addAll(v);

        Chunk oldObject = null;
        Chunk newObject = null;

        for (int i = 0; i < newVector.size(); i++) {
            oldObject = newVector.get(i);
            for (int j = i + 1; j < newVector.size(); j++) {
                newObject = newVector.get(j);
                if (newObject.header.offset < oldObject.header.offset) {
                    newVector.setElementAt(newObject, i);
                    newVector.setElementAt(oldObject, j);
                    oldObject = newObject;
                }
            }
        }

        return newVector;
    }

    /**
     * Returns the last chunk added into the collector.
     *
     * @return Last chunk added.  If no chunk has been added null is
     * returned.
     */
    private Chunk getLastChunk() {
        if (chunks.size() > 0) {
            return chunks.get(chunks.size() - 1);
        }
        return null;
    }
}
