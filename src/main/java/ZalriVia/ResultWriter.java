package ZalriVia;

/**
 * Where the records a CallHandler flushes (its output attributes) go. The record is cleared once
 * write returns: a writer copies what it keeps.
 */
public interface ResultWriter {

    /**
     * Called once per flushed record; a ServiceException reports a failure to write it.
     */
    void write(ExecutionContext context, XmlNode record) throws ServiceException;
}
