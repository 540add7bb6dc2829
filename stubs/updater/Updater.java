/*
 * Stand-in for updater.Updater, the outside program that checker.Checker and brasavex.RACChecker
 * load from wow.zip and start; not the real program. It prints one line naming itself and the
 * myargs* system properties it was handed. In silent mode (myargsMODE=silent, as RACChecker starts
 * it after extracting an update) it installs every zip in <root>/tmp_modules into <root> and sets
 * updateSuccessful to true only when all of them installed.
 */
package updater;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Updater
{

	public Updater()
	{
		TreeMap<String, String> myargs = new TreeMap<String, String>();
		for (String name : System.getProperties().stringPropertyNames())
		{
			if (name.startsWith("myargs")) myargs.put(name, System.getProperty(name));
		}
		System.out.println("updater.Updater started " + myargs);

		if (!"silent".equals(System.getProperty("myargsMODE"))) return;
		File root = new File(System.getProperty("updater.root_dir"));
		File[] modules = new File(root, "tmp_modules").listFiles();
		boolean allInstalled = true;
		for (int i = 0; modules != null && i < modules.length; i++)
		{
			if (modules[i].getName().endsWith(".zip")) allInstalled &= install(modules[i], root);
		}
		System.setProperty("updateSuccessful", String.valueOf(allInstalled));
	}

	private boolean install(File module, File root)
	{
		try (ZipFile zip = new ZipFile(module))
		{
			String rootPath = root.getCanonicalPath() + File.separator;
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
			{
				ZipEntry entry = entries.nextElement();
				File target = new File(root, entry.getName());
				if (!target.getCanonicalPath().startsWith(rootPath)) throw new Exception("entry outside of root: " + entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream is = zip.getInputStream(entry))
				{
					Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			System.out.println("updater.Updater installed " + module.getName());
			return true;
		} catch (Exception ex)
		{
			System.out.println("updater.Updater could not install " + module.getName() + ": " + ex);
			return false;
		}
	}
}
