/*
 * Holds the profile fields of one user that TransferManager serializes to JSON. Defaults are set
 * so every field has a value before any setter runs.
 */
package main;

public class UserInfo 
{
	private String userName;
	private String passWord;
	private int gen;
	private String email="";
	private String introduction;
	private String phone;
	private String birth;
	private String fakeName;
	/**
	 * Values meant for gen. The constructor picks UNKNOWN, which is 2.
	 */
	public static int MAIL=0;
	public static int FEMAIL=1;
	public static int UNKNOWN=2;
	
	public UserInfo()
	{
		this.userName="";
		this.passWord="";
		this.gen=UserInfo.UNKNOWN;
		this.setFakeName("");
		// Birth is kept as a plain year-month-day string, and the introduction defaults to a fixed
		// placeholder text rather than to an empty string.
		this.setBirth("2000-01-01");
		this.setIntroduction("空空如也哦~");
		this.setPhone("");
	}
	public void setEmail(String mail)
	{
		this.email = mail;
	}
	public String getEmail()
	{
		return this.email;
	}
	
	public void setUserName(String usr)
	{
		this.userName= usr;
	}
	public String getUserName()
	{
		return this.userName;
	}
	
	public void setGen(int gen)
	{
		this.gen = gen;
	}
	public int getgen()
	{
		return this.gen;
	}
	
	public void setPassWord(String passWord)
	{
		this.passWord=passWord;
	}
	public String getPassWord()
	{
		return this.passWord;
	}
	public String getFakeName() {
		return fakeName;
	}
	public void setFakeName(String fakeName) {
		this.fakeName = fakeName;
	}
	public String getIntroduction() {
		return introduction;
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getBirth() {
		return birth;
	}
	public void setBirth(String birth) {
		this.birth = birth;
	}
}
