/*
 * Describes one saved post as a Realm object. It holds an id, the poster's profile picture URL and
 * user name, share, image and video links, a local image path and a time, all stored as strings.
 * Realm needs the public no-argument constructor to create instances itself, and the full
 * constructor fills every field at once. toString prints every field on one line.
 */
package com.norvirix.free.model;

import io.realm.RealmObject;

public class ItemSave extends RealmObject {

    private String id;

    private String profilePicUrl;
    private String userName;
    private String linkShare;
    private String linkImage;
    /**
     * ItemRealmAdapter calls equals on this value and treats an empty string as no video. It
     * should therefore hold an empty string, not null, when the post has no video.
     */
    private String linkVideo;
    private String pathImage;
    /**
     * Kept as a string and shown as-is by ItemRealmAdapter, so any formatting must be done before
     * it is stored.
     */
    private String time;

    @Override
    public String toString() {
        return "ItemSave{" +
                "id='" + id + '\'' +
                ", profilePicUrl='" + profilePicUrl + '\'' +
                ", userName='" + userName + '\'' +
                ", linkShare='" + linkShare + '\'' +
                ", linkImage='" + linkImage + '\'' +
                ", linkVideo='" + linkVideo + '\'' +
                ", pathImage='" + pathImage + '\'' +
                ", time=" + time +
                '}';
    }

    public ItemSave() {
    }

    public ItemSave(String id, String profilePicUrl, String userName, String linkShare, String linkImage, String linkVideo, String pathImage, String time) {
        this.id = id;
        this.profilePicUrl = profilePicUrl;
        this.userName = userName;
        this.linkShare = linkShare;
        this.linkImage = linkImage;
        this.linkVideo = linkVideo;
        this.pathImage = pathImage;
        this.time = time;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLinkShare() {
        return linkShare;
    }

    public void setLinkShare(String linkShare) {
        this.linkShare = linkShare;
    }

    public String getLinkImage() {
        return linkImage;
    }

    public void setLinkImage(String linkImage) {
        this.linkImage = linkImage;
    }

    public String getLinkVideo() {
        return linkVideo;
    }

    public void setLinkVideo(String linkVideo) {
        this.linkVideo = linkVideo;
    }

    public String getPathImage() {
        return pathImage;
    }

    public void setPathImage(String pathImage) {
        this.pathImage = pathImage;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    /**
     * getUsername and setUsername read and write the same userName field as getUserName and
     * setUserName, so the two pairs can be used interchangeably.
     */
    public String getUsername() {
        return userName;
    }

    public void setUsername(String username) {
        this.userName = username;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
