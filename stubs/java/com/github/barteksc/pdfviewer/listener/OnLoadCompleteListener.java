/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener of the Android PDF
 * viewer library, whose renderer needs Android-only native libraries. Only what this app calls.
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Told once a document has been opened.
 */
public interface OnLoadCompleteListener {
    /**
     * @param nbPages The number of pages of the document.
     */
    void loadComplete(int nbPages);
}
