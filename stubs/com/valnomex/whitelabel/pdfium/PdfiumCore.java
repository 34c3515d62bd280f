// Stand-in for the boundary to the native PDF renderer (pdfium), which cannot be had here: each
// call is handed on to Apache PDFBox, which renders through java.awt into the android Bitmap.
package com.valnomex.whitelabel.pdfium;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.FileOffsetIndex;

/**
 * Opens PDF documents, keeps them behind FileOffsetIndex pointers and renders their pages. All
 * calls share one lock, as the native library does, so a document is never closed mid-render.
 */
public class PdfiumCore {

    private static final Object lock = new Object();
    private static final Map<Long, PDDocument> documents = new HashMap<>();
    private static long nextPointer = 1;

    public PdfiumCore(Context context) {
    }

    public FileOffsetIndex newDocument(File file) throws IOException {
        PDDocument document = Loader.loadPDF(file);

        synchronized (lock) {
            long pointer = nextPointer++;
            documents.put(pointer, document);
            return new FileOffsetIndex(pointer);
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the document has no such page.
     */
    public void openPage(FileOffsetIndex document, int pageIndex) {
        synchronized (lock) {
            get(document).getPage(pageIndex);
        }
    }

    /**
     * Draws the page scaled to drawSizeX by drawSizeY pixels with its top-left corner at
     * (startX, startY) of the bitmap, on white. Parts of the page outside the bitmap are cut
     * off, so a negative start renders one tile of a larger page.
     */
    public void renderPageBitmap(FileOffsetIndex document, Bitmap bitmap, int pageIndex,
            int startX, int startY, int drawSizeX, int drawSizeY) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        graphics.translate(startX, startY);

        try {
            synchronized (lock) {
                PDDocument pdf = get(document);
                PDPage page = pdf.getPage(pageIndex);
                PDRectangle box = page.getCropBox();
                boolean turned = page.getRotation() % 180 != 0;
                float pageWidth = turned ? box.getHeight() : box.getWidth();
                float pageHeight = turned ? box.getWidth() : box.getHeight();

                new PDFRenderer(pdf).renderPageToGraphics(pageIndex, graphics,
                        drawSizeX / pageWidth, drawSizeY / pageHeight);
            }
        } finally {
            graphics.dispose();
        }

        int[] pixels = new int[width * height];
        image.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void closeDocument(FileOffsetIndex document) {
        synchronized (lock) {
            PDDocument pdf = documents.remove(document.getPointer());
            if (pdf == null) {
                return;
            }

            try {
                pdf.close();
            } catch (IOException ignored) {
                // Nothing is left to do with a document that fails to close.
            }
        }
    }

    private static PDDocument get(FileOffsetIndex document) {
        PDDocument pdf = documents.get(document.getPointer());
        if (pdf == null) {
            throw new IllegalStateException("Document is closed");
        }

        return pdf;
    }
}
