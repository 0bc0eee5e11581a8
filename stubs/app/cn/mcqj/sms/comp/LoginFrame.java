// 替身：被启动的应用程序（外部代码，此处不可得）。只有启动器调用的成员：
// 公开的无参构造方法和 runFrame()，后者打开一个小窗口。stubs/update-server.sh 把它打成 sms.jar。
package cn.mcqj.sms.comp;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class LoginFrame {

	public void runFrame() {
		JFrame frame = new JFrame("LoginFrame");
		frame.getContentPane().add(new JLabel("应用程序已启动（替身）", SwingConstants.CENTER));
		frame.setSize(300, 120);
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
