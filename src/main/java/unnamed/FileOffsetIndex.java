package unnamed;

/**
 * Handle of a document opened by PdfiumCore. It holds only the renderer's pointer to the document;
 * the renderer owns the document itself until closeDocument.
 */
public class FileOffsetIndex {

    private final long pointer;

    public FileOffsetIndex(long pointer) {
        this.pointer = pointer;
    }

    /**
     * Meaningful only to the renderer, and only until the document is closed.
     */
    public long getPointer() {
        return pointer;
    }
}
