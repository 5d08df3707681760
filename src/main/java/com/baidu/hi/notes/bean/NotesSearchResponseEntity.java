package com.baidu.hi.notes.bean;

import java.util.List;

/**
 * The answer of a note search: a code and one page of matching notes.
 */
public class NotesSearchResponseEntity {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * One page of results: the page number and size, how many rows it holds, the total number of
     * matches and the notes themselves.
     */
    public static class Data {
        private int page;
        private int pageSize;
        private int rows;
        private int total;
        private List<NoteDetailsEntity> items;

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getRows() {
            return rows;
        }

        public void setRows(int rows) {
            this.rows = rows;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public List<NoteDetailsEntity> getItems() {
            return items;
        }

        public void setItems(List<NoteDetailsEntity> items) {
            this.items = items;
        }
    }
}
