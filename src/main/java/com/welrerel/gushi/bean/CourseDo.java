/*
 * Gson target for one course of course/list; StudyManager keeps these in its history keyed by
 * courseId, and the course row binding shows courseName.
 */
package com.welrerel.gushi.bean;

/** One course of course/list. */
public class CourseDo {
    private String courseId;
    private String courseName;
    private String courseCoverImageUrl;
    private String courseVideoUrl;
    private boolean isFree;

    public String getCourseId() { return courseId; }
    public String getCourseName() { return courseName; }
    public String getCourseCoverImageUrl() { return courseCoverImageUrl; }
    public String getCourseVideoUrl() { return courseVideoUrl; }
    public boolean isFree() { return isFree; }
}
