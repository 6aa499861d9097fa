/*
 * Uploads images over HTTP with OkHttp. doUpload first posts a JSON record of the user name, file
 * names and current day to the imagesql endpoint, then calls ImageTrans on the same client to send
 * the files. ImageTrans gets its request from getRequest, which wraps the multipart body from
 * getRequestBody and targets the image endpoint. Each file may be replaced by the optional adapter
 * before its type is read from its extension, and any unsupported extension makes the body, the
 * request and the upload result fail. The single-name and list overloads follow the same path.
 */
package main;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/*
图片上传模块
doUpload-->ImageTrans(-->getRequest-->getRequestBody) */

public class ImgManager {
	
	/**
	 * The host comes from the matchpro.host system property, with a built-in default; ShareManager
	 * reuses it for its database and image URLs.
	 */
	public static final String host=System.getProperty("matchpro.host","203.0.113.10");
	public static final String url="http://"+host+"/matchpro";
	
	/**
	 * Adds one form part named "image" per path, in list order. It returns null as soon as any
	 * file's type is unsupported and drops the parts already added, so one bad file fails the
	 * whole batch.
	 */
	private static RequestBody getRequestBody(List<String> fileNames,ImgAdapter adapter) {
		MultipartBody.Builder builder=new MultipartBody.Builder();
		for(int i=0;i<fileNames.size();++i) {
			File file=new File(fileNames.get(i));
			if(adapter!=null) {
				file=adapter.DoAdapte(file);
			}
			String fileType =getMimeType(file.getName());
			if(fileType==null) {
				return null;
			}
			builder.addFormDataPart("image",file.getName(),
			RequestBody.create(MediaType.parse(fileType),file));
		}
		
		return builder.build();
	}
	
	
	/**
	 * Single-file form of the list builder, with the same adapter step and the same null result
	 * for an unsupported extension.
	 */
	private static RequestBody getRequestBody(String fileName,ImgAdapter adapter) {
		MultipartBody.Builder builder=new MultipartBody.Builder();
		File file=new File(fileName);
		if(adapter!=null) {
			file=adapter.DoAdapte(file);
		}
		String fileType =getMimeType(file.getName());
		if(fileType==null) {
			return null;
		}
		builder.addFormDataPart("image",file.getName(),
		RequestBody.create(MediaType.parse(fileType),file));
	
		
		return builder.build();
	}
	
	private static Request getRequest(List<String> fileNames,ImgAdapter adapter) {
		Request.Builder builder=new Request.Builder();
		RequestBody body=null;
		// An empty list leaves body null, so no request is built; OkHttp will not build a
		// multipart body with no parts.
		if(fileNames.size()>0) {
			body=getRequestBody(fileNames,adapter);
		}
		if(body==null) {
			return null;
		}
		builder.url(url+"/image")
	        .post(body);
		return builder.build();
	}
	
	
	private static Request getRequest(String fileName,ImgAdapter adapter) {
		Request.Builder builder=new Request.Builder();
		RequestBody body=getRequestBody(fileName,adapter);
		if(body==null) {
			return null;
		}
		builder.url(url+"/image")
			   .post(body);
		return builder.build();
	}
	 
	/**
	 * The result reflects only the image transfer. The metadata post's status is not checked, and
	 * an IOException from it is printed and the upload goes on.
	 */
	public static boolean doUpload(List<String> fileNames,String userName ,ImgAdapter adapter) {
		OkHttpClient client=new OkHttpClient(); //Http client 
		//跟服务器通信
		String URL=url+"/imagesql";		
		SimpleDateFormat format =new SimpleDateFormat("yyyyMMdd");
		JSONObject jobj=new JSONObject();					//创建新的json对象
		jobj.put("username",userName);						//将用户名放入json包
		// Example: ["a.jpg", "b.png"] is sent as "a.jpg;b.png".
		jobj.put("filenames", String.join(";", fileNames)); //; 作为分隔符 
		jobj.put("date", format.format(new Date())); 		//目录(年月日)
		MediaType JSON =MediaType.parse("application/json; charset=utf-8");
		RequestBody body=RequestBody.create(JSON, jobj.toJSONString());//创建请求包体
		Request request =new Request.Builder().url(URL).post(body).build(); // 创建请求 
		try {												//执行请求 这里阻塞 且无返回值 看成是发过去了
			client.newCall(request).execute().close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return ImageTrans(fileNames,adapter,client);
		
	}
	
	public static boolean doUpload(String fileName,String userName ,ImgAdapter adapter) {
		OkHttpClient client=new OkHttpClient();
		//跟服务器通信
		String URL=url+"/imagesql";		
		SimpleDateFormat format =new SimpleDateFormat("yyyyMMdd");
		JSONObject jobj=new JSONObject(); //创建新的json对象
		jobj.put("username",userName);//将用户名放入json包
		jobj.put("filenames", fileName); //将文件名放入json包
		jobj.put("date", format.format(new Date())); //将日期放入json包
		MediaType JSON =MediaType.parse("application/json; charset=utf-8");
		RequestBody body=RequestBody.create(JSON, jobj.toJSONString());//创建请求包体
		Request request =new Request.Builder().url(URL).post(body).build();//创建请求 
		try {//执行请求
			client.newCall(request).execute().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ImageTrans(fileName,adapter,client);
	}
	
	
	/**
	 * Blocks until the server answers and returns true only for a 2xx status. A null request or a
	 * network IOException gives false, and try-with-resources closes the response.
	 */
	public static boolean ImageTrans(String fileName,ImgAdapter adapter,OkHttpClient client) {
		Request req=getRequest(fileName,adapter);
		if(req==null) {
			return false;
		}
		Call call=client.newCall(req);
		try (Response response=call.execute()) {
			return response.isSuccessful();
		} catch (IOException e) {
			return false;
		}
	}
	
	public static boolean ImageTrans(List<String> fileNames,ImgAdapter adapter,OkHttpClient client) {
		Request req=getRequest(fileNames,adapter);
		if(req==null) {
			return false;
		}
		Call call=client.newCall(req);
		try (Response response=call.execute()) {
			return response.isSuccessful();
		} catch (IOException e) {
			return false;
		}
	}
	
	//根据文件后缀名获取MIME类型
	private  static String getMimeType(String name)
    {
    	// Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name
    	// counts as the extension. The match is case-sensitive, so "photo.PNG" yields "PNG" and no
    	// case.
    	String extension=name.substring(name.lastIndexOf(".")+1);
    	String result="image/";
    	// jpg and jpeg both map to image/jpeg and png maps to image/png. Anything else gives null,
    	// which the body builders treat as failure.
    	switch (extension) {
		case "jpg":
			result+="jpeg";
			break;
		case "jpeg":
			result+="jpeg";
			break;
		case "png":
			result+="png";
			break;
		default:
			System.out.println("error type");
			result=null;
			break;
		}
    	return result;
    }

	/*测试类型注释 */
	public @interface nullable{}
}
