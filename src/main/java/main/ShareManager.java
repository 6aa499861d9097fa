/*
 * Reads and writes shared-post data. JDBC connections to a MySQL database on the image host handle
 * paging, likes, remarks and counts, and OkHttp posts new posts and remarks to the share endpoint.
 * Paging walks post ids downward from queryIndex, which rewind sets to the highest id, so rewind
 * should run before nextPostBatch. Each batch starts a background thread that downloads the posts'
 * images into a directory. That thread marks each post in transfer_flags and the whole batch in
 * transfer_over, which callers can poll. Every database method opens and closes its own
 * connection.
 */
package main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ShareManager {
	static final String url="jdbc:mysql://"+ImgManager.host+":3306/matchpro";
	static final String password=System.getProperty("matchpro.db.password","<DB_PASSWORD>");
	private String hostURL=ImgManager.url;
	/**
	 * This is the upper bound of the next page of ids. It starts at 0, so a nextPostBatch call
	 * made before rewind queries ids between -10 and 1 and then ends paging.
	 */
	int queryIndex;
	/**
	 * Set once queryIndex drops to zero or below; nextPostBatch then returns null until rewind
	 * clears it.
	 */
	public boolean end_flag=false;
	public volatile boolean transfer_over=true;
	/**
	 * One flag per post of the current batch, in batch order; ten slots match the page size of ten
	 * ids.
	 */
	public boolean[] transfer_flags=new boolean[10];
	
	public ShareManager() {
		for(int i=0;i<10;++i) {
			transfer_flags[i]=false;
		}
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		queryIndex=0;
		
	}
	
	/**
	 * Points paging at the newest post and clears the end flag. If the query fails, queryIndex
	 * keeps its old value but the flag is still cleared.
	 */
	public void rewind() {
		Connection conn=null;
		try {
			conn=DriverManager.getConnection(url,"root",password);
			Statement st=conn.createStatement();
			// On an empty table max returns SQL NULL, which getInt reads as 0.
			ResultSet rs =st.executeQuery("select max(post_id) from posts;");
			rs.next();
			queryIndex=rs.getInt(1);
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			try {
				if(conn!=null) conn.close();
			}catch(Exception e) {
				
			}
		}
		end_flag=false;
	}
	
	public ArrayList<PostInfo> nextPostBatch(File directory) {
		ArrayList<PostInfo> postList=new ArrayList<PostInfo>();
		ResultSet rs=null;
		Connection conn=null;
		if( !end_flag) {
			try {
				conn=DriverManager.getConnection(url,"root",password);
				String sql="select * from posts where post_id>? and post_id<?";
				PreparedStatement ps=conn.prepareStatement(sql);
				// This is a window of ten ids ending at queryIndex. With queryIndex 25, the query
				// keeps ids 16 through 25, which lie strictly between 15 and 26.
				ps.setInt(1, queryIndex-10);
				ps.setInt(2,queryIndex+1);
				rs=ps.executeQuery();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Cleared before the download thread starts, so pollers see the batch as in progress.
			this.transfer_over=false;
			try {
				while(rs!=null&&rs.next()) {
					PostInfo post =new PostInfo(rs);
					postList.add(post);
				}
				Collections.reverse(postList);//将文章按时间顺序排列（顶楼为最新的）
				// The window moves down only if the query ran. After a failed query rs is null,
				// the list stays empty and the next call retries the same window.
				if(rs!=null) queryIndex-=10;
			} catch (SQLException e) {
				e.printStackTrace();
			}finally {
				if(conn!=null) {
					try {
						conn.close();
					} catch (SQLException e) {
					}
				}
			}
			// Example: after rewind to 23, calls cover ids 14–23, then 4–13, then -6–3. The end
			// flag is set on the third call, when queryIndex becomes -7.
			if(queryIndex<=0) {
				end_flag=true;
			}
			//获取所有的图片（异步）
			new Thread(()->{getImage4Posts(directory,postList,true);}).start();
		}else {
			// Null, not an empty list, signals that paging has ended.
			return null;
		}
		return postList;
	}
	
	/**
	 * Prepares for a new batch by marking the transfer unfinished and clearing all ten per-post
	 * flags.
	 */
	public void resetTransferFlags() {
		transfer_over=false;
		for(int i=0;i<10;++i) {
			transfer_flags[i]=false;
		}
	}
	
	
	/**
	 * Images are sent first, with no adapter, and their result is ignored. The post JSON then goes
	 * to the share endpoint, and only that second request decides the return value.
	 */
	public boolean sendPost(PostInfo post) {
		OkHttpClient client =new OkHttpClient(); //Http client
		ArrayList<String> list=post.getImgs();
		if(list.size()>0) {
			ImgManager.ImageTrans(list, null, client);
		}
		//跟服务器通信
		String URL=hostURL+"/share";
		MediaType JSON =MediaType.parse("application/json; charset=utf-8");
		RequestBody body=RequestBody.create(JSON, post.toJsonString());
		Request request =new Request.Builder()
			.url(URL)
			.post(body)
			.build();
		Response response=null;
		boolean flag =false;
		try {
			response=client.newCall(request).execute();
			if(response!=null) {
				flag=response.isSuccessful();
				response.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("ShareManager: Post:  http call exception ");
		}
		return flag;
	}
	
	/**
	 * Uses the same share endpoint as sendPost, and the action field in the JSON tells the two
	 * apart. It returns true only for a 2xx response.
	 */
	public boolean sendRemark(RemarkInfo remark) {
		OkHttpClient client =new OkHttpClient();

		String URL=hostURL+"/share";
		MediaType JSON =MediaType.parse("application/json; charset=utf-8");
		RequestBody body =RequestBody.create(JSON, remark.toJsonString());
		Response response=null;
		boolean flag =false;
		Request request =new Request.Builder()
				.url(URL)
				.post(body)
				.build();
		try {
			response=client.newCall(request).execute();
			if(response!=null) {
				flag=response.isSuccessful();
				response.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("ShareManager: Post:  http call exception ");
		}
		return flag;
		
	}
	
	/**
	 * True when at least one likes row exists for this post and user; a database error also yields
	 * false.
	 */
	public boolean hasLiked(int post_id,String username) {
		Connection conn=null;
		boolean flag =false;
		try {
			conn=DriverManager.getConnection(url,"root",password);
			String sql="select * from likes where post_id=? and username=?;";
			PreparedStatement st=conn.prepareStatement(sql);
			st.setInt(1, post_id);
			st.setString(2, username);
			ResultSet rs=st.executeQuery();
			if(rs.next()) {
				flag=true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			try {
				if(conn!=null) conn.close();
			} catch (SQLException e) {
				
			}
		}
		return flag;
	}
	
	/**
	 * Runs the like insert and the counter increment in one transaction so they commit together.
	 * It returns false when the user already liked the post or when a statement throws, and then
	 * no commit happens.
	 */
	public boolean like(PostInfo post,String username) {
		boolean flag=false;
		Connection conn=null;
		try {
			conn=DriverManager.getConnection(url,"root",password);
			conn.setAutoCommit(false);
			if(!hasLiked(post.getPost_id(),username)) {
				String sql="insert into likes(post_id,username) values (?,?);";
				PreparedStatement st=conn.prepareStatement(sql);
				st.setInt(1, post.getPost_id());
				st.setString(2, username);
				st.execute();
				sql="update posts set like_num=like_num+1 where post_id=?;";
				st=conn.prepareStatement(sql);
				st.setInt(1, post.getPost_id());
				st.execute();
				conn.commit();
				flag=true;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			if(conn!=null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}
	
	/**
	 * Returns the post's remark rows in the order the database gives them; after an error it
	 * returns whatever rows were already read.
	 */
	public ArrayList<RemarkInfo> getRemarks4Post(PostInfo post) {
		ArrayList<RemarkInfo> remarkList = new ArrayList<RemarkInfo>();
		Connection conn=null;
		try {
			conn=DriverManager.getConnection(url,"root",password);
			Statement st=conn.createStatement();
			ResultSet rs=st.executeQuery
					("select * from remarks where post_id="+post.getPost_id());
			while(rs.next()) {
				RemarkInfo remark = new RemarkInfo(rs);
				remarkList.add(remark);
		
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			try {
				if(conn!=null)conn.close();
			}catch(Exception e) {}
		}
		return remarkList;
	}
	
	public int getPostCount() {
		Connection conn=null;
		// -1 tells callers that the count could not be read.
		int count=-1;
		try {
			conn=DriverManager.getConnection(url,"root",password);
			String sql="select count(post_id) from posts;";
			PreparedStatement st=conn.prepareStatement(sql);
			ResultSet rs=st.executeQuery();
			if(rs.next()) {
				count=rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			try {
				if(conn!=null)conn.close();
			}catch(Exception e) {}
		}
		return count;
	}
	
	/**
	 * Runs on the thread that nextPostBatch starts, or directly through getImage4Post. For each
	 * post it downloads missing images, small or full size, from a per-day folder on the host,
	 * then sets that post's flag. transfer_over becomes true after the last post.
	 */
	public void getImage4Posts(File file,ArrayList<PostInfo> posts,boolean isSmallPic) {
		String baseURL;
		int count=0;
		for(PostInfo post:posts) {
			SimpleDateFormat format =new SimpleDateFormat("yyyyMMdd");
			// Post time must be in yyyy-MM-dd HH:mm:ss form, or Timestamp.valueOf throws; it
			// becomes the eight-digit yyyyMMdd folder name.
			String date=format.format(Timestamp.valueOf(post.getTime()));
			if(isSmallPic)baseURL="http://"+ImgManager.host+"/small-image-path/";
			else	baseURL="http://"+ImgManager.host+"/image-path/";
			
			int num=post.getImg_num();
			if(num>0) {
				File f;
				for(String imgName:post.getImgs()) {
					if(isSmallPic)f=new File(file,"small_"+imgName);
					else f=new File(file,imgName);
					// Skips any image name whose file would resolve outside the target directory,
					// such as a name containing ".." segments.
					if(!isInsideDirectory(file,f)) {
						continue;
					}
					// An existing file counts as already downloaded and is not fetched again.
					if(!f.exists()) {
						try {
							f.createNewFile();
							//下载目标图片
							URL url;
							if(isSmallPic)url=new URL(baseURL+date+"/"+"small_"+imgName);
							else url=new URL(baseURL+date+"/"+imgName);
							try(InputStream in=url.openStream();OutputStream out=new FileOutputStream(f)) {
								copyFromStream(in,out);
							}
						} catch (IOException e) {
							e.printStackTrace();
							// The empty file was created before the download, so deleting it on
							// failure keeps a partial file from being taken as complete on the
							// next pass.
							f.delete();//下载失败时删除不完整的文件，下次重新下载
						}
					}
				}
			}
			//文章处理完毕后 设置标志
			synchronized (transfer_flags) {
				// The flag is set even when downloads failed, so it marks the post as processed
				// rather than as fully fetched.
				this.transfer_flags[count]=true;
				++count;
			}
		}
		
		synchronized (Boolean.valueOf(this.transfer_over)){
			this.transfer_over=true;
		}
	}
	
	/**
	 * Wraps one post in a list, so it also sets transfer_flags[0] and transfer_over when it
	 * finishes.
	 */
	public void getImage4Post(File file,PostInfo post,boolean isSmallPic) {
		ArrayList<PostInfo> posts =new ArrayList<>();
		posts.add(post);
		getImage4Posts(file,posts,isSmallPic);
	}
	
	/**
	 * True only when the target's canonical path lies strictly below the directory's. The
	 * directory itself does not count, a null directory means the working directory, and an
	 * IOException during resolution counts as outside.
	 */
	private static boolean isInsideDirectory(File directory,File target) {
		try {
			File base=(directory!=null?directory:new File("")).getCanonicalFile();
			File resolved=target.getCanonicalFile();
			return !resolved.equals(base) && resolved.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Copies in 1 KB chunks until read returns -1; the caller closes both streams.
	 */
	private void copyFromStream(InputStream is,OutputStream os) throws IOException {
		byte[] buffer=new byte[1024];
		int len;
		while((len=is.read(buffer))!=-1) {
			os.write(buffer, 0, len);
		}
	}

}
