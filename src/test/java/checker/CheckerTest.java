/*
 * Runs checker.Checker in a child JVM on install folders built by Install, then checks what it
 * leaves on disk and in updater.log. Each test prepares wow.zip, tmp_basics packages or system
 * properties and runs the checker to its end. It then reads files back, using properties to parse
 * key=value files such as versions.dat and updater.info.
 */
package checker;

import static checker.Install.entries;
import static checker.Install.read;
import static checker.Install.zip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckerTest
{
	@TempDir
	Path dir;

	private Path root() throws Exception
	{
		return Install.layout(dir.resolve("rac"));
	}

	private String runChecker(Path root, String... command) throws Exception
	{
		// The main class goes after the options, so runChecker(root, "-Dx=1") runs java with -Dx=1
		// followed by checker.Checker.
		String[] line = new String[command.length + 1];
		System.arraycopy(command, 0, line, 0, command.length);
		line[command.length] = "checker.Checker";
		return Install.start(root, "", line).exit();
	}

	static Properties properties(Path file) throws Exception
	{
		Properties p = new Properties();
		// try-with-resources closes the file stream once load has read it.
		try (FileInputStream in = new FileInputStream(file.toFile()))
		{
			p.load(in);
		}
		return p;
	}

	@Test
	void newZipReplacesWowZipAndItsUpdaterIsStarted() throws Exception
	{
		Path root = root();
		// The real updater moves to wow.zip.new and wow.zip becomes a zip without it. The updater
		// can start only if the checker first replaces wow.zip with the new file.
		byte[] updater = Files.readAllBytes(root.resolve("wow.zip"));
		Files.move(root.resolve("wow.zip"), root.resolve("wow.zip.new"));
		Files.write(root.resolve("wow.zip"), zip(entries("old.txt", "old")));

		String output = Install.start(root, "", "checker.Checker", "A=1").exit();

		assertTrue(output.contains("updater.Updater started {myargsA=1}"), output);
		assertFalse(Files.exists(root.resolve("wow.zip.new")));
		assertArrayEquals(updater, Files.readAllBytes(root.resolve("wow.zip")));
		String log = read(root.resolve("updater.log"));
		assertTrue(log.contains("execute Checker on") && log.contains("end execute Checker on"), log);
	}

	@Test
	void startClassMissingFromTheZipIsLoggedAndTheCheckerEnds() throws Exception
	{
		Path root = root();
		// checker.start_class names a class that wow.zip lacks, so the updater must not start, the
		// error is logged, and the checker still writes its end line.
		String output = runChecker(root, "-Dchecker.start_class=updater.Missing");

		assertFalse(output.contains("updater.Updater started"), output);
		String log = read(root.resolve("updater.log"));
		assertTrue(log.contains("error Start Updater  java.lang.ClassNotFoundException: updater.Missing"), log);
		assertTrue(log.contains("end execute Checker on"), log);

		// A checker.config ahead on the class path names the start class and is read from the
		// resources folder.
		Path config = Files.createDirectories(dir.resolve("resources/checker")).resolve("checker.config");
		Files.writeString(config, "oldFile=wow.zip\nnewFile=wow.zip.new\nclass=updater.Configured\n");
		Install.start(root, dir.resolve("resources") + File.pathSeparator, "checker.Checker").exit();
		log = read(root.resolve("updater.log"));
		assertTrue(log.contains("error Start Updater  java.lang.ClassNotFoundException: updater.Configured"), log);
	}

	@Test
	void startFileIsRecordedInUpdaterProperties() throws Exception
	{
		Path root = root();
		Files.writeString(root.resolve("updater.properties"), "kept=1\n");
		// updater.start_file is written into the existing updater.properties, and its other keys
		// must survive.
		runChecker(root, "-Dupdater.start_file=start.exe");

		Properties p = properties(root.resolve("updater.properties"));
		assertEquals("start.exe", p.getProperty("updater.start_file"));
		assertEquals("1", p.getProperty("kept"));
	}

	@Test
	void updateInfoCommandsLandInsideTheInstallFolder() throws Exception
	{
		Path root = root();
		Files.createDirectories(root.resolve("app"));
		Files.createDirectories(root.resolve("conf"));
		Files.writeString(root.resolve("app/exists.txt"), "old");
		Files.writeString(root.resolve("conf/second.txt"), "old");
		Files.writeString(root.resolve("copy_src.txt"), "copied");
		Files.writeString(root.resolve("gone.txt"), "x");
		// join(div.zip,base.zip) merges div into base: a takes div's 3, b comes from div, and
		// div.zip is deleted.
		Files.write(root.resolve("base.zip"), zip(entries("a", "1")));
		Files.write(root.resolve("div.zip"), zip(entries("a", "3", "b", "2")));
		Files.writeString(root.resolve("app.properties"), "keep=1\nold=1\nchange=a\n");
		// extract_ifnotexisting keeps an existing target. extract_onlyifexisting overwrites its
		// third path when that exists, otherwise it writes its second. basic_system/ stands for
		// the install root.
		String info = String.join("\n", "extract(files/a.txt,app/a.txt)", "extract_ifnotexisting(files/a.txt,app/exists.txt)",
			"extract_ifnotexisting(files/a.txt,app/missing.txt)", "extract_onlyifexisting(files/a.txt,first/one.txt,conf/second.txt)",
			"extract_onlyifexisting(files/a.txt,first/two.txt,conf/absent.txt)", "copy(copy_src.txt,copy_dst.txt)",
			"delete(basic_system/gone.txt)", "join(div.zip,base.zip)", "addproperty(app.properties,added,yes)",
			"changeproperty(app.properties,change,b)", "removeproperty(app.properties,old)", "html(notes.html)", "version(2.5)");
		Files.createDirectories(root.resolve("tmp_basics"));
		Files.write(root.resolve("tmp_basics/updater_1.zip"), zip(entries("update_install/update_info.txt", info, "files/a.txt", "A")));

		runChecker(root);

		assertEquals("A", read(root.resolve("app/a.txt")));
		assertEquals("old", read(root.resolve("app/exists.txt")));
		assertEquals("A", read(root.resolve("app/missing.txt")));
		assertEquals("A", read(root.resolve("conf/second.txt")));
		assertFalse(Files.exists(root.resolve("first/one.txt")));
		assertEquals("A", read(root.resolve("first/two.txt")));
		assertEquals("copied", read(root.resolve("copy_dst.txt")));
		assertFalse(Files.exists(root.resolve("gone.txt")));
		assertFalse(Files.exists(root.resolve("div.zip")));
		try (ZipFile base = new ZipFile(root.resolve("base.zip").toFile()))
		{
			assertEquals("3", new String(base.getInputStream(base.getEntry("a")).readAllBytes()));
			assertEquals("2", new String(base.getInputStream(base.getEntry("b")).readAllBytes()));
		}
		Properties p = properties(root.resolve("app.properties"));
		assertEquals("1", p.getProperty("keep"));
		assertEquals("yes", p.getProperty("added"));
		assertEquals("b", p.getProperty("change"));
		assertFalse(p.containsKey("old"));
		assertEquals("2.5", properties(root.resolve("versions.dat")).getProperty("updater"));
		assertFalse(Files.exists(root.resolve("tmp_basics/updater_1.zip")));
		// updater.info keys each extracted file by its relative path.
		assertTrue(properties(root.resolve("updater.info")).containsKey("app/a.txt"));
		assertTrue(read(root.resolve("updater.log")).contains("execute Checker on"));
		// Only rac may be in the temp folder, so no command wrote outside the install root.
		try (var beside = Files.list(dir))
		{
			assertEquals(1, beside.count(), "files written beside the install folder");
		}
	}

	@Test
	void packagesWithoutUpdateInfoAreExtractedWholeWithinTheFolder() throws Exception
	{
		Path root = root();
		Path basics = Files.createDirectories(root.resolve("tmp_basics"));
		// Packages: one without update_info.txt, two pointing outside the folder, one with the
		// .no_extract suffix, and one whose first command is unknown.
		Files.write(basics.resolve("updater_plain.zip"), zip(entries("update_install/readme.txt", "r", "plain/", "", "plain/p.txt", "P", "deep/d.txt", "D")));
		Files.write(basics.resolve("updater_evil.zip"), zip(entries("../x", "evil")));
		Files.write(basics.resolve("updater_out.zip"), zip(entries("update_install/update_info.txt", "extract(a.txt,../y)", "a.txt", "a")));
		Files.write(basics.resolve("updater_skip.zip.no_extract"), zip(entries("skip.txt", "s")));
		Files.write(basics.resolve("updater_bad.zip"), zip(entries("update_install/update_info.txt", "bogus(1)\nextract(a.txt,late.txt)", "a.txt", "a")));

		runChecker(root);

		assertEquals("P", read(root.resolve("plain/p.txt")));
		// A package extracted whole does not bring its update_install folder into the root.
		assertFalse(Files.exists(root.resolve("update_install")));
		assertFalse(Files.exists(dir.resolve("x")));
		assertFalse(Files.exists(dir.resolve("y")));
		assertTrue(Files.exists(basics.resolve("updater_evil.zip")) && Files.exists(basics.resolve("updater_out.zip")), "failed packages are kept");
		assertEquals("D", read(root.resolve("deep/d.txt")));
		assertTrue(Files.exists(basics.resolve("updater_skip.zip.no_extract")));
		assertFalse(Files.exists(root.resolve("skip.txt")));
		assertFalse(Files.exists(root.resolve("late.txt")));
		assertTrue(read(root.resolve("updater.log")).contains("Error in line 0"));
		assertFalse(Files.exists(basics.resolve("updater_plain.zip")));
	}

	@Test
	void customCodeIsHandedTheChecker() throws Exception
	{
		Path root = root();
		Files.writeString(root.resolve("app.properties"), "");
		Files.createDirectories(root.resolve("tmp_basics"));
		// custom.Custom is absent from the test class path, so the checker must load it from the
		// extracted jar and call startCustomCode with itself.
		Files.write(root.resolve("tmp_basics/updater_custom.zip"),
			zip(entries("update_install/update_info.txt", "execute(lib/custom.jar,custom.Custom.class)", "lib/custom.jar", Install.customJar())));

		runChecker(root);

		assertEquals("done", properties(root.resolve("app.properties")).getProperty("custom"));
		// No custom.jar is left in the install root after the call.
		assertFalse(Files.exists(root.resolve("custom.jar")));
	}
}
