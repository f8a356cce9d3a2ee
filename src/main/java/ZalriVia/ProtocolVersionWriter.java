/*
 * Writes a version field, set to 3 at construction, under this writer's name.
 */
package ZalriVia;

/**
 * Writes a fixed version value of 3.
 *
 */
class ProtocolVersionWriter extends WriterBase {

    public ProtocolVersionWriter() {
        this.version = 0x03;
    }

    @Override
    public void write(ValueWriter writer) throws CertificateException {
        writer.writeField(this.name, this.version);
    }
}
