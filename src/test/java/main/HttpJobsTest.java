package main;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSONObject;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The jobs that go through HTTP: a MockWebServer on 127.0.0.1:80 plays the matchpro server. */
public class HttpJobsTest {
	/**
	 * TemporaryFolder gives each test a new directory and deletes it afterwards, so images and
	 * downloads do not pile up between runs.
	 */
	@Rule
	public TemporaryFolder temp=new TemporaryFolder();
	/**
	 * JUnit makes a new instance for every test method, so each test gets its own server, and
	 * queued replies and recorded requests never carry over.
	 */
	private MockWebServer server=new MockWebServer();

	@Before
	public void start() throws Exception {
		server.start(InetAddress.getByName("127.0.0.1"),80);
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	private RecordedRequest next() throws InterruptedException {
		// Waits at most five seconds, so a job that sends nothing fails here with "no request"
		// instead of hanging. Requests come back in the order the server received them.
		RecordedRequest request=server.takeRequest(5,TimeUnit.SECONDS);
		assertNotNull("no request",request);
		return request;
	}

	/** Answers each request with its own path, so that a download shows what was asked for. */
	private void answerWithPath() {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// With the path echoed as the body, a downloaded file's content is the URL the
				// client asked for, e.g. /image-path/20261201/a.jpg.
				return new MockResponse().setBody(request.getPath());
			}
		});
	}

	private File image(String name,int width,int height) throws Exception {
		File file=temp.newFile(name);
		// Writes a black image of the given size. The format follows the name: ".png" gives PNG,
		// and anything else, ".jpg" and ".jpeg" included, gives JPEG.
		ImageIO.write(new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB),name.endsWith("png")?"png":"jpg",file);
		return file;
	}

	/**
	 * Keeps callback names in call order, so a test checks both which callbacks ran and in what
	 * sequence.
	 */
	private static class Recorder implements CallBackMethods {
		final ArrayList<String> calls=new ArrayList<>();
		public void onSuccess() {calls.add("onSuccess");}
		public void onError() {calls.add("onError");}
		public void onFailed() {calls.add("onFailed");}
		public void onBadLink() {calls.add("onBadLink");}
	}

	@Test
	public void startSendsOneRemarkTheServerCanRead() throws Exception {
		server.enqueue(new MockResponse().setBody("SUCCESS;stored"));
		PrintStream out=System.out;
		ByteArrayOutputStream printed=new ByteArrayOutputStream();
		// Captures System.out to compare what main prints. The finally restores it even if main
		// throws.
		System.setOut(new PrintStream(printed,true));
		try {
			CallBackMethods.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		RecordedRequest request=next();
		assertEquals("/matchpro/share",request.getPath());
		JSONObject json=JSONObject.parseObject(request.getBody().readUtf8());
		assertEquals("remark",json.getString("action"));
		// Rebuilds the remark with the client's own RemarkInfo(JSONObject), so the JSON sent has
		// to round-trip through the client's parser.
		RemarkInfo remark=new RemarkInfo(json);
		assertEquals(12,remark.getPost_id());
		assertEquals("test001",remark.getUsername());
		assertEquals(json.getString("time"),remark.getTime());
		// main must print the sent JSON and then "true", each on its own line. Carriage returns
		// are stripped so the check also holds with Windows line endings.
		assertEquals(json.toJSONString()+"\ntrue\n",printed.toString().replace("\r",""));
	}

	@Test
	public void accountRepliesCallTheirCallbacks() throws Exception {
		TransferManager manager=new TransferManager();
		UserInfo user=new UserInfo();
		user.setUserName("alice");
		user.setPassWord("secret");
		Recorder recorder=new Recorder();
		// Each reply is queued three times, one for each of register, login and update. The
		// trailing newline must still yield the callback named by the code before the semicolon.
		for(String reply:new String[] {"SUCCESS;done","ERROR;no password","FAILED;taken"}) {
			for(int i=0;i<3;++i) server.enqueue(new MockResponse().setBody(reply+"\n"));
			manager.doRegister(user,recorder);
			manager.doLogin(user,recorder);
			manager.doUpdate(user,recorder);
		}
		assertEquals(Arrays.asList("onSuccess","onSuccess","onSuccess","onError","onError","onError",
				"onFailed","onFailed","onFailed"),recorder.calls);
		// Only the first round of three requests is checked for path and credentials. The other
		// six stay unread in the server's queue.
		for(String path:new String[] {"register","login","update"}) {
			RecordedRequest request=next();
			assertEquals("/matchpro/"+path,request.getPath());
			JSONObject json=JSONObject.parseObject(request.getBody().readUtf8());
			assertEquals("alice",json.getString("username"));
			assertEquals("secret",json.getString("password"));
		}
		recorder.calls.clear();
		// An unknown code, and then a refused connection once the server is shut down, both must
		// end in onBadLink: three calls each, six in all.
		for(int i=0;i<3;++i) server.enqueue(new MockResponse().setBody("WHAT;unknown"));
		manager.doRegister(user,recorder);
		manager.doLogin(user,recorder);
		manager.doUpdate(user,recorder);
		server.shutdown();
		manager.doRegister(user,recorder);
		manager.doLogin(user,recorder);
		manager.doUpdate(user,recorder);
		assertEquals(Collections.nCopies(6,"onBadLink"),recorder.calls);
	}

	@Test
	public void uploadsImagesShrunkToFit() throws Exception {
		String jpg=image("wide.jpg",400,300).getPath();
		String png=image("tall.png",300,600).getPath();
		// The first empty reply answers the imagesql record and the second answers the multipart
		// upload, the order in which next() reads them below.
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse());
		assertTrue(ImgManager.doUpload(Arrays.asList(jpg,png),"alice",new UpLoadAdapter()));
		JSONObject sql=JSONObject.parseObject(next().getBody().readUtf8());
		assertEquals("alice",sql.getString("username"));
		assertEquals(jpg+";"+png,sql.getString("filenames"));
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()),sql.getString("date"));
		RecordedRequest images=next();
		assertEquals("/matchpro/image",images.getPath());
		String body=images.getBody().readUtf8();
		// Each part is named "image" and carries only the file name, without its folder. Its
		// content type follows the extension.
		assertTrue(body.contains("form-data; name=\"image\"; filename=\"wide.jpg\"\r\nContent-Type: image/jpeg"));
		assertTrue(body.contains("form-data; name=\"image\"; filename=\"tall.png\"\r\nContent-Type: image/png"));
		BufferedImage wide=ImageIO.read(new File(jpg));
		BufferedImage tall=ImageIO.read(new File(png));
		// The files on disk are overwritten with scaled copies. 400x300 becomes 200x150 (factor
		// 1/2) and 300x600 becomes 100x200 (factor 1/3), each fitted into 200x200 with its aspect
		// ratio kept.
		assertEquals(Arrays.asList(200,150,100,200),
				Arrays.asList(wide.getWidth(),wide.getHeight(),tall.getWidth(),tall.getHeight()));

		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse());
		String jpeg=image("one.jpeg",400,300).getPath();
		// Single-path overload with a null adapter. The assertion below expects one.jpeg to keep
		// its width of 400, unlike the list upload above.
		assertTrue(ImgManager.doUpload(jpeg,"bob",null));
		assertEquals(jpeg,JSONObject.parseObject(next().getBody().readUtf8()).getString("filenames"));
		assertTrue(next().getBody().readUtf8().contains("filename=\"one.jpeg\"\r\nContent-Type: image/jpeg"));
		assertEquals(400,ImageIO.read(new File(jpeg)).getWidth());
	}

	@Test
	public void refusesFilesOtherThanJpgJpegPng() throws Exception {
		String text=temp.newFile("notes.txt").getPath();
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse());
		// Both calls return false, yet each still sends its imagesql record first. The 500 ms wait
		// for a further request then shows that no image upload followed.
		assertFalse(ImgManager.doUpload(text,"alice",null));
		assertFalse(ImgManager.doUpload(new ArrayList<String>(),"alice",null));
		assertEquals("/matchpro/imagesql",next().getPath());
		assertEquals("/matchpro/imagesql",next().getPath());
		assertNull(server.takeRequest(500,TimeUnit.MILLISECONDS));
	}

	@Test
	public void sharesAPostWithItsImagesNamedWithoutFolders() throws Exception {
		PostInfo post=new PostInfo();
		post.setTitle("title");
		post.setContent("content");
		post.setUsername("alice");
		post.setTime("2026-12-12 10:00:00");
		post.setImg_num(2);
		// The paths include the temporary folder, but both the upload and the share JSON must
		// carry only "a.jpg" and "b.png".
		post.setImgs(new ArrayList<>(Arrays.asList(image("a.jpg",10,10).getPath(),image("b.png",10,10).getPath())));
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse());
		// Images go first to /matchpro/image, then the post goes to /matchpro/share, which is the
		// order next() reads them in.
		assertTrue(new ShareManager().sendPost(post));
		RecordedRequest images=next();
		assertEquals("/matchpro/image",images.getPath());
		String body=images.getBody().readUtf8();
		assertTrue(body.contains("filename=\"a.jpg\"")&&body.contains("filename=\"b.png\""));
		RecordedRequest share=next();
		assertEquals("/matchpro/share",share.getPath());
		JSONObject json=JSONObject.parseObject(share.getBody().readUtf8());
		assertEquals("post",json.getString("action"));
		assertEquals("a.jpg;b.png",json.getString("img_urls"));
		PostInfo read=new PostInfo(json);
		assertEquals(Arrays.asList("a.jpg","b.png"),read.getImgs());
		assertEquals(Arrays.asList("title","content","alice","2026-12-12 10:00:00",2),
				Arrays.asList(read.getTitle(),read.getContent(),read.getUsername(),read.getTime(),read.getImg_num()));
	}

	@Test
	public void browsingDownloadsTheSmallImagesInTheBackground() throws Exception {
		// Uses ShareManagerTest's database helpers, so this test also needs the matchpro database.
		// With a count of 1 the post's day is 1%9+1 = 2, which is why the URLs below contain
		// 20261202.
		ShareManagerTest.sql("truncate posts");
		ShareManagerTest.insertPosts(1,"a.jpg;b.png");
		answerWithPath();
		ShareManager manager=new ShareManager();
		manager.rewind();
		File folder=temp.newFolder();
		ArrayList<PostInfo> posts=manager.nextPostBatch(folder);
		assertEquals(Arrays.asList("a.jpg","b.png"),posts.get(0).getImgs());
		// The images download in the background, so this polls transfer_over every 50 ms, for at
		// most 5 seconds.
		for(int i=0;i<100&&!manager.transfer_over;++i) Thread.sleep(50);
		assertTrue(manager.transfer_over);
		assertTrue(manager.transfer_flags[0]);
		assertEquals("/small-image-path/20261202/small_a.jpg",new String(Files.readAllBytes(new File(folder,"small_a.jpg").toPath())));
		assertEquals("/small-image-path/20261202/small_b.png",new String(Files.readAllBytes(new File(folder,"small_b.png").toPath())));
	}

	@Test
	public void fetchesImagesIntoTheFolderOnly() throws Exception {
		PostInfo post=new PostInfo();
		post.setTime("2026-12-01 10:00:00");
		post.setImg_num(2);
		post.setImgs(new ArrayList<>(Arrays.asList("a.jpg","../evil.jpg")));
		File folder=temp.newFolder();
		// First round: a 404 for a.jpg must leave no file in the folder.
		server.enqueue(new MockResponse().setResponseCode(404));
		new ShareManager().getImage4Post(folder,post,false);
		assertFalse(new File(folder,"a.jpg").exists());
		answerWithPath();
		new ShareManager().getImage4Post(folder,post,false);
		assertEquals("/image-path/20261201/a.jpg",new String(Files.readAllBytes(new File(folder,"a.jpg").toPath())));
		assertFalse(new File(temp.getRoot(),"evil.jpg").exists());
		// Two requests over both calls, with a.jpg written in the second, show that "../evil.jpg"
		// is never fetched. The check on the root above shows nothing was written outside the
		// folder.
		assertEquals(2,server.getRequestCount());
		post.setImgs(new ArrayList<>(Arrays.asList("a.jpg")));
		// With true, the small variant is fetched from small-image-path and saved with a small_
		// prefix.
		new ShareManager().getImage4Post(folder,post,true);
		assertEquals("/small-image-path/20261201/small_a.jpg",new String(Files.readAllBytes(new File(folder,"small_a.jpg").toPath())));
	}
}
