/*
 * Carries the game-detail fields on top of AppInfo as plain properties with no logic.
 * DeviceInfo.parseAppInfo fills AppInfo's own intro, language, developer and type name. It does
 * not fill introduce, language, company or applicationType here, which stay null until their
 * setters are called.
 */
package com.fenrelia.appcenter.entity;

import java.util.ArrayList;

/**
 * 游戏详情：AppInfo 加上详情页显示的字段
 */
public class GameDetailEntity extends AppInfo {

    private static final long serialVersionUID = 1L;

    /** 游戏类型 */
    private String applicationType;
    /** 公司 */
    private String company;
    /** 推荐指数，评分显示 */
    private int recommend;
    /** 游戏介绍 */
    private String introduce;
    /** 截图地址 */
    private ArrayList<String> imgUrlList;
    /** 语言 */
    private String language;
    /** 适用固件 */
    private String favorited;

    public String getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * 0 until set, since it is a primitive int.
     */
    public int getRecommend() {
        return recommend;
    }

    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    /**
     * Returns the list itself, so changes the caller makes show in the entity; null until set.
     */
    public ArrayList<String> getImgUrlList() {
        return imgUrlList;
    }

    public void setImgUrlList(ArrayList<String> imgUrlList) {
        this.imgUrlList = imgUrlList;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getFavorited() {
        return favorited;
    }

    public void setFavorited(String favorited) {
        this.favorited = favorited;
    }
}
