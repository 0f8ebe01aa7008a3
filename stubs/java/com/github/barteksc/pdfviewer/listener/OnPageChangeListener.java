/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnPageChangeListener of the Android PDF
 * viewer library, whose renderer needs Android-only native libraries. Only what this app calls.
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Told when the page shown changes, and for the first page once a document has been opened.
 */
public interface OnPageChangeListener {
    /**
     * @param page The page now shown, counted from 0.
     * @param pageCount The number of pages of the document.
     */
    void onPageChanged(int page, int pageCount);
}
