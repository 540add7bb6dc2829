/*
 * Runs brasavex.RACChecker in a child JVM on install folders built by Install, then checks files,
 * logs and the screens the driver prints. pending lays an update under tmpRAC as three byte parts,
 * an info list of their lengths, and versions_newest.dat. Each test breaks one piece or one
 * precondition, then checks which buttons the screen offers and what is left on disk. Headless
 * runs cover the path without a pending update and the packages in tmp_basics. Driver runs cover
 * the update, backup, space and recovery screens, with buttons clicked through standard input.
 */
package brasavex;

import static checker.Install.entries;
import static checker.Install.read;
import static checker.Install.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import checker.Install;
import checker.Install.Run;

class RACCheckerTest
{
	/**
	 * The timestamp part of this folder name reappears in the screen text as Update:20260101_1200.
	 */
	private static final String UPDATE = "tmpRAC/20260101_1200";

	/**
	 * A fresh folder for each test; listing it reveals anything written beside the install
	 * folders.
	 */
	@TempDir
	Path dir;

	private Path root() throws Exception
	{
		return root("rac");
	}

	/** An install folder with app.txt "old". */
	private Path root(String name) throws Exception
	{
		// Each name gets its own folder, so the cases of one test share no parts, backups or logs.
		Path root = Install.layout(dir.resolve(name));
		Files.writeString(root.resolve("app.txt"), "old");
		return root;
	}

	/** An update that changes app.txt, adds added.txt and brings the module module.zip. */
	private static Map<String, byte[]> update(byte[] module)
	{
		// pre_versions.dat must match versions_newest.dat, as the "other versions" case shows. The
		// module zip goes to tmp_modules, where the silent updater run installs it.
		return entries("pre_versions.dat", "app=1.0\n", "app.txt", "new", "added.txt", "added", "tmp_modules/module.zip", module);
	}

	private static byte[] module() throws Exception
	{
		return zip(entries("module/", "", "module/m.txt", "m"));
	}

	/** Lays the update into UPDATE as three parts with their info list, and versions_newest.dat beside it. */
	private static void pending(Path root, Map<String, byte[]> entries) throws Exception
	{
		byte[] zip = zip(entries);
		// The parts and the info list are named after the lower-case hex SHA-1 of the whole zip,
		// so flipping one byte of a part breaks the match.
		String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip));
		Path folder = Files.createDirectories(root.resolve(UPDATE));
		StringBuilder info = new StringBuilder();
		// The last part takes the remainder. For a 1000-byte zip, third is 333, the parts cover
		// 0-333, 333-666 and 666-1000, and the list reads 1:333;2:333;3:334;.
		for (int i = 0, third = zip.length / 3; i < 3; i++)
		{
			byte[] part = Arrays.copyOfRange(zip, i * third, i == 2 ? zip.length : (i + 1) * third);
			Files.write(folder.resolve(sha1 + "_update_" + (i + 1)), part);
			info.append(i + 1).append(':').append(part.length).append(';');
		}
		Files.writeString(folder.resolve(sha1 + "_update_info"), info);
		// Same content as pre_versions.dat, so the version check passes unless a case rewrites it.
		Files.writeString(root.resolve("versions_newest.dat"), "app=1.0\n");
	}

	private static Path part(Path root, String suffix) throws Exception
	{
		try (Stream<Path> files = Files.list(root.resolve(UPDATE)))
		{
			return files.filter(f -> f.toString().endsWith(suffix)).findFirst().get();
		}
	}

	private static Run driver(Path root, String... options) throws Exception
	{
		// JVM options must come before the main class, so driver(root, "-Dneeded.gbytes=100000")
		// puts that option ahead of brasavex.RACCheckerDriver.
		String[] command = Arrays.copyOf(options, options.length + 1);
		command[options.length] = "brasavex.RACCheckerDriver";
		return Install.start(root, "", command);
	}

	@Test
	void withoutPendingUpdateTheProgramIsStartedWithoutWindow() throws Exception
	{
		Path root = root();
		// With no update folder the checker goes straight to the updater, and A=1 reaches it as
		// myargsA.
		String output = Install.start(root, "", "-Djava.awt.headless=true", "brasavex.RACChecker", "A=1").exit();

		assertTrue(output.contains("updater.Updater started {myargsA=1}"), output);
		String log = read(root.resolve("updater.log"));
		assertTrue(log.contains("execute RACChecker on") && log.contains("end execute RACChecker on"), log);

		// This checker.config sits on the class path ahead of the project's classes and names a
		// class that wow.zip lacks, so the ClassNotFoundException proves the file was read.
		Path config = Files.createDirectories(dir.resolve("resources/brasavex")).resolve("checker.config");
		Files.writeString(config, "oldFile=wow.zip\nnewFile=wow.zip.new\nclass=updater.Configured\n");
		Install.start(root, dir.resolve("resources") + File.pathSeparator, "-Djava.awt.headless=true", "brasavex.RACChecker").exit();
		log = read(root.resolve("updater.log"));
		assertTrue(log.contains("error Start Updater  java.lang.ClassNotFoundException: updater.Configured"), log);
	}

	@Test
	void updaterPackageCommandsAndCustomCodeLandInsideTheFolder() throws Exception
	{
		Path root = root();
		Files.writeString(root.resolve("app.properties"), "");
		Files.writeString(root.resolve("gone.txt"), "x");
		// The packages: one runs commands and custom code, one targets ../y outside the folder,
		// and one has no update_info.txt and is extracted whole.
		String info = "extract(files/a.txt,app/a.txt)\ndelete(basic_system/gone.txt)\naddproperty(app.properties,added,yes)\n"
			+ "version(3.0)\nexecute(lib/custom.jar,custom.Custom.class)";
		Files.createDirectories(root.resolve("tmp_basics"));
		Files.write(root.resolve("tmp_basics/updater_2.zip"),
			zip(entries("update_install/update_info.txt", info, "files/a.txt", "A", "lib/custom.jar", Install.customJar())));
		Files.write(root.resolve("tmp_basics/updater_3.zip"), zip(entries("update_install/update_info.txt", "extract(a.txt,../y)", "a.txt", "a")));
		Files.write(root.resolve("tmp_basics/updater_4.zip"), zip(entries("deep/d.txt", "D")));

		Install.start(root, "", "-Djava.awt.headless=true", "brasavex.RACChecker").exit();

		assertEquals("A", read(root.resolve("app/a.txt")));
		assertFalse(Files.exists(root.resolve("gone.txt")));
		String properties = read(root.resolve("app.properties"));
		assertTrue(properties.contains("added=yes") && properties.contains("custom=done"), properties);
		assertTrue(read(root.resolve("versions.dat")).contains("updater=3.0"));
		assertFalse(Files.exists(root.resolve("custom.jar")));
		// A package that ran through is deleted, while one with a failed command stays.
		assertFalse(Files.exists(root.resolve("tmp_basics/updater_2.zip")));
		assertTrue(Files.exists(root.resolve("tmp_basics/updater_3.zip")), "a failed package is kept");
		assertEquals("D", read(root.resolve("deep/d.txt")));
		// Only the rac folder may exist here; anything else was written outside the install
		// folder.
		try (Stream<Path> beside = Files.list(dir))
		{
			assertEquals(1, beside.count(), "files written beside the install folder");
		}
	}

	@Test
	void pendingUpdateIsJoinedCheckedBackedUpAndInstalled() throws Exception
	{
		Path root = root();
		// Three old backups exist, and after the new one only three may remain, so 20200101_0000
		// must be gone.
		for (String old : new String[] {"20200101_0000", "20200102_0000", "20200103_0000"})
			Files.createDirectories(root.resolve("BACKUP/" + old));
		pending(root, update(module()));

		// The updater is awaited first in silent mode, which installs the module, then in
		// no_silent mode. Closing the Run kills the process.
		try (Run run = Install.start(root, "", "brasavex.RACChecker"))
		{
			run.await("updater.Updater started {myargsMODE=silent}");
			run.await("updater.Updater started {myargsMODE=no_silent}");
		}

		assertEquals("new", read(root.resolve("app.txt")));
		assertEquals("added", read(root.resolve("added.txt")));
		assertEquals("m", read(root.resolve("module/m.txt")));
		assertFalse(Files.exists(root.resolve(UPDATE)));
		// The new backup sorts last after the 2020 names. It must hold the old app.txt but neither
		// BACKUP nor tmpRAC.
		String[] backups = root.resolve("BACKUP").toFile().list();
		Arrays.sort(backups);
		assertEquals(3, backups.length, Arrays.toString(backups));
		assertEquals("20200102_0000", backups[0]);
		assertTrue(backups[2].matches("\\d{8}_\\d{4}"), backups[2]);
		Path backup = root.resolve("BACKUP/" + backups[2]);
		assertEquals("old", read(backup.resolve("app.txt")));
		assertFalse(Files.exists(backup.resolve("BACKUP")));
		assertFalse(Files.exists(backup.resolve("tmpRAC")));
		assertFalse(read(root.resolve("updater.log")).contains("Stream closed"));
	}

	@Test
	void incompleteOrMismatchedUpdateOffersOnlyCloseWhichStartsWithoutUpdate() throws Exception
	{
		// Each case breaks the update in one way, and all must end on the not-complete screen
		// offering Close only.
		String[] cases = {"missing part", "wrong length", "wrong sha1", "other versions", "merge write fails", "unterminated list"};
		for (String c : cases)
		{
			Path root = root(c.replace(' ', '_'));
			pending(root, update(module()));
			if (c.equals("missing part")) Files.delete(part(root, "_2"));
			if (c.equals("wrong length")) Files.write(part(root, "_3"), new byte[] {1}, StandardOpenOption.APPEND);
			if (c.equals("wrong sha1"))
			{
				byte[] first = Files.readAllBytes(part(root, "_1"));
				first[first.length - 1] ^= 1;
				Files.write(part(root, "_1"), first);
			}
			if (c.equals("other versions")) Files.writeString(root.resolve("versions_newest.dat"), "app=0.9\n");
			Path info = part(root, "_info");
			// A directory at the path of the _tmpmerged file makes writing the joined parts fail.
			if (c.equals("merge write fails")) Files.createDirectories(info.resolveSibling(info.getFileName().toString().replace("_info", "_tmpmerged/x")));
			// Dropping the trailing semicolon leaves the last entry unterminated, as in
			// 1:333;2:333;3:334.
			if (c.equals("unterminated list")) Files.writeString(info, read(info).replaceAll(";$", ""));

			try (Run run = driver(root))
			{
				String screen = run.await("SCREEN");
				assertTrue(screen.contains("Update not complete! Update:20260101_1200"), c + ": " + screen);
				assertTrue(screen.endsWith("[Close]"), c + ": " + screen);
				run.click("Close");
				// Close starts the updater with no myargs, printed as {}.
				assertEquals("updater.Updater started {}", run.await("updater.Updater started"), c);
			}
			assertEquals("old", read(root.resolve("app.txt")), c);
			// In these two cases the parts and info list must still exist after Close.
			if (c.startsWith("merge") || c.startsWith("unterminated")) assertTrue(Files.exists(info) && Files.exists(part(root, "_3")), c + ": parts kept");
		}
	}

	@Test
	void backupSpaceAndCorruptUpdateScreensOfferRetry() throws Exception
	{
		Path root = root();
		pending(root, update(module()));
		// Without backup.exclude the backup fails and Retry is offered. Restoring the file and
		// clicking Retry lets the update reach the normal updater start.
		Files.delete(root.resolve("backup.exclude"));
		try (Run run = driver(root))
		{
			assertTrue(run.await("SCREEN").endsWith("[Close] [Retry]"));
			assertTrue(read(root.resolve("updater.log")).contains("Backup was not successfull"));
			Files.copy(Install.PROJECT.resolve("src/main/install/backup.exclude"), root.resolve("backup.exclude"));
			run.click("Retry");
			run.await("updater.Updater started {myargsMODE=no_silent}");
		}
		assertEquals("new", read(root.resolve("app.txt")));

		root = root("link");
		pending(root, update(module()));
		// A symbolic link to a missing file also makes the backup fail.
		Files.createSymbolicLink(root.resolve("dangling"), root.resolve("missing"));
		try (Run run = driver(root))
		{
			assertTrue(run.await("SCREEN").endsWith("[Close] [Retry]"));
			assertTrue(read(root.resolve("updater.log")).contains("Backup was not successfull"));
		}

		root = root("space");
		pending(root, update(module()));
		try (Run run = driver(root, "-Dneeded.gbytes=100000"))
		{
			String screen = run.await("SCREEN");
			// Free space is given in whole GBytes by dividing by 1024 three times; for example,
			// 53687091200 bytes give 50.
			long free = new File(root.toString()).getFreeSpace() / 1024 / 1024 / 1024;
			assertTrue(screen.contains("needed GBytes    : 100000 available GBytes  : " + free), screen);
			assertTrue(screen.endsWith("[Close] [Retry]"), screen);
		}

		root = root("corrupt");
		Map<String, byte[]> entries = update(module());
		// An entry named ../x would land beside the install folder, so extracting the main zip
		// must fail and leave no x there.
		entries.put("../x", "outside".getBytes());
		pending(root, entries);
		try (Run run = driver(root))
		{
			assertTrue(run.await("SCREEN").endsWith("[Close] [Retry]"));
			assertTrue(read(root.resolve("updater.log")).contains("extractMainZipFile was not successfull"));
		}
		assertFalse(Files.exists(dir.resolve("x")));
	}

	@Test
	void failedUpdateScreenCloseAsksForRecoveryAndExits() throws Exception
	{
		Path root = root();
		// The module is not a zip, so the silent updater run cannot install it and the update
		// counts as failed.
		pending(root, update("broken".getBytes()));
		try (Run run = driver(root))
		{
			String screen = run.await("SCREEN");
			assertTrue(screen.contains("need a recovery") && screen.endsWith("[Close] [Start]"), screen);
			run.click("Close");
			// exit asserts code 0, and need_rollback.dat must remain.
			run.exit();
		}
		assertTrue(Files.exists(root.resolve("need_rollback.dat")));
	}

	@Test
	void recoveryScreenAtStartRunsRollbackOrCloses() throws Exception
	{
		// The install folder name holds a space.
		Path root = root("install folder");
		Files.writeString(root.resolve("need_rollback.dat"), "");
		for (String backup : new String[] {"20200101_0000", "20200102_0000"})
		{
			Files.createDirectories(root.resolve("BACKUP/" + backup));
			Files.writeString(root.resolve("BACKUP/" + backup + "/app.txt"), backup);
		}
		try (Run run = driver(root))
		{
			assertTrue(run.await("SCREEN").endsWith("[Close] [Start]"));
			run.click("Close");
			run.exit();
		}
		// Close changes nothing: the old app.txt and the marker stay.
		assertEquals("old", read(root.resolve("app.txt")));
		assertTrue(Files.exists(root.resolve("need_rollback.dat")));

		try (Run run = driver(root))
		{
			assertTrue(run.await("SCREEN").contains("need a recovery"));
			run.click("Start");
			run.exit();
		}
		// The rollback may still run after the driver exits, so this polls up to 10 s (100 × 100
		// ms). The newest backup, 20200102_0000, then supplies app.txt.
		for (int i = 0; i < 100 && Files.exists(root.resolve("need_rollback.dat")); i++) Thread.sleep(100);
		assertFalse(Files.exists(root.resolve("need_rollback.dat")));
		assertEquals("20200102_0000", read(root.resolve("app.txt")));
	}

	@Test
	void windowTextsComeFromCheckerPropertiesWithBuiltInFallback() throws Exception
	{
		Path root = root();
		Files.writeString(root.resolve("need_rollback.dat"), "");
		Path resources = Files.createDirectories(dir.resolve("resources/brasavex"));
		// Only title and closeButtonText are given, so the message text falls back to the built-in
		// one and Start keeps its name.
		Files.writeString(resources.resolve("checker.properties"), "title=Recovery test\ncloseButtonText=Quit\n");
		try (Run run = Install.start(root, dir.resolve("resources") + File.pathSeparator, "brasavex.RACCheckerDriver"))
		{
			String screen = run.await("SCREEN");
			assertTrue(screen.startsWith("SCREEN Recovery test | An error has occurred"), screen);
			assertTrue(screen.endsWith("[Quit] [Start]"), screen);
		}
	}

	@Test
	void moduleCountSkipsWhatIsBelowAnExcludedName() throws Exception
	{
		Path root = root();
		Path data = Files.createDirectories(root.resolve("data/sub"));
		Files.writeString(data.resolve("b.txt"), "b");
		Files.writeString(root.resolve("data/a.txt"), "a");
		Files.createDirectories(root.resolve("data/BACKUP/old"));
		Files.writeString(root.resolve("data/BACKUP/old/x.txt"), "x");
		// The checker runs in this JVM, so the root is set as a system property here.
		System.setProperty("updater.root_dir", root.toString());

		RACChecker checker = new RACChecker();
		// BACKUP/old/x.txt lies below the excluded name BACKUP and must not add to the 4.
		assertEquals(4, checker.getModuleCountMax(root.resolve("data").toFile()));
		// Creating the checker starts a run. This waits up to 10 s for its end line so the
		// temporary folder is not deleted under it.
		for (int i = 0; i < 100 && !read(root.resolve("updater.log")).contains("end execute RACChecker"); i++) Thread.sleep(100);
	}
}
