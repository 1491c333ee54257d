package com.welrerel.gushi;

import com.welrerel.gushi.bean.CourseListEntity;

/** The course list last loaded from the backend. */
public class CourseData {
    private static CourseListEntity courseList;

    public static CourseListEntity getCourseList() { return courseList; }

    public static void setCourseList(CourseListEntity list) { courseList = list; }
}
