/*
 * Single-instance launcher. It first takes an exclusive lock on ems.lock in the working directory
 * and returns quietly if another process already holds it. It then shows the version-check window
 * and runs its check. Only when the check returns true does it build a class loader over the
 * configured classpath, with this class's loader as parent, and create the configured entry class
 * by reflection. It then calls that class's no-argument runFrame method and closes the window.
 * Each launch failure is logged and shown in the window's status text rather than rethrown.
 */
package cn.zalrerix.launcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 引导程序：检测本地版本，更新程序包括更新本地版本；启动应用程序。使用单独的loader加载更新包
 * 
 */
public class BootLoader {
	private static final Logger log = LogManager.getLogger(BootLoader.class);
	//锁须在程序运行期间一直被引用，否则垃圾回收后文件被关闭，锁随之释放
	private static FileLock flock;

	/**
	 * 启动系统方法
	 * @param args
	 * @throws InterruptedException
	 */
	public static void main(String[] args) throws InterruptedException {
	
	
		 try{
		//java加锁文件只有在jvm退出时才释放。所以打开一个lock文件，如果已被锁定说明程序已启动
			 RandomAccessFile rmFile=new RandomAccessFile("ems.lock", "rw");
			 FileChannel lockfc=rmFile.getChannel();
			 // tryLock does not wait: it returns null when another process holds an overlapping
			 // lock, which is taken to mean a copy is already running.
			 flock=lockfc.tryLock();
		
			 if(flock==null){
				 return;
			 }
			
		}catch(FileNotFoundException e){
			// When the lock file cannot be opened or locked, startup carries on without the
			// single-instance guard.
			log.log(Level.INFO,"锁文件找不到");
		}catch(IOException e){
			log.log(Level.INFO,"锁文件io异常");
		}  
		log.log(Level.INFO,"111111");
		//检测版本号，并更新
		VersionChecker checker = new VersionChecker();
		checker.setVisible(true);
		boolean checked = checker.checkVersion(); //检测版本，包括更新
		
		//启动应用软件，加载软件入口类并调用其runFrame方法来运行软件
		//创建loader需要一个parent，使用启动系统的类加载器
		if(checked){
			Thread.sleep(1000);
			
			// The entry class name and classpath come from the shared Config, which ConfigHandler
			// fills on first use.
			String executeMainClass = ConfigHandler.getConfig().getExecuteMainClass();
			Class<?> cla;
			try {
				// The classpath was already expanded and given platform separators by
				// ConfigHandler, which LoadPackageUtils relies on when it splits on
				// File.pathSeparator.
				LoadPackageUtils loader = new LoadPackageUtils(ConfigHandler.getConfig().getClasspath(),BootLoader.class.getClassLoader());
				cla = loader.getClassLoader().loadClass(executeMainClass);
				// newInstance needs an accessible no-argument constructor; otherwise
				// InstantiationException or IllegalAccessException reaches the catches below.
				Object instance = cla.newInstance();
				Method m = cla.getMethod("runFrame");
				// The window is hidden only after runFrame returns; if runFrame throws, the cause
				// arrives wrapped in InvocationTargetException and the window stays up with the
				// message.
				m.invoke(instance);
				checker.setVisible(false); //隐藏检测版本窗口
				checker.dispose();
				checker = null;
			} catch (ClassNotFoundException e) {
				log.log(Level.SEVERE, e.getLocalizedMessage(),e);
				checker.setStatusText("程序异常："+e.getLocalizedMessage()+"，无法继续执行，请联系技术人员进行解决。");
			} catch (SecurityException e) {
				log.log(Level.SEVERE, e.getLocalizedMessage(),e);
				checker.setStatusText("程序异常："+e.getLocalizedMessage()+"，无法继续执行，请联系技术人员进行解决。");
			} catch (NoSuchMethodException e) {
				log.log(Level.SEVERE, e.getLocalizedMessage(),e);
				checker.setStatusText("程序异常："+e.getLocalizedMessage()+"，无法继续执行，请联系技术人员进行解决。");
			} catch (IllegalArgumentException e) {
				log.log(Level.SEVERE, e.getLocalizedMessage(),e);
				checker.setStatusText("程序异常："+e.getLocalizedMessage()+"，无法继续执行，请联系技术人员进行解决。");
			} catch (IllegalAccessException e) {
				log.log(Level.SEVERE, e.getLocalizedMessage(),e);
				checker.setStatusText("程序异常："+e.getLocalizedMessage()+"，无法继续执行，请联系技术人员进行解决。");
			} catch (InvocationTargetException e) {
				log.log(Level.SEVERE, e.getLocalizedMessage(),e);
				checker.setStatusText("程序异常："+e.getLocalizedMessage()+"，无法继续执行，请联系技术人员进行解决。");
			} catch (InstantiationException e) {
				log.log(Level.SEVERE, e.getLocalizedMessage(),e);
				checker.setStatusText("程序异常："+e.getLocalizedMessage()+"，无法继续执行，请联系技术人员进行解决。");
			}
			
		} else {
			//检测版本窗口显示信息
			log.log(Level.SEVERE, "程序无法检查最新版本的程序，无法运行，需要联系技术人员进行解决。");
			// The window is left open so the message can be read; main then returns without
			// launching anything.
			checker.setStatusText("程序无法检查最新版本的程序，无法运行，需要联系技术人员进行解决。");
			
		}
		
	}
}
