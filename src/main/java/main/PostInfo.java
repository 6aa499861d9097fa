/*
 * Holds one shared post and converts it from a database row or from received JSON, and back into
 * the JSON sent to the server. Both parsing constructors split a semicolon-joined string into the
 * image list and store time as yyyy-MM-dd HH:mm:ss text. toJsonString joins the images again but
 * keeps only each entry's last path segment. createRemark ties a new remark to this post's id.
 */
package main;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class PostInfo implements Serializable{
	private static final long serialVersionUID = -8493669701252639316L;
	private int post_id;
	private String title;
	private String content;
	private int  img_num;
	private ArrayList<String> imgs;
	private String time;
	private String username;
	private int like_num;
		
	public PostInfo() {}
	
	/**
	 * If a column read throws SQLException, the trace is printed and every field after the failing
	 * one keeps its default of null or 0.
	 */
	public PostInfo(ResultSet rs){
	    try {
	    	setPost_id(rs.getInt("post_id"));
	    	setTitle(rs.getString("title"));
			setContent(rs.getString("content"));
			setImg_num(rs.getInt("img_num"));
			setUsername(rs.getString("username"));
			setLike_num(rs.getInt("like_num"));
			// Example: "a.jpg;b.png" becomes [a.jpg, b.png]. An empty string gives a one-element
			// list holding "", because String.split keeps a lone empty string.
			setImgs(new ArrayList<>(Arrays.asList(rs.getString("img_urls").split(";"))));
			SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String str =format.format(rs.getTimestamp("time"));
			setTime(str);
			
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}
	
	
	/**
	 * Unlike the row constructor, this one does not read post_id, so it stays 0. Missing numeric
	 * keys also read as 0 through fastjson's getIntValue.
	 */
	public PostInfo(JSONObject jobj) {
	    setTitle(jobj.getString("title"));
		setContent(jobj.getString("content"));
		setImg_num(jobj.getIntValue("img_num"));
		setUsername(jobj.getString("username"));
		setImgs(new ArrayList<>(Arrays.asList(jobj.getString("img_urls").split(";"))));
		SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String str =format.format(jobj.getTimestamp("time"));
		setTime(str);
		setLike_num(jobj.getIntValue("like_num"));
	}

	
	/**
	 * The remark takes its post_id from this post; its remark_id is left at 0.
	 */
	public RemarkInfo createRemark(String content,String username,String time) {
		RemarkInfo remark=new RemarkInfo();
		remark.setContent(content);
		remark.setPost_id(post_id);
		remark.setUsername(username);
		remark.setTime(time);
		return remark;
	}
	
	
	/**
	 * The action value "post" lets the share endpoint tell posts apart from remarks, which send
	 * "remark".
	 */
	public String toJsonString() {
		JSONObject jobj= new JSONObject();
		jobj.put("action", "post");
		jobj.put("content",content);
		jobj.put("title",title);
		jobj.put("img_num", img_num);
		ArrayList<String> img_name=new ArrayList<String>();
		
		for(int i=0;i<imgs.size();++i) {
			String temp =imgs.get(i);
			// Example: "dir/sub/a.jpg" becomes "a.jpg". A name with no slash is kept whole,
			// because lastIndexOf returns -1.
			img_name.add(temp.substring(temp.lastIndexOf("/")+1));
		}
		
		jobj.put("img_urls",String.join(";", img_name));
		jobj.put("time", time);
		jobj.put("username",username);
		jobj.put("like_num", like_num);
		return jobj.toJSONString();
	}
	
	
	public int getPost_id() {
		return post_id;
	}


	public void setPost_id(int post_id) {
		this.post_id = post_id;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public String getContent() {
		return content;
	}


	public void setContent(String content) {
		this.content = content;
	}


	public int getImg_num() {
		return img_num;
	}


	public void setImg_num(int img_num) {
		this.img_num = img_num;
	}


	public ArrayList<String> getImgs() {
		return imgs;
	}


	public void setImgs(ArrayList<String> imgs) {
		this.imgs = imgs;
	}


	public String getTime() {
		return time;
	}


	public void setTime(String date) {
		this.time = date;
	}


	public int getLike_num() {
		return like_num;
	}


	public void setLike_num(int like_num) {
		this.like_num = like_num;
	}


	public String getUsername() {
		return username;
	}


	public void setUsername(String username) {
		this.username = username;
	}
}
