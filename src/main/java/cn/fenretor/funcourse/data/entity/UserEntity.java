/*
 * Plain data holder for one user record: every field is public and mutable, no method checks or
 * converts a value, and the three constructors differ only in how many fields they fill.
 */
package cn.fenretor.funcourse.data.entity;

public class UserEntity {
	public int id;
	public String phone;
	public String areaCode;
	public String password;
	public String nickname;
	public String sex;
	public int age;
	public long born;
	public String constellation;
	public String signature;
	public String facepic;
	public String background;
	public int average;
	public int lCourseCount;
	public int tCourseCount;
	public double latitude;
	public double longitude;

	/**
	 * These three fields are set only by the longest constructor or by direct assignment; the
	 * other two constructors leave them null.
	 */
	public String owner;
	public String createTime;
	public String updateTime;

	/**
	 * Leaves every field at its Java default (0, 0.0 or null), so callers can fill the record
	 * field by field.
	 */
	public UserEntity() {
		super();
	}
	
	/**
	 * Fills every profile field in declaration order but leaves owner, createTime and updateTime
	 * null.
	 */
	public UserEntity(int id, String phone, String areaCode, String password,
			String nickname, String sex, int age, long born,
			String constellation, String signature, String facepic,
			String background, int average, int lCourseCount, int tCourseCount,
			double latitude, double longitude) {
		super();
		this.id = id;
		this.phone = phone;
		this.areaCode = areaCode;
		this.password = password;
		this.nickname = nickname;
		this.sex = sex;
		this.age = age;
		this.born = born;
		this.constellation = constellation;
		this.signature = signature;
		this.facepic = facepic;
		this.background = background;
		this.average = average;
		this.lCourseCount = lCourseCount;
		this.tCourseCount = tCourseCount;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Same parameters and order as the shorter constructor, with owner, createTime and updateTime
	 * added at the front.
	 */
	public UserEntity(String owner, String createTime, String updateTime,
			int id, String phone, String areaCode, String password,
			String nickname, String sex, int age, long born,
			String constellation, String signature, String facepic,
			String background, int average, int lCourseCount, int tCourseCount,
			double latitude, double longitude) {
		super();
		this.owner = owner;
		this.createTime = createTime;
		this.updateTime = updateTime;
		this.id = id;
		this.phone = phone;
		this.areaCode = areaCode;
		this.password = password;
		this.nickname = nickname;
		this.sex = sex;
		this.age = age;
		this.born = born;
		this.constellation = constellation;
		this.signature = signature;
		this.facepic = facepic;
		this.background = background;
		this.average = average;
		this.lCourseCount = lCourseCount;
		this.tCourseCount = tCourseCount;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
}
