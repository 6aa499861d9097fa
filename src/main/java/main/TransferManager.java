/*
 * Sends user records to an HTTP server as JSON and turns the server's text reply into a callback.
 * Each public do-method serializes a UserInfo with userParse and posts it through doPost to the
 * base url plus an action path. It then reads the part of the reply before the first semicolon as
 * a status code. SUCCESS, ERROR and FAILED go to the matching CallBackMethods call, and any other
 * code, or no reply at all, goes to onBadLink. The base url is taken from ImgManager.url when the
 * object is created and can be replaced with setUrl.
 */
package main;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TransferManager 
{
	/**
	 * Read once at construction, so a later reassignment of ImgManager.url does not reach an
	 * instance that already exists.
	 */
	private String url = ImgManager.url;
	private OkHttpClient client = new OkHttpClient();
	
	public void doRegister(UserInfo usr,CallBackMethods method)
	{
		String result = doPost(userParse(usr),"register");
		if(result!=null){
			// The reply is already trimmed, so "SUCCESS;7\n" yields "SUCCESS". A reply with no
			// semicolon is taken whole as the code.
			String code = result.split(";")[0];
			switch(code)
			{
				case("SUCCESS"):
				{
					method.onSuccess();
					break;
				}
				case("ERROR"):
				{
					method.onError();
					break;
				}
				case("FAILED"):
				{
					method.onFailed();
					break;
				}
				default:
				{
					method.onBadLink();//未知的返回码
				}
			}
		}
		else
		{
			method.onBadLink();
		}
	}
	
	public void doUpdate(UserInfo usr,CallBackMethods method)
	{		
		String result = doPost(userParse(usr),"update");
		if(result!=null){
			String code = result.split(";")[0];
			switch(code)
			{
				case("SUCCESS"):
				{
					method.onSuccess();
					break;
				}
				case("ERROR"):
				{
					method.onError();
					break;
				}
				case("FAILED"):
				{
					method.onFailed();
					break;
				}
				default:
				{
					method.onBadLink();//未知的返回码
				}
			}
		}
		else
		{
			method.onBadLink();
		}
	}
	
	public void doLogin(UserInfo usr,CallBackMethods method)
	{
		String result = doPost(userParse(usr),"login");
		if(result!=null){
			String code = result.split(";")[0];
			switch(code)
			{
				case("SUCCESS"):
				{
					method.onSuccess();
					// Returning here skips the onBadLink call below the switch, which is reached
					// only when no case matched.
					return;
				}
				case("ERROR"):
				{
					method.onError();
					return;
				}
				case("FAILED"):
				{
					method.onFailed();
					return;
				}
			}
			
			// unrecognised reply code
			method.onBadLink();
		}
		else
		{
			method.onBadLink();
		}
	}
	
	/**
	 * Blocks the calling thread until the server answers. Returns the trimmed body, or null when
	 * either the call or the body read throws an IOException.
	 */
	private String doPost(String json,String method) 
	{
		final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON,json);
        Response response = null;
        String callBackString = null;
        final Request request = new Request.Builder()
                .url(getUrl()+"/"+method)
                .post(body)
                .build();
        try
        {
            response = client.newCall(request).execute();
        } catch(IOException e)
        {
            e.printStackTrace();
            System.out.println("TransferManager: doPost:  http call exception ");
        }
        try
        {
            if(response!=null){
                callBackString =response.body().string();
            }
        } catch(IOException e)
        {
        	System.out.println("TransferManager: doPost:response not found!");
        	e.printStackTrace();
        }
        if(callBackString!=null)
        	return callBackString.trim();
        else
        	return null;
	}
	
	public String userParse(UserInfo usr) 
	{
		JSONObject jobj = new JSONObject();
		jobj.put("username", usr.getUserName());
		jobj.put("password", usr.getPassWord());
		jobj.put("gen", usr.getgen());
		jobj.put("email", usr.getEmail());
		jobj.put("intro", usr.getIntroduction());
		jobj.put("fakename", usr.getFakeName());
		jobj.put("phone", usr.getPhone());
		jobj.put("birth",usr.getBirth());
		return jobj.toJSONString();
	}


	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
}
