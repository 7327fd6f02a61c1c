/*
 * Holds one app's catalog data (identity, version, links, sizes, counts, ranking and descriptive
 * text) as plain fields behind getters and setters, with no checks and no derived state. Callers
 * fill it through the setters and read it back. The only method beyond field access reuses the
 * download URL as the download key, and apptype is meant to hold one of the four TYPE_ constants.
 */
package com.fenrelia.appcenter.entity;

import com.fenrelia.framework.common.base.IEntity;

public class AppInfo implements IEntity {
    private static final long serialVersionUID = 1L;
    /** app主键ID*/
    private long appId;
    /** app名称*/
    private String appName;
    /** app所在包名*/
    private String packageName;
    /** app版本号*/
    private int versionCode;
    /** app版本名称*/
    private String versionName;
    /** app类型名称*/
    private String appTypeName;
    /** app的图标链接地址*/
    private String iconUrl;
    /** app安装包地址*/
    private String downloadUrl;
    /** app文件大小*/
    private long fileSize;
    /** app 文件大小*/
    private String appSize;
    /** app 启动页*/
    private String className;
    /** 下载数量*/
    private long downloadNums;
    /**
     * is 新游戏
     */
    private boolean isNewGame;
    /**
     * 推荐类型
     */
    private int recommandtype;
    /** app描述*/
    private String appIntro;
    /**
     * 手游(1)、网页游戏(2)、微游戏(3)、单机游戏(4)
     */
    private int apptype;
    /**
     * Values for apptype, in the order of its field comment: 1 mobile game, 2 web game, 3 micro
     * game, 4 standalone game. Nothing in this class checks that apptype is one of them.
     */
    public static final int TYPE_NET_GAME = 1;
    public static final int TYPE_WEB_GAME = 2;
    public static final int TYPE_TINY_GAME = 3;
    public static final int TYPE_SINGLE_GAME = 4;
    /** 游戏语言*/
    private String appLanguage;
    /** app的图片链接地址*/
    private String[] appImageUrls;
    /** 推荐排名*/
    private int recommendRank;
    /** 游戏开发商*/
    private String appDeveloper;
    /** 更新时间*/
    private String updateTime;
    /**
     * 该字段标记来源
     */
    private int gamePage;
	/** 关联游戏id*/
	private int gameid;
	/** 评论送积分*/
	private String scoreAwardText;

    /**
     * Returns the download URL unchanged, so two objects with the same downloadUrl give the same
     * key, and a null URL gives a null key.
     */
    public String getDownloadFileKey() {
        return getDownloadUrl();
    }
    
    /**
     * appId is a long while gameid is an int; they are separate fields and setting one never
     * changes the other.
     */
    public long getAppId() 
	{
		return appId;
	}

	public void setAppId(long appId) 
	{
		this.appId = appId;
	}

	public String getAppName() 
	{
		return appName;
	}

	public void setAppName(String appName) 
	{
		this.appName = appName;
	}

	public String getPackageName() 
	{
		return packageName;
	}

	public void setPackageName(String packageName) 
	{
		this.packageName = packageName;
	}

	public int getVersionCode()
	{
		return versionCode;
	}

	public void setVersionCode(int versionCode) 
	{
		this.versionCode = versionCode;
	}

	public String getVersionName() 
	{
		return versionName;
	}

	public void setVersionName(String versionName) 
	{
		this.versionName = versionName;
	}
	
	public String getAppTypeName() 
	{
		return appTypeName;
	}

	public void setAppTypeName(String appTypeName) 
	{
		this.appTypeName = appTypeName;
	}	

	public String getIconUrl() {
		return iconUrl;
	}
	
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * fileSize holds a number while appSize holds text; their setters are independent and nothing
	 * keeps the two in agreement.
	 */
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public long getDownloadNums() {
		return downloadNums;
	}

	public void setDownloadNums(long downloadNums) {
		this.downloadNums = downloadNums;
	}

	/**
	 * This pair follows the is/set bean naming, so bean-style tools see the property as newGame
	 * rather than isNewGame.
	 */
	public boolean isNewGame() {
		return isNewGame;
	}

	public void setNewGame(boolean isNewGame) {
		this.isNewGame = isNewGame;
	}

	public int getRecommandtype() {
		return recommandtype;
	}

	public void setRecommandtype(int recommandtype) {
		this.recommandtype = recommandtype;
	}
	
	public String getAppIntro() 
	{
		return appIntro;
	}

	public void setAppIntro(String appIntro) 
	{
		this.appIntro = appIntro;
	}

	/**
	 * Returns the raw stored value; compare it with TYPE_NET_GAME through TYPE_SINGLE_GAME instead
	 * of literal numbers.
	 */
	public int getApptype() {
		return apptype;
	}

	public void setApptype(int apptype) {
		this.apptype = apptype;
	}

	public String getAppLanguage() {
		return appLanguage;
	}

	public void setAppLanguage(String appLanguage) {
		this.appLanguage = appLanguage;
	}

	/**
	 * Returns the stored array itself, so a caller that edits its elements changes this object
	 * too; it is null until set.
	 */
	public String[] getAppImageUrls() {
		return appImageUrls;
	}

	/**
	 * Keeps the caller's array reference, not a copy, so later edits to that array show through
	 * getAppImageUrls.
	 */
	public void setAppImageUrls(String[] appImageUrls) {
		this.appImageUrls = appImageUrls;
	}

	public int getRecommendRank() {
		return recommendRank;
	}

	public void setRecommendRank(int recommendRank) {
		this.recommendRank = recommendRank;
	}

	public String getAppDeveloper() {
		return appDeveloper;
	}

	public void setAppDeveloper(String appDeveloper) {
		this.appDeveloper = appDeveloper;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

    public int getGamePage() {
        return gamePage;
    }

    public void setGamePage(int gamePage) {
        this.gamePage = gamePage;
    }

	public int getGameid() {
		return gameid;
	}

	public void setGameid(int gameid) {
		this.gameid = gameid;
	}

	public String getScoreAwardText() {
		return scoreAwardText;
	}

	public void setScoreAwardText(String scoreAwardText) {
		this.scoreAwardText = scoreAwardText;
	}
}
