package ZalriVia;


/**
 * A file field of a multipart/form-data body: the bytes of the file named by its file name (a
 * path), sent under the file's own name. ContentTransferEncoding is the encoding asked for ("" for
 * none); the form puts it into the part's header when it sends.
 */
public class FileVar extends FormVar {

    private String contentTransferEncoding = "";

    public FileVar() {
    }

    public FileVar(String name, String fileName, String contentType, String contentTransferEncoding) {
        this.name = TextUtil.nullToEmpty(name);
        setFileName(TextUtil.nullToEmpty(fileName));
        setContentType(TextUtil.nullToEmpty(contentType));
        setContentTransferEncoding(contentTransferEncoding);
    }

    public String getContentTransferEncoding() {
        return contentTransferEncoding;
    }

    public void setContentTransferEncoding(String value) {
        contentTransferEncoding = TextUtil.nullToEmpty(value);
    }

    /** The file's bytes. @throws DerException 305 when the file cannot be read */
    @Override
    public byte[] getContent() throws DerException {
        return HttpClientBase.readFile(new java.io.File(fileName));
    }
}
