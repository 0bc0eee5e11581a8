/*
 * Runs BootLoader.main in this process, waits after a garbage collection, then prints one line:
 * any exception thrown, followed by the title, label texts and progress values of every visible
 * frame. LauncherTest reads that line as its result.
 */
package cn.zalrerix.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * 测试用：在子进程中运行BootLoader.main，垃圾回收后报告仍显示的窗口（标题和文字）。
 * 
 */
public class Probe {

	public static void main(String[] args) throws Exception {
		StringBuilder report = new StringBuilder("窗口：");
		try {
			BootLoader.main(args);
		} catch (Throwable t) {
			report.append("异常 ").append(t);
		}
		System.gc();
		// Gives windows opened during startup half a second to settle before they are listed.
		Thread.sleep(500);
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible()) {
				report.append('[').append(frame.getTitle());
				texts(frame, report);
				report.append(']');
			}
		}
		// Writes straight to standard output in UTF-8, which matches LauncherTest's UTF-8 reader
		// whatever the platform's default encoding.
		new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8").println(report);
	}

	/**
	 * Walks the components depth first; a JLabel is reported before the generic Container branch,
	 * so its own children are never visited.
	 */
	private static void texts(Container container, StringBuilder report) {
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel) {
				report.append(' ').append(((JLabel) c).getText());
			} else if (c instanceof JProgressBar) {
				report.append(" 进度").append(((JProgressBar) c).getValue());
			} else if (c instanceof Container) {
				texts((Container) c, report);
			}
		}
	}
}
