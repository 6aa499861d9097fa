/*
 * Declares four no-argument callbacks for success, error, failure and bad-link outcomes; its
 * static main builds a sample remark stamped with the current time, prints its JSON and prints
 * whether sending it succeeded.
 */
package main;

import java.text.SimpleDateFormat;
import java.util.Date;

public interface CallBackMethods { 
	public static void main(String arg[]) {
			ShareManager manager=new ShareManager();
			RemarkInfo info =new RemarkInfo();
			info.setContent("content");
			info.setPost_id(12);
			info.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			info.setUsername("test001");
			System.out.println(info.toJsonString());
			System.out.println(manager.sendRemark(info));
	}
	public abstract void onSuccess() ;
	public abstract void onError() ;
	public abstract void onFailed() ;
	public abstract void onBadLink();
	
	
}
