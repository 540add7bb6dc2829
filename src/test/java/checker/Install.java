package checker;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Test helper: lays out install folders from stubs/, builds packages and starts the programs in a child JVM
 * with the install folder as working directory, as a user starts them.
 */
public class Install
{
	public static final Path PROJECT = Paths.get("").toAbsolutePath();
	private static byte[] wowZip;

	/** Lays out root as stubs/make-install.sh does: wow.zip holding the stand-in, rollback.exe, backup.exclude. */
	public static Path layout(Path root) throws Exception
	{
		Files.createDirectories(root);
		Files.write(root.resolve("wow.zip"), wowZip());
		Files.copy(PROJECT.resolve("stubs/rollback.exe"), root.resolve("rollback.exe"), StandardCopyOption.COPY_ATTRIBUTES);
		Files.copy(PROJECT.resolve("src/main/install/backup.exclude"), root.resolve("backup.exclude"));
		return root;
	}

	public static synchronized byte[] wowZip() throws Exception
	{
		if (wowZip == null) wowZip = zip(compile(PROJECT.resolve("stubs/updater/Updater.java")));
		return wowZip;
	}

	/** A jar holding the class custom.Custom, which is not on the test class path and calls the checker it is handed. */
	public static byte[] customJar() throws Exception
	{
		Path source = Files.createTempDirectory("custom").resolve("Custom.java");
		Files.writeString(source, "package custom; public class Custom { public void startCustomCode(checker.IChecker c) { "
			+ "c.addProperty(System.getProperty(\"updater.root_dir\") + \"/app.properties\", \"custom\", \"done\"); } }");
		return zip(compile(source));
	}

	private static Map<String, byte[]> compile(Path source) throws Exception
	{
		Path out = Files.createTempDirectory("classes");
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(),
			"-cp", PROJECT.resolve("target/classes").toString(), source.toString());
		assertTrue(rc == 0, "could not compile " + source);
		Map<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
		try (Stream<Path> files = Files.walk(out))
		{
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				classes.put(out.relativize(p).toString(), Files.readAllBytes(p));
		}
		return classes;
	}

	/** Entries from name, content pairs; a content is a String or a byte[]. */
	public static Map<String, byte[]> entries(Object... nameAndContent)
	{
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		for (int i = 0; i < nameAndContent.length; i += 2)
		{
			Object content = nameAndContent[i + 1];
			entries.put((String) nameAndContent[i], content instanceof byte[] ? (byte[]) content : ((String) content).getBytes());
		}
		return entries;
	}

	public static byte[] zip(Map<String, byte[]> entries) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes))
		{
			for (Map.Entry<String, byte[]> entry : entries.entrySet())
			{
				zos.putNextEntry(new ZipEntry(entry.getKey()));
				zos.write(entry.getValue());
			}
		}
		return bytes.toByteArray();
	}

	public static String read(Path file) throws IOException
	{
		return Files.exists(file) ? Files.readString(file) : "";
	}

	/** Starts java with -Dupdater.root_dir=root in root; classpath goes before the project's classes, command holds options, main class and arguments. */
	public static Run start(Path root, String classpath, String... command) throws IOException
	{
		List<String> line = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-Dupdater.root_dir=" + root, "-cp", classpath + PROJECT.resolve("target/test-classes") + File.pathSeparator + PROJECT.resolve("target/classes")));
		line.addAll(Arrays.asList(command));
		return new Run(new ProcessBuilder(line).directory(root.toFile()).redirectErrorStream(true).start());
	}

	public static class Run implements AutoCloseable
	{
		private final Process process;
		private final StringBuffer output = new StringBuffer();
		private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

		Run(Process process)
		{
			this.process = process;
			Thread reader = new Thread(() -> {
				try (BufferedReader r = process.inputReader())
				{
					for (String line; (line = r.readLine()) != null;)
					{
						output.append(line).append('\n');
						lines.add(line);
					}
				} catch (IOException ex) {}
			});
			reader.setDaemon(true);
			reader.start();
		}

		/** Waits for the next line of output that contains text and returns it. */
		public String await(String text) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 60000;
			for (long left; (left = end - System.currentTimeMillis()) > 0;)
			{
				String line = lines.poll(left, TimeUnit.MILLISECONDS);
				if (line != null && line.contains(text)) return line;
			}
			return fail("no line with '" + text + "' in:\n" + output);
		}

		/** Asks the test driver to click the button with this text. */
		public void click(String button) throws IOException
		{
			process.getOutputStream().write((button + "\n").getBytes());
			process.getOutputStream().flush();
		}

		public String exit() throws InterruptedException
		{
			assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running:\n" + output);
			assertTrue(process.exitValue() == 0, "exit code " + process.exitValue() + ":\n" + output);
			return output.toString();
		}

		public void close() throws InterruptedException
		{
			process.destroyForcibly().waitFor();
		}
	}
}
