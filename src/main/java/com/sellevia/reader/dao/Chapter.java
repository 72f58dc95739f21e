/*
 * Plain entity for one CHAPTER row, written and read by ChapterDao. position and isRead are
 * primitives, so they read 0 and false until set.
 */
package com.sellevia.reader.dao;

public class Chapter {
    private Long id;
    private String title;
    private int position;
    private boolean isRead;
    private long bookId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    /**
     * Copies only the book's id, which must already be set: unboxing the null id of a Book that
     * has not been inserted throws NullPointerException.
     */
    public void setBook(Book book) {
        this.bookId = book.getId();
    }
}
