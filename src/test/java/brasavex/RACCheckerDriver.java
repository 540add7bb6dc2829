package brasavex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helper run in a child JVM: starts RACChecker with the given arguments, prints every screen that offers
 * buttons as one line "SCREEN title | text [button]...", and clicks the buttons named on standard input.
 * -Dneeded.gbytes=N raises the free disk space the checker asks for.
 */
public class RACCheckerDriver
{
	public static void main(String[] args) throws Exception
	{
		if (System.getProperty("needed.gbytes") != null)
		{
			Field needed = RACChecker.class.getDeclaredField("neededFreeDiskSpaceForBackup");
			needed.setAccessible(true);
			needed.setLong(null, Long.getLong("needed.gbytes"));
		}
		Thread screens = new Thread(() -> {
			String last = "";
			while (true)
			{
				String screen = onEventThread(null);
				if (!screen.equals(last) && screen.contains("[")) System.out.println("SCREEN " + screen);
				last = screen;
				try { Thread.sleep(100); } catch (InterruptedException ex) { return; }
			}
		});
		screens.setDaemon(true);
		screens.start();
		RACChecker.main(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String button; (button = in.readLine()) != null;) onEventThread(button);
	}

	/** Reads the visible screen, and clicks the button with the text click when it is not null. */
	private static String onEventThread(String click)
	{
		StringBuilder screen = new StringBuilder();
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				for (Frame frame : Frame.getFrames())
				{
					if (frame.isVisible()) read(frame, screen, click);
				}
			});
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return screen.toString();
	}

	private static void read(Component component, StringBuilder screen, String click)
	{
		if (component instanceof JLabel) screen.append(((JLabel) component).getText()).append(" | ");
		if (component instanceof JTextComponent) screen.append(((JTextComponent) component).getText().replace('\n', ' '));
		if (component instanceof AbstractButton && !"".equals(((AbstractButton) component).getText()))
		{
			AbstractButton button = (AbstractButton) component;
			screen.append(" [").append(button.getText()).append("]");
			if (button.getText().equals(click)) SwingUtilities.invokeLater(button::doClick);
		}
		if (component instanceof Container)
		{
			for (Component child : ((Container) component).getComponents()) read(child, screen, click);
		}
	}
}
