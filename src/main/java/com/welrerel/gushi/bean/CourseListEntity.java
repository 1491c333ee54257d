/*
 * Gson target for course/list: the courses sit two levels deep, under dataList.data, so readers
 * such as CoursePresentImpl walk both levels null-safely.
 */
package com.welrerel.gushi.bean;

import java.util.List;

/** Answer of course/list. */
public class CourseListEntity {
    private int code;
    private String msg;
    private DataList dataList;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public DataList getDataList() { return dataList; }

    public static class DataList {
        private List<CourseDo> data;

        public List<CourseDo> getData() { return data; }
    }
}
