/*
 * Exposes the checker's file, zip and property operations to custom code, which receives it in
 * startCustomCode(IChecker). Every operation returns a boolean for success, except getStringArray
 * and executeCustomCode.
 */
package checker;

import java.util.zip.ZipFile;

/**
 * The checker as custom code sees it: execute(jar,Class) hands it to startCustomCode(IChecker).
 */
public interface IChecker
{
	public boolean join(String sourceFile, String targetFile);

	/**
	 * The tests pass an absolute path built from updater.root_dir, and the key then appears in
	 * that properties file.
	 */
	public boolean addProperty(String propertyFile, String propertyName, String propertyValue);

	public boolean changeProperty(String propertyFile, String propertyName, String propertyValue);

	public boolean removeProperty(String propertyFile, String propertyName);

	public boolean extract_file(ZipFile inZip, String sourceFile, String targetFile, boolean overwrite);

	public String[] getStringArray(String value, String tokens);

	public boolean delete(String file);

	public boolean copy(String source, String destination, boolean overwrite, boolean comment_if_blocked, long size);

	public void executeCustomCode(String packageName, String className);
}
