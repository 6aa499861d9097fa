/*
 * Holds one remark on a post and converts it from a database row or received JSON. It also builds
 * the JSON sent with action "remark", and it keeps the time as yyyy-MM-dd HH:mm:ss text.
 */
package main;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class RemarkInfo{
	
	private int remark_id;
	private int post_id;
	private String username;
	private String time;
	private String content;

	
	public RemarkInfo(){}
	
	/**
	 * A SQLException is printed, and the fields after the failing read stay unset.
	 */
	public RemarkInfo(ResultSet rs){
	    try {
	    	setRemark_id(rs.getInt("remark_id"));
	    	setPost_id(rs.getInt("post_id"));
	    	setUsername(rs.getString("username"));
	    	SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	setTime(format.format(rs.getTimestamp("time")));
	    	setContent(rs.getString("content"));
			
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * remark_id is not read from JSON, so it stays 0.
	 */
	public RemarkInfo(JSONObject jobj){
		setPost_id(jobj.getIntValue("post_id"));
    	setUsername(jobj.getString("username"));
    	SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	// Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss text with optional fractional seconds and
    	// throws IllegalArgumentException otherwise; formatting it again drops the fraction.
    	setTime(format.format(Timestamp.valueOf(jobj.getString("time"))));
    	setContent(jobj.getString("content"));
	}
	
	
	/**
	 * remark_id is left out; the server gets only the id of the post the remark belongs to.
	 */
	public String toJsonString() {
		JSONObject jobj = new JSONObject();
		   jobj.put("post_id", post_id);
		   jobj.put("action", "remark");
		   jobj.put("username", username);
		   jobj.put("time", time);
		   jobj.put("content", content);
		   return jobj.toJSONString();
	}
	
	
	public int getRemark_id() {
		return remark_id;
	}

	public void setRemark_id(int remark_id) {
		this.remark_id = remark_id;
	}

	public int getPost_id() {
		return post_id;
	}

	public void setPost_id(int post_id) {
		this.post_id = post_id;
	}
	

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}


	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}


	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
}
