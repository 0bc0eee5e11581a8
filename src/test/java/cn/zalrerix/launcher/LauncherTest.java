/*
 * Runs the launcher end to end as a user would. Each test gets a fresh install folder and a local
 * HTTP server for update files. It starts Probe in a child Java process with that folder as its
 * working directory, then compares the single report line Probe prints. buildApp compiles the
 * LoginFrame stub once and keeps its jar bytes; serve and install place those bytes in the served
 * zip or in the install folder. tearDown stops the server and kills every launched process.
 */
package cn.zalrerix.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpServer;

/**
 * 像用户一样在新的安装目录中启动启动器（子进程，经Probe），更新服务器由本测试的HTTP服务代替，
 * 被启动的应用程序是stubs/app中的替身。
 * 
 */
public class LauncherTest {
	/**
	 * What Probe reports for the stub's window: its title, then its label text.
	 */
	private static final String APP = "[LoginFrame 应用程序已启动（替身）]";
	@ClassRule
	public static TemporaryFolder shared = new TemporaryFolder();
	private static byte[] appJar;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(120);
	/**
	 * Synchronized because the HTTP handler records requests on server threads while the test
	 * thread reads them.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds every child started in a test, because a launched application keeps running until it
	 * is killed.
	 */
	private final List<Process> processes = new ArrayList<Process>();
	private HttpServer server;
	private File served;
	private File home;

	@BeforeClass
	public static void buildApp() throws IOException {
		File classes = shared.newFolder();
		String source = "stubs/app/cn/mcqj/sms/comp/LoginFrame.java";
		// The compiler returns 0 on success; the source path is relative to the working directory
		// of the test run.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), source));
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar)) {
			out.putNextEntry(new ZipEntry("cn/mcqj/sms/comp/LoginFrame.class"));
			out.write(Files.readAllBytes(new File(classes, "cn/mcqj/sms/comp/LoginFrame.class").toPath()));
		}
		appJar = jar.toByteArray();
	}

	@Before
	public void setUp() throws IOException {
		served = tmp.newFolder("served");
		home = tmp.newFolder("home");
		// Port 0 lets the system pick a free port, which setUp then writes into the config.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(served, exchange.getRequestURI().getPath());
			// Only the last path segment is recorded, so the tests compare plain names such as
			// "sms-2.zip".
			requests.add(file.getName());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				// -1 sends a 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		Files.copy(Paths.get("config.properties"), new File(home, "config.properties").toPath());
		// Points the copied config's server address at this run's port; later writeConfig calls
		// edit the result further.
		writeConfig("127.0.0.1:8000", "127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void tearDown() throws InterruptedException {
		server.stop(0);
		stopLaunchers();
	}

	@Test
	public void updatesFromServerAndStartsNewVersion() throws Exception {
		serve("2");
		assertEquals("窗口：" + APP, launch());
		assertEquals("2", read("version.txt"));
		assertTrue(requests.contains("sms-2.zip"));
		// The downloaded zip must be gone from temp, the "../outside.txt" entry must not land in
		// the parent of home, and a non-ASCII entry name must survive extraction.
		assertFalse(new File(home, "temp/sms-2.zip").exists());
		assertFalse("跳过目录外的条目", new File(tmp.getRoot(), "outside.txt").exists());
		assertTrue("中文文件名不变", new File(home, "说明.txt").exists());
		assertFalse("配置文件已加密", read("config.properties").contains("executeMainClass"));

		// 第二次启动从加密的配置文件读到同样的设置
		stopLaunchers();
		serve("3");
		assertEquals("窗口：" + APP, launch());
		assertEquals("3", read("version.txt"));
	}

	@Test
	public void missingUpdateFileStartsVersionInFolder() throws Exception {
		serve("2");
		// update.properties still names sms-2.zip, so the launcher gets a 404 and must fall back
		// to the installed version 1.
		new File(served, "sms-2.zip").delete();
		install("1", "sms.jar");
		assertEquals("窗口：" + APP, launch());
		assertEquals("1", read("version.txt"));
	}

	@Test
	public void folderClasspathLoadsItsJars() throws Exception {
		// Swaps the jar entry in the classpath for a folder, so the app jar has to be found inside
		// lib.
		writeConfig("${SMS_HOME}/sms.jar", "${SMS_HOME}/lib");
		serve("2");
		new File(home, "lib").mkdir();
		install("2", "lib/sms.jar");
		assertEquals("窗口：" + APP, launch());
	}

	@Test
	public void severalClasspathEntriesAllLoad() throws Exception {
		// other.jar is never created, so a missing first entry must not stop sms.jar from loading.
		writeConfig("${SMS_HOME}/sms.jar", "${SMS_HOME}/other.jar;${SMS_HOME}/sms.jar");
		serve("2");
		install("2", "sms.jar");
		assertEquals("窗口：" + APP, launch());
	}

	@Test
	public void upToDateStartsAndSecondStartExits() throws Exception {
		serve("2");
		install("2", "sms.jar");
		assertEquals("窗口：" + APP, launch()); // 第一个实例已做过垃圾回收，仍在运行
		// A bare "窗口：" means no visible frame, that is, the second instance exited without showing
		// a window.
		assertEquals("窗口：", launch());
		// 已是最新版本，不下载；第二次启动不访问服务器
		assertEquals(Collections.singletonList("update.properties"), requests);
	}

	@Test
	public void unreachableServerShowsMessage() throws Exception {
		// With the server stopped, the launcher's own error window must show its title, message
		// and progress value.
		server.stop(0);
		String title = ResourceBundle.getBundle("cn/zalrerix/launcher/Bundle").getString("title.init");
		String report = launch();
		assertTrue(report, report.startsWith("窗口：[" + title + " 程序无法检查最新版本的程序，无法运行，需要联系技术人员进行解决。 进度"));
	}

	@Test
	public void missingMainClassShowsMessage() throws Exception {
		// Renames the configured main class so that loading cn.mcqj.sms.comp.Missing fails.
		writeConfig("LoginFrame", "Missing");
		serve("2");
		install("2", "sms.jar");
		String report = launch();
		assertTrue(report, report.contains(" 程序异常：cn.mcqj.sms.comp.Missing，无法继续执行"));
	}

	private void writeConfig(String target, String replacement) throws IOException {
		// Reads the current home config rather than the original, so repeated calls compound.
		Files.write(new File(home, "config.properties").toPath(), read("config.properties").replace(target, replacement).getBytes(UTF_8));
	}

	/** 服务器提供版本version：zip中有sms.jar、version.txt、一个中文名的文件和一个指向目录外的条目 */
	private void serve(String version) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(served, "sms-" + version + ".zip").toPath()))) {
			zip.putNextEntry(new ZipEntry("sms.jar"));
			zip.write(appJar);
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(version.getBytes(UTF_8));
			// Both entries are empty: one checks that a non-ASCII name is kept, the other that an
			// entry escaping the target folder is skipped.
			zip.putNextEntry(new ZipEntry("说明.txt"));
			zip.putNextEntry(new ZipEntry("../outside.txt"));
		}
		// The update descriptor names the latest version and the zip file that holds it.
		Files.write(new File(served, "update.properties").toPath(),
				("lastVersion=" + version + "\nzipFile=sms-" + version + ".zip\n").getBytes(UTF_8));
	}

	private void install(String version, String jar) throws IOException {
		Files.write(new File(home, "version.txt").toPath(), version.getBytes(UTF_8));
		// jar may include a subfolder, such as "lib/sms.jar", which must already exist.
		Files.write(new File(home, jar).toPath(), appJar);
	}

	private String read(String name) throws IOException {
		// trim drops trailing newlines, so version checks compare bare values.
		return new String(Files.readAllBytes(new File(home, name).toPath()), UTF_8).trim();
	}

	private void stopLaunchers() throws InterruptedException {
		for (Process p : processes) {
			// Waiting makes sure each process has ended before the next launch or before the
			// temporary folders are removed.
			p.destroyForcibly().waitFor();
		}
	}

	/** 在安装目录中启动，返回启动后仍显示的窗口 */
	private String launch() throws Exception {
		// Puts the folders of both main and test classes on the child's classpath, so it can run
		// both BootLoader and Probe.
		String classpath = new File(BootLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ new File(Probe.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, Probe.class.getName());
		// Each child's stderr goes to its own numbered log under the temporary root.
		Process process = pb.directory(home).redirectError(new File(tmp.getRoot(), "launcher" + processes.size() + ".log")).start();
		processes.add(process);
		// Blocks until Probe prints its single line; the 120-second Timeout rule ends a test that
		// hangs here.
		return new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8)).readLine();
	}
}
