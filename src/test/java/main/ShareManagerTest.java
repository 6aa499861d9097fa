/*
 * Tests ShareManager directly against the matchpro MySQL database, connecting as root with the URL
 * and password ShareManager itself uses. Every test starts from empty posts, remarks and likes
 * tables. It fills them through the sql and insertPosts helpers, then checks what ShareManager
 * reads or changes. The helpers are package-visible so that HttpJobsTest can seed the same
 * database.
 */
package main;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

/** Browsing, likes, remarks and the post count against the matchpro database (src/main/resources/matchpro.sql). */
public class ShareManagerTest {
	private final ShareManager manager=new ShareManager();

	/**
	 * For a statement that returns rows, gives the first column of the first row, e.g. a like_num
	 * count. For any other statement, gives the number of rows changed.
	 */
	static int sql(String sql) throws SQLException {
		try(Connection conn=DriverManager.getConnection(ShareManager.url,"root",ShareManager.password);
				Statement st=conn.createStatement()) {
			if(st.execute(sql)) {
				ResultSet rs=st.getResultSet();
				rs.next();
				return rs.getInt(1);
			}
			return st.getUpdateCount();
		}
	}

	static void insertPosts(int count,String imgUrls) throws SQLException {
		for(int i=1;i<=count;++i) {
			// Post i gets title i, user i and day i%9+1, so post 15 falls on 2026-12-07 and post 1
			// on 2026-12-02. img_num counts the ";"-separated names, and is 0 for an empty string.
			sql("insert into posts(title,content,img_num,img_urls,time,username) values ('title"+i+"','content"+i+"',"
					+(imgUrls.isEmpty()?0:imgUrls.split(";").length)+",'"+imgUrls+"','2026-12-0"+(i%9+1)+" 10:00:00','user"+i+"')");
		}
	}

	@Before
	public void clear() throws SQLException {
		sql("truncate posts");
		sql("truncate remarks");
		sql("truncate likes");
	}

	@Test
	public void browsesTenPostsAtATimeNewestFirst() throws Exception {
		insertPosts(15,"");
		manager.rewind();
		// With the table renamed away the query fails. The test expects an empty list rather than
		// an exception, and expects the next call to still start at post 15, so a failed read does
		// not move the batch position.
		sql("rename table posts to posts_away");
		try {
			assertEquals(0,manager.nextPostBatch(new File("target")).size());
		} finally {
			sql("rename table posts_away to posts");
		}
		ArrayList<PostInfo> first=manager.nextPostBatch(new File("target"));
		assertEquals(10,first.size());
		assertEquals(15,first.get(0).getPost_id());
		assertEquals(6,first.get(9).getPost_id());
		assertEquals("title15",first.get(0).getTitle());
		assertEquals("2026-12-07 10:00:00",first.get(0).getTime());
		ArrayList<PostInfo> second=manager.nextPostBatch(new File("target"));
		assertEquals(5,second.size());
		assertEquals(5,second.get(0).getPost_id());
		assertEquals(1,second.get(4).getPost_id());
		// Waits up to 5 seconds for the background transfer to finish before reading past the end.
		for(int i=0;i<100&&!manager.transfer_over;++i) Thread.sleep(50);
		assertTrue(manager.transfer_over);
		// After all 15 posts, a further call gives null rather than an empty list, until rewind
		// starts again from the newest.
		assertNull(manager.nextPostBatch(new File("target")));
		manager.rewind();
		assertEquals(15,manager.nextPostBatch(new File("target")).get(0).getPost_id());
	}

	@Test
	public void likesOncePerUser() throws Exception {
		insertPosts(1,"");
		PostInfo post=new PostInfo();
		post.setPost_id(1);
		assertFalse(manager.hasLiked(1,"alice"));
		assertTrue(manager.like(post,"alice"));
		assertTrue(manager.hasLiked(1,"alice"));
		// A second like by the same user is refused, so like_num counts only alice and bob.
		assertFalse(manager.like(post,"alice"));
		assertTrue(manager.like(post,"bob"));
		assertEquals(2,sql("select like_num from posts where post_id=1"));
	}

	@Test
	public void readsTheRemarksOfOnePost() throws Exception {
		insertPosts(2,"");
		sql("insert into remarks(post_id,username,time,content) values (1,'alice','2026-12-12 09:30:00','nice')");
		sql("insert into remarks(post_id,username,time,content) values (2,'bob','2026-12-12 09:31:00','other')");
		PostInfo post=new PostInfo();
		post.setPost_id(1);
		ArrayList<RemarkInfo> remarks=manager.getRemarks4Post(post);
		// Only post 1's remark comes back. Truncate reset the auto-increment counter, so that
		// remark has id 1.
		assertEquals(1,remarks.size());
		RemarkInfo remark=remarks.get(0);
		assertEquals(1,remark.getRemark_id());
		assertEquals(1,remark.getPost_id());
		assertEquals("alice",remark.getUsername());
		assertEquals("2026-12-12 09:30:00",remark.getTime());
		assertEquals("nice",remark.getContent());
	}

	@Test
	public void countsThePosts() throws Exception {
		assertEquals(0,manager.getPostCount());
		insertPosts(3,"");
		assertEquals(3,manager.getPostCount());
	}
}
