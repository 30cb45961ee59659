/*
 * A plain mutable holder with a getter and setter for each of three string fields; nothing is
 * validated, and each field stays null until set.
 */
package io.vov.vitamio.demo;

/**
 * 视频列表中的一项：名称、开始时间（秒）和地址。
 */
public class VideoInfo {
    private String name;
    private String time;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
