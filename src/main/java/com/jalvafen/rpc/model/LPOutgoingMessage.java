package com.jalvafen.rpc.model;

import java.util.Date;
import java.util.Map;

/**
 * Describes one outgoing push message: shared content and dates, plus options for each platform. A
 * null option means it has not been set.
 */
public class LPOutgoingMessage {

	/**
	 * Contains the content of the message
	 */
	private String content;
	/**
	 * Specifies the expiration date.
	 */
	private Date expiryDate;
	/**
	 * Contains the data fields of the message
	 */
	private Map<String, String> data;
	
	/**
	 * Specifies the schedule date of the message
	 */
	private Date scheduleDate;
	
	/**
	 * iOS push options: Specifies the expiry date
	 */
	private Date iosExpiryDate;
	/**
	 * iOS push options: Specifies the alert text
	 */
	private String iosAlert;
	/**
	 * iOS push options: Specifies the badge token
	 */
	private String iosBadge;
	/**
	 * iOS push options: Specifies the sound token
	 */
	private String iosSound;
	/**
	 * iOS push options: Specifies the custom data
	 */
	private Map<String, String> iosData;

	/**
	 * Android push options: Specifies the time to live
	 */
	private Integer androidTimeToLive;
	/**
	 * Android push options: Specifies whether the message is to be
	 * delayed while the device is idle
	 */
	private Boolean androidDelayWhileIdle;
	/**
	 * Android push options: Specifies the collapse key
	 */
	private String androidCollapseKey;
	/**
	 * Android push options: Specifies the custom data
	 */
	private Map<String, String> androidData;

	/**
	 * Windows Phone push options: Specifies the toast title
	 */
	private String wpToastTitle;
	/**
	 * Windows Phone push options: Specifies the toast subtitle
	 */
	private String wpToastSubtitle;
	/**
	 * Windows Phone push options: Specifies the toast path
	 */
	private String wpToastPath;
	/**
	 * Windows Phone push options: Specifies the custom data
	 */
	private Map<String, String> wpToastData;
	/**
	 * Windows Phone push options: Specifies the live tile title
	 */
	private String wpTileTitle;
	/**
	 * Windows Phone push options: Specifies the live tile count
	 */
	private Integer wpTileCount;
	/**
	 * Windows Phone push options: Specifies the live tile background image
	 */
	private String wpTileBackgroundImage;
	/**
	 * Windows Phone push options: Specifies the live tile back title
	 */
	private String wpTileBackTitle;
	/**
	 * Windows Phone push options: Specifies the live tile back content
	 */
	private String wpTileBackContent;
	/**
	 * Windows Phone push options: Specifies the live tile back background image
	 */
	private String wpTileBackBackgroundImage;

	// constructors
	
	public LPOutgoingMessage(String content) {
		
		// Expiry date, data and every platform option stay null until set.
		this.content = content;
		
	}
	
	/**
	 * Uses the caller's map as given, so later changes to that map show up here.
	 */
	public LPOutgoingMessage(String content, Map<String, String> data) {
		
		this(content);
		this.data = data;
		
	}
	
	/**
	 * Data stays null with this constructor.
	 */
	public LPOutgoingMessage(String content, Date expiryDate) {
		
		this.content = content;
		this.expiryDate = expiryDate;
		
	}
	
	/**
	 * Chains to the date constructor, so content and expiry are set before the data map.
	 */
	public LPOutgoingMessage(String content, Date expiryDate, Map<String, String> data) {
		
		this(content, expiryDate);
		this.data = data;
		
	}

	// getters / setters
	
	public String getContent() {
		return content;
	}
	
	public Date getExpiryDate() {
		return expiryDate;
	}
	
	public Map<String, String> getData() {
		return data;
	}

	public Date getScheduleDate() {
		return scheduleDate;
	}

	/**
	 * Null leaves the message unscheduled. Only this setter and the getter touch the field.
	 */
	public void setScheduleDate(Date scheduleDate) {
		this.scheduleDate = scheduleDate;
	}
	public Date getIosExpiryDate() {
		return iosExpiryDate;
	}
	/**
	 * Kept apart from the shared expiry date; both fields can hold different values.
	 */
	public void setIosExpiryDate(Date iosExpiryDate) {
		this.iosExpiryDate = iosExpiryDate;
	}

	public String getIosAlert() {
		return iosAlert;
	}

	public void setIosAlert(String iosAlert) {
		this.iosAlert = iosAlert;
	}

	public String getIosBadge() {
		return iosBadge;
	}

	/**
	 * Held as a string, so any badge token passes through without being read as a number.
	 */
	public void setIosBadge(String iosBadge) {
		this.iosBadge = iosBadge;
	}

	public String getIosSound() {
		return iosSound;
	}

	public void setIosSound(String iosSound) {
		this.iosSound = iosSound;
	}

	public Map<String, String> getIosData() {
		return iosData;
	}

	/**
	 * Stored by reference, like the shared data map.
	 */
	public void setIosData(Map<String, String> iosData) {
		this.iosData = iosData;
	}

	public Integer getAndroidTimeToLive() {
		return androidTimeToLive;
	}

	/**
	 * A boxed Integer, so null means no time to live was given, which differs from zero.
	 */
	public void setAndroidTimeToLive(Integer androidTimeToLive) {
		this.androidTimeToLive = androidTimeToLive;
	}

	public Boolean getAndroidDelayWhileIdle() {
		return androidDelayWhileIdle;
	}

	/**
	 * A boxed Boolean, so null means the flag was not given, which differs from false.
	 */
	public void setAndroidDelayWhileIdle(Boolean androidDelayWhileIdle) {
		this.androidDelayWhileIdle = androidDelayWhileIdle;
	}

	public String getAndroidCollapseKey() {
		return androidCollapseKey;
	}

	public void setAndroidCollapseKey(String androidCollapseKey) {
		this.androidCollapseKey = androidCollapseKey;
	}

	public Map<String, String> getAndroidData() {
		return androidData;
	}

	public void setAndroidData(Map<String, String> androidData) {
		this.androidData = androidData;
	}

	public String getWpToastTitle() {
		return wpToastTitle;
	}

	public void setWpToastTitle(String wpToastTitle) {
		this.wpToastTitle = wpToastTitle;
	}

	public String getWpToastSubtitle() {
		return wpToastSubtitle;
	}

	public void setWpToastSubtitle(String wpToastSubtitle) {
		this.wpToastSubtitle = wpToastSubtitle;
	}

	public String getWpToastPath() {
		return wpToastPath;
	}

	public void setWpToastPath(String wpToastPath) {
		this.wpToastPath = wpToastPath;
	}

	public Map<String, String> getWpToastData() {
		return wpToastData;
	}

	/**
	 * Stored by reference, like the other data maps.
	 */
	public void setWpToastData(Map<String, String> wpToastData) {
		this.wpToastData = wpToastData;
	}

	public String getWpTileTitle() {
		return wpTileTitle;
	}

	public void setWpTileTitle(String wpTileTitle) {
		this.wpTileTitle = wpTileTitle;
	}

	public Integer getWpTileCount() {
		return wpTileCount;
	}

	/**
	 * A boxed Integer, so null means no tile count was given, which differs from zero.
	 */
	public void setWpTileCount(Integer wpTileCount) {
		this.wpTileCount = wpTileCount;
	}

	public String getWpTileBackgroundImage() {
		return wpTileBackgroundImage;
	}

	public void setWpTileBackgroundImage(String wpTileBackgroundImage) {
		this.wpTileBackgroundImage = wpTileBackgroundImage;
	}

	public String getWpTileBackTitle() {
		return wpTileBackTitle;
	}

	public void setWpTileBackTitle(String wpTileBackTitle) {
		this.wpTileBackTitle = wpTileBackTitle;
	}

	public String getWpTileBackContent() {
		return wpTileBackContent;
	}

	public void setWpTileBackContent(String wpTileBackContent) {
		this.wpTileBackContent = wpTileBackContent;
	}

	public String getWpTileBackBackgroundImage() {
		return wpTileBackBackgroundImage;
	}

	public void setWpTileBackBackgroundImage(String wpTileBackBackgroundImage) {
		this.wpTileBackBackgroundImage = wpTileBackBackgroundImage;
	}
	
	
	
}
