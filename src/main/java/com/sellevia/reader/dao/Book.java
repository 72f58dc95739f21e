/*
 * Plain entity for one row of the BOOK table, filled and read by BookDao, with one field per
 * column. The boxed fields id, currentChapter and currentPosition may be null and are then stored
 * as SQL NULL. processStatus is a primitive int, so it always has a value and sits in a NOT NULL
 * column.
 */
package com.sellevia.reader.dao;

public class Book {
    /**
     * Null until BookDao inserts the row; updateKeyAfterInsert then sets it to the generated row
     * id.
     */
    private Long id;
    private String bookName;
    private String bookPath;
    private String charSet;
    private String description;
    private String bookImagePath;
    /**
     * PageWidget treats status 2 as processed, the state from which a page is drawn.
     */
    private int processStatus;
    private Integer currentChapter;
    private Integer currentPosition;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookPath() {
        return bookPath;
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBookImagePath() {
        return bookImagePath;
    }

    public void setBookImagePath(String bookImagePath) {
        this.bookImagePath = bookImagePath;
    }

    public int getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(int processStatus) {
        this.processStatus = processStatus;
    }

    public Integer getCurrentChapter() {
        return currentChapter;
    }

    public void setCurrentChapter(Integer currentChapter) {
        this.currentChapter = currentChapter;
    }

    public Integer getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(Integer currentPosition) {
        this.currentPosition = currentPosition;
    }
}
