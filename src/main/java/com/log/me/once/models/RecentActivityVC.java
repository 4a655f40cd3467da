package com.log.me.once.models;

/**
 * One row of the recent-activity list (database.SQLiteHelper's RcenetActivityTable): what kind of
 * item (activityType, one of SQLiteHelper's *_ACTIVITY values) with which id was viewed, added or
 * edited (taskType) by which user, and when.
 */
public class RecentActivityVC {
    private int autoId;
    private String userId;
    private int activityId;
    private int activityType;
    private int taskType;
    private long timeStamp;
    private String imgUrl;
    private String data;

    public int getAutoId() {
        return autoId;
    }

    public void setAutoId(int autoId) {
        this.autoId = autoId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public int getActivityType() {
        return activityType;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
