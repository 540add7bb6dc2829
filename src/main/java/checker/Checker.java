/*
 * Runs an update launch in one pass, all from the constructor. It unpacks the updater archives
 * waiting in root_dir/tmp_basics and brings a replacement archive into place. It then loads a
 * start class from that archive and any listed jars, and constructs it. For each archive,
 * getZipSizeAndReadUpdateInfo must run before extract, because it stores that archive's
 * instruction lines in workFiles under the zip's name and extract looks them up there.
 * updateStatus is loaded from versions.dat, may be changed by a "version" instruction, and is
 * written back afterwards. Progress and errors go to root_dir/updater.log through setLogText.
 */
package checker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Checker implements IChecker
{
	
	/**
	 * Prefix for every path built below. If the updater.root_dir property is unset, this becomes
	 * null, and the concatenated paths then start with the text "null".
	 */
	private String root_dir = "";
	/**
	 * Maps ZipFile.getName() of an updater archive to a Vector of its instruction lines; an empty
	 * Vector makes extract unpack the whole archive instead.
	 */
	Hashtable workFiles = new Hashtable();
	/**
	 * Holds version entries read from versions.dat in the working directory, not under root_dir;
	 * replaced by an empty Properties when that file is missing.
	 */
	Properties updateStatus;

  public Checker()
  {

  	// The system properties read here steer the flow: checker.start_class replaces the configured
  	// class, and checker.load_zip_file replaces the archive the class loader reads.
  	root_dir = System.getProperty("updater.root_dir");
  	String start_class = System.getProperty("checker.start_class","");
  	String load_zipFile = System.getProperty("checker.load_zip_file","");
  	String start_file = System.getProperty("updater.start_file","");
  	long currentTime = System.currentTimeMillis();
		Date date = new Date(currentTime);
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  	setLogText("");
  	setLogText("====================================================================================");
  	setLogText("execute Checker on :   " + sdf.format(date));
  	setLogText("");

  	// ----------------------------------------------  extract updater
  	extractUpdater();
		

  	// ---------------------------------------------- write engravements to updater.properties file
  	
  	if ( !"".equals(start_file)  )  addProperty(root_dir + "/updater.properties", "updater.start_file", start_file);
  	

  	// Empty until checker.config supplies them; an empty old or new name later stops the
  	// constructor before anything is launched.
  	String _oldFile = "";
  	String _newFile = "";
  	String _class = "";
  	Vector jars = new Vector();
  	
  	try
  	{
  	  // The config is a classpath resource next to this class. When it is absent the stream is
  	  // null, the reader constructor throws, and the catch below installs the fallback names.
  	  BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("checker.config")));
  	  while (reader.ready()) 
  	  {
	  		// Lines are key=value; only the text up to a second '=' is kept as the value, so
	  		// values cannot contain '='. Lines with unknown keys are ignored.
	  		StringTokenizer token = new StringTokenizer(reader.readLine(), "=");
	  		if (token.hasMoreElements())
	  		{
	  			String tok = token.nextToken(); 
		  		if ("oldFile".equals(tok) ) {
		  			_oldFile = token.nextToken();
		  			continue;
		  		} 
		  		if ("newFile".equals(tok) ) {
		  			_newFile = token.nextToken();
		  			continue;
		  		} 
		  		if ("class".equals(tok) ) {
		  			_class = token.nextToken();
		  			continue;
		  		} 
		  		if ("jars".equals(tok) ) {
		  			String archives = token.nextToken();
		  			// Semicolon lists are cut piece by piece: "a.jar;b.jar" yields "a.jar", then
		  			// "b.jar", after which pos 12 exceeds the length 11 and the loop ends. A
		  			// trailing ';' adds one empty name.
		  			if (archives.indexOf(";") == -1) jars.add(archives);
		  			else {
		  				int pos = 0, pos1 = 0;
		  				while (pos <= archives.length())
		  				{
		  					pos1 = archives.indexOf(";", pos);
		  					if (pos1 ==-1) pos1 =  archives.length();
		  					jars.add(archives.substring(pos, pos1));
		  					pos = pos1 + 1;
		  				} 
		  			}
		  			continue;
		  		} 
	  		}
  	  	
  	  }	
  	  reader.close();
  	} catch (Exception ex)
  	{
			// Any exception while reading replaces all three values with these fallbacks, even
			// those already read from the file.
			_oldFile = "wow.zip";
			_newFile = "wow.zip.new";
			_class = "updater.Updater";
  	}

		
  	try {
  		// Returning here skips both the updater launch and the closing log lines.
  		if ("" .equals(_oldFile)) return;
    	if ("" .equals(_newFile)) return;
    	
    	// When a .new archive exists, the old archive is deleted and the new one renamed onto its
    	// name, so the launch below always opens the same file name.
    	File file = new File(_newFile);
    	if (file.exists())
    	{
    		File oldFile = new File(_oldFile);
    		if (oldFile.exists())
    		{
            // Delete file; check for success 
            if (!oldFile.delete()) 
                throw new IOException("Could not delete " + _oldFile);
    		}
    		
        // Rename file (or directory) 
        if (!file.renameTo(new File(_oldFile))) 
       		throw new IOException("Could not rename " + _newFile + " to " + _oldFile);
    	}
			// Reached only when no IOException occurred; after a failed delete or rename, _newFile
			// keeps the .new name and that file is loaded instead.
			_newFile = _oldFile; 
		} catch (IOException ex) 
		{
				ex.printStackTrace();
		}
		
		// starten des Updaters
  	try 
  	{
  		if (!"".equals(load_zipFile)) _newFile = load_zipFile;
  		File f = new File(_newFile);
      String path = "file:///" + f.getCanonicalPath().replace('\\','/');
      if (!"".equals(start_class)) _class = start_class;
      URL url = new URL(path);
      Vector urls = new Vector();
      urls.add(url);
      for (int i = 0; i < jars.size(); i++)
      {
      	File _f = new File((String)jars.get(i));
      	String _path = "file:///" + _f.getCanonicalPath().replace('\\','/');
      	System.out.println("_path " + _path);
      	urls.add(new URL(_path));
      }

			
      URLClassLoader classLoader = new URLClassLoader((URL[]) urls.toArray(new URL[0]));        
      // The class loader's parent is the system class loader, so classes on the launcher's own
      // classpath remain visible to the loaded code.
      Class appClass = classLoader.loadClass("".equals(_class) ? "updater.Updater":_class);
      Class[] types = new Class[] {};
      Object[] constrParams = new Object[] {};
      
      // Requires a public no-argument constructor; the loaded class does its work while being
      // constructed, and any failure is only logged.
      Constructor constr = appClass.getConstructor(types);
      constr.newInstance(constrParams);
  	} catch (Exception ex ) 
  	{
  	  setLogText("error Start Updater  " + ex.toString());
  	  ex.printStackTrace();
  	} 

  	  long currentTime_ = System.currentTimeMillis();
  	  Date date_ = new Date(currentTime_);
			setLogText("");
  	  setLogText("end execute Checker on :   " + sdf.format(date_));
  	  setLogText("====================================================================================");
	  	setLogText("");
		

  }

	public static void main(String[] args)
	{
	  try {
		  // Each argument key=value becomes system property "myargs"+key, with one leading '/'
		  // dropped: "/lang=de" sets myargslang to de, and "a=b=c" keeps only b.
		  for (int i=0; i<args.length; i++) 
		  {	        
		  	StringTokenizer token = new StringTokenizer(args[i], "=");
		  	// Arguments without a value, such as "flag", are skipped.
		  	if (token.countTokens() < 2) continue;
		  	String tok_1 = token.nextToken();
		  	String tok_2 = token.nextToken();
		  	if ("".equals(tok_1) || "".equals(tok_2) || tok_1 == null || tok_2 == null) continue;
		  	
		  	if (tok_1.startsWith("/")) 
		  		tok_1 = tok_1.substring(1, tok_1.length());
		  	System.setProperty("myargs"+tok_1, tok_2);
		  	
		  }
	  } catch (Exception e) {}
	  
		// All work happens in the constructor; the instance is not kept.
		new Checker();

	} 

	
	private void extractUpdater(){
		try
		{
				    
			// readVersionFile returns null both for a missing and for an unreadable versions.dat;
			// either way the run starts from empty version data.
			updateStatus = readVersionFile();
			if (updateStatus == null) updateStatus = new Properties();
	      File tmp_basics = new File(root_dir + "/tmp_basics");
	      if (tmp_basics.isDirectory()) {
	      	// list() yields null on an I/O error, which ends up in the outer catch and skips
	      	// writing versions.dat.
	      	String[] basic_list = tmp_basics.list();
	      	for ( int i = 0;i < basic_list.length;i++ )
	      	{
	      		
	      		try
	      		{
	      			
	      			// Only names starting with "updater" are processed; a ".no_extract" suffix
	      			// excludes an archive without renaming it away.
	      			if (!basic_list[i].endsWith(".no_extract") && basic_list[i].startsWith("updater"))
	      			{
	      			
	      				// Fills workFiles for this path; its return value is not used.
	      				getZipSizeAndReadUpdateInfo(root_dir + "/tmp_basics/" + basic_list[i]);
	      				// A failed extract keeps the archive in tmp_basics, because the exception
	      				// skips the delete; the next archive is still processed.
	      				if (!extract(root_dir + "/tmp_basics/" + basic_list[i],root_dir,true))
	      					throw new Exception("could not extract " + basic_list[i]);
	      				File delFile = new File(root_dir + "/tmp_basics/" + basic_list[i]);
	      				if (!delFile.delete()) 
	      					setLogText("Could not delete file" + delFile.getName());
	      				delFile = null;
	      			}
	      		} catch (Exception ex) {
	      			setLogText("error extractUpdater (extract_file) " + ex.toString());
	      		}
	      	}
	      }
	      
	      // Writes versions.dat only when updateStatus holds at least one entry.
	      writeUpdateFile();
				
			} catch (Exception ex) 
		  {
				setLogText("error extractUpdater " + ex.toString());
			}
						
		}
		
	
	private boolean extract(String sourceZip, String targetDirectory, boolean overwrite)
	{
			
		System.out.print(".extracting '" + sourceZip + "'");
		
		ZipFile zip = null;
		FileOutputStream os = null;
		try
		{
			zip = new ZipFile(sourceZip);
			
			// A missing workFiles entry gives null here, and the size call throws; the catch then
			// logs the failure and returns false.
			Vector work = (Vector)workFiles.get(zip.getName());
			if (work.size() != 0 ) 
  		{
  			for (int i = 0; i < work.size(); i++) 
  			{
  				String t = (String)work.get(i);
	  			// An instruction such as "extract(update_install/a.jar,lib/a.jar)" splits into the
	  			// command and its arguments. Spaces are not trimmed, so "a, b" yields " b".
	  			StringTokenizer token = new StringTokenizer(t, "(),");
	  			String tok = token.nextToken().toLowerCase();
	  			String[] paths = getStringArray(t, "(),");
	  			// Only path arguments are checked. For addproperty(cfg/app.properties,key,value),
	  			// pathCount is 2, so only the file name is tested. For copy(a,b), both a and b are
	  			// tested. For version and html, nothing is tested.
	  			int pathCount = tok.endsWith("property") ? 2 : ("version".equals(tok) || "html".equals(tok)) ? 1 : paths.length;
	  			for (int p = 1; p < pathCount && p < paths.length; p++)
	  				if (!isRelativeEntryName(paths[p])) throw new Exception("invalid entry name " + paths[p]);
	  			if ("extract".equals(tok)) {
	  				String source_file = token.nextToken();
	  				String target_file = token.nextToken();
	  			  // Every extraction target is recorded in updater.info before the write, even if
	  			  // the write then fails.
	  			  setNameToUpdateInfo(target_file);
	  			  if (!extract_file(zip, source_file, root_dir + "/" + target_file, true))
	  					throw new Exception("error extract " + t);
	  				continue;
	  			} 
	  			if ("extract_ifnotexisting".equals(tok) ) {
	  				String source_file = token.nextToken();
	  				String target_file = token.nextToken();
	  			  setNameToUpdateInfo(target_file); 
	  				File outFile = new File(root_dir + "/" + target_file);
	  				
	  			  if (!outFile.exists()) 
	  				{
	  			  	if (!extract_file(zip, source_file, root_dir + "/" + target_file, true))
	  						throw new Exception("error extract " + t);
	  					continue;
	  				} 
	  				continue;
	  			} 
	  			
	  			// The file is written to the second target when that target already exists, and
	  			// otherwise to the first target.
	  			if ("extract_onlyifexisting".equals(tok) ) {
	  				String source_file = token.nextToken();
	  				String first_target_file = token.nextToken();
	  				String second_target_file = token.nextToken();
	  			  setNameToUpdateInfo(first_target_file); 
	  			  setNameToUpdateInfo(second_target_file); 
	  				
	  				File outFile = new File(root_dir + "/" + second_target_file);
	  			  if (outFile.exists()) 
	  				{
	  			  	if (!extract_file(zip, source_file, root_dir + "/" + second_target_file, true))
	  						throw new Exception("error extract " + t);
	  				} else 
	  				{
	  			  	if (!extract_file(zip, source_file, root_dir + "/" + first_target_file, true))
	  						throw new Exception("error extract " + t);
	  				}
	  				continue;
	  			}
	  			
	  			
	  			if ("copy".equals(tok) ) {

	  				// A size of 10000 only sets the progress step to 400 bytes per dot. A blocked
	  				// destination fails here, because comment_if_blocked is false.
	  				if (!copy(root_dir + "/" + token.nextToken(),root_dir + "/" + token.nextToken(),true, false, 10000))
	  					throw new Exception("error copy " + t);
	  				continue;
	  			} 
	  			if ("delete".equals(tok) ) {

	  				String tmpToken = token.nextToken();
	  				int pos = 0;
	  				// A leading "basic_system/" (13 characters) or "updater/" (8 characters) is
	  				// removed, so "updater/lib/x.jar" deletes root_dir/lib/x.jar. A failed delete
	  				// is logged, but the run continues.
	  				if (tmpToken.startsWith("basic_system/")) pos = 13;
	  				else if (tmpToken.startsWith("updater/")) pos = 8;
	  				
	  				if (!delete(root_dir + "/" + tmpToken.substring(pos)))
          	  setLogText("could not delete the file " + t+". It is possible is now in use!");
	  				continue;
	  			} 
	  			if ("join".equals(tok) ) {
	  				String inFile = token.nextToken();
	  				String targetFile =  token.nextToken();
	  				// join deletes inFile itself on success, so this second delete finds nothing
	  				// in that case. The results of both calls are ignored.
	  				join(root_dir + "/" + inFile, root_dir + "/" + targetFile);
	  				delete(root_dir + "/" + inFile);
	  				continue;
	  			} 
	  			if ("addproperty".equals(tok) ) {
	  				// The property helpers' false results are ignored. A missing properties file
	  				// makes these commands do nothing.
	  				addProperty(root_dir + "/" + token.nextToken(), token.nextToken(), token.nextToken());
	  				continue;
	  			} 
	  			if ("changeproperty".equals(tok) ) {
	  				changeProperty(root_dir + "/" + token.nextToken(), token.nextToken(), token.nextToken());
	  				continue;
	  			} 
	  			if ("removeproperty".equals(tok) ) {
	  				removeProperty(root_dir + "/" + token.nextToken(), token.nextToken());
	  				continue;
	  			} 
	  			if ("execute".equals(tok) ) {
	  				String packagePath = token.nextToken();
	  				String className = token.nextToken();
	  				String packageName = "";
	  				// The last path segment names the local copy: "update_install/custom.jar" is
	  				// extracted to root_dir/custom.jar, run, and deleted again.
	  				StringTokenizer pack = new StringTokenizer(packagePath, "\\/", false);
	  				while (pack.hasMoreTokens()) {
	  					packageName = pack.nextToken();
	  				}
	  				extract_file(zip, packagePath, root_dir + "/" + packageName, true);
	  				executeCustomCode(packageName, className);
	  				delete(root_dir + "/" + packageName);
	  				continue;
	  			} 
	  			if ("html".equals(tok) ) continue;
	  			
	  			if ("version".equals(tok) ) {
	  				// The zip path is split at '.' and '\'. Each segment containing "updater"
	  				// consumes one more argument as the version. A path with two such segments
	  				// therefore needs two arguments, or the missing token throws and extraction
	  				// fails.
	  				StringTokenizer utoken = new StringTokenizer(zip.getName(), ".\\");
	  				String tok_tmp = "";
	  				while(utoken.hasMoreTokens()){
	  					tok_tmp = utoken.nextToken();
	  					if (tok_tmp.indexOf("updater")  != -1)
	  					{
	  						String tmp_tok = token.nextToken();
	  						updateStatus.setProperty("updater", tmp_tok);
	  						
	  						System.setProperty("updater_version", tmp_tok);
	  					}
	  				
	  				}
	  				continue;
	  			}
	  			
		
		  		// An unknown command stops the remaining instructions but still lets extract
		  		// report success.
		  		setLogText("Error in line " + i);
			  	break;
	  			
  			}
  		} else
			{
				Enumeration entries = zip.entries();
				while (entries.hasMoreElements())
				{
					ZipEntry entry = (ZipEntry)entries.nextElement();
										
					String name = entry.getName();
					// Entries under update_install hold instructions and are never unpacked.
					if (name.indexOf("update_install") != -1) continue;
					if (!isRelativeEntryName(name)) throw new Exception("invalid entry name " + name);
					File outFile = new File(targetDirectory+"/" + name);
					
					if (outFile.exists() && !outFile.isDirectory()) 
					{
						// Existing files are deleted before writing so that a failed delete is
						// reported rather than leaving a mix of old and new content.
						if (!overwrite) throw new Exception("overwriting file not allowed");
						else {
							if (!outFile.delete()) throw new Exception("could not delete file");
						}
					}
					if (entry.isDirectory()) 
					{
						File _dir = new File(targetDirectory+"/" + name); 
						if (!_dir.exists()) _dir.mkdirs();
						continue;	
					}
					
					InputStream is = zip.getInputStream(entry);
					int len;
					// Parent directories are created per file, because archives need not contain
					// directory entries.
					outFile.getParentFile().mkdirs();
					os = new FileOutputStream (targetDirectory+"/" + name);
					byte [] bytes = new byte[20000];
					while ((len =  is.read(bytes)) != -1) 
					{
						os.write(bytes,0, len);
					}
					is.close();
					os.close();
				}
				
			}
			zip.close();
			zip = null;
			System.out.println(".ok");
			return true;
		
		} catch (Exception ex)
		{
			// On failure the output stream and zip are closed here, and the error message is
			// logged.
			try
			{
			if (os != null) os.close();
			if (zip != null)
			{
				zip.close();
				zip = null;
			}
			} catch(Exception xe){}
			
			setLogText(ex.getMessage());
			return false;
		} 
	
	}
	
	/**
	 * Accepts only names that stay below the target directory. "lib/a.jar" passes. "/x", "\x",
	 * "C:/x", "../x" and "a/../b" fail. "a..b" passes, because only a whole ".." segment is
	 * rejected.
	 */
	private static boolean isRelativeEntryName(String name)
	{
		if (name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') != -1) return false;
		StringTokenizer parts = new StringTokenizer(name, "/\\");
		while (parts.hasMoreTokens())
		{
			if ("..".equals(parts.nextToken())) return false;
		}
		return true;
	}
	
	/**
	 * Merges sourceFile into targetFile through createZipFileRAM, with sourceFile's entries
	 * winning on equal names. The log label comes from the updater.join system property.
	 */
	public boolean join(String sourceFile, String targetFile)
	{
		
		boolean success = true;
		setLogText(System.getProperty("updater.join") + ":  " + targetFile);
		success &= createZipFileRAM(sourceFile,  targetFile);
		if (success) {
			File delFile = new File(sourceFile);
      if (!delFile.delete()) System.out.println("Could not delete file " + delFile.getName());
      delFile = null;
		}
		
		return success;
	}
	
	/**
	 * The file is loaded whole, changed, and stored again. The rewrite drops its original comments
	 * and ordering. A missing file makes the call return false without creating it.
	 */
	public boolean addProperty(String propertyFile, String propertyName, String propertyValue)
	{
		
		try
		{
			setLogText(System.getProperty("updater.addProperty") + ":  " + propertyName);
			FileInputStream fis = new FileInputStream(propertyFile);
			Properties p = new Properties();
			p.load(fis);
			fis.close();
			p.setProperty(propertyName, propertyValue);
			
			FileOutputStream fos = new FileOutputStream(propertyFile);
			p.store(fos, "");
			fos.close();

			return true;
		} catch (Exception ex)
		{
			return false;
		}
		                   
	}
	
	/**
	 * The key must already exist: removeProperty returns false for an absent key, so no value is
	 * added. Success rewrites the file twice.
	 */
	public boolean changeProperty(String propertyFile, String propertyName, String propertyValue)
	{
		
		try
		{
			if (!removeProperty(propertyFile, propertyName)) return false;
			if (!addProperty(propertyFile, propertyName, propertyValue)) return false;
			setLogText(System.getProperty("updater.changeProperty") + ":  " + propertyName);
			return true;
			
		} catch (Exception ex)
		{
			return false;
		}
		                      
	}

	/**
	 * Returns false and leaves the file untouched when it cannot be read or lacks the key.
	 */
	public boolean removeProperty(String propertyFile, String propertyName)
	{
		
		try
		{
			setLogText(System.getProperty("updater.removeProperty") + ":  " + propertyName);
			Properties p = new Properties();
			FileInputStream fis = new FileInputStream(propertyFile);
			p.load(fis);
			fis.close();
			if (!p.containsKey(propertyName)) return false;
				p.remove(propertyName);
			FileOutputStream fos = new FileOutputStream(propertyFile);
			p.store(fos, "");
			fos.close();
			return true;
			
		} catch (Exception ex)
		{
			return false;
		}
			
	}
	


	

		
		/**
		 * The entry must match sourceFile exactly. getEntry returns null for an unknown name, and
		 * the following isDirectory call throws, which makes the method return false.
		 */
		public boolean extract_file(ZipFile inZip, String sourceFile, String targetFile, boolean overwrite) 
		{
			InputStream is = null;
			FileOutputStream os = null;
			try
			{
				setLogText(System.getProperty("updater.extract") + ":  " + targetFile);
				ZipEntry entry = inZip.getEntry(sourceFile);
				
		  	File outFile = new File(targetFile);
		  	if (outFile.exists() && !outFile.isDirectory())
		  	{
		  			if (!overwrite)
		  					throw new Exception("overwriting file "+targetFile+" not allowed");
		  			if (!outFile.delete()) 
		  					throw new Exception("could not delete file  " +targetFile);
		  	}	
		  	// For a directory entry, the target path is created as a directory instead, and the
		  	// method still returns true.
		  	if (!entry.isDirectory()) 
		  	{
		  		File target_dir = new File(targetFile).getParentFile();
				  if (!target_dir.exists()) target_dir.mkdirs();
	 		  		
	  		  is = inZip.getInputStream(entry);
		  		int len;
		  		os=new FileOutputStream(targetFile,false);
	  			byte [] bytes = new byte[20000];
	  			while ((len = is.read(bytes)) != -1) 
	  			{
				  	os.write(bytes,0, len);
	  			}
	  			is.close();
	  		  os.close();	
	  		  return true;
	  		}
	  		File _dir = new File(targetFile);
				if (!_dir.exists()) _dir.mkdirs();
		  	
			} catch (Exception ex) 
		  {
				setLogText("extract_file:  " + ex.getMessage());
				return false;	
			} finally
			{
				try
				{
					is.close();
					os.close();
				} catch (Exception ex){}
			}
	  	return true;
  	
	}	
	
	
	/**
	 * Both archives are read fully into memory: first zipFileOld, then zipFileDiv, whose entries
	 * replace same-named ones. The result then overwrites zipFileOld. Directory entries are
	 * dropped, and output order follows Hashtable enumeration.
	 */
	private boolean createZipFileRAM(String zipFileDiv, String zipFileOld)
	{
		ZipFile zipFile1 = null, zipFile2 = null;
		ZipOutputStream zos = null;
	 
			
	  try
	  {
	  	System.out.print(".reassembling of '" + zipFileOld + "' with '" + zipFileDiv + "'");
	  	// collect the contents of both archives in memory, later entries replace earlier ones
	  	Hashtable hashFiles = new Hashtable();
	  	
	  	zipFile1 = new ZipFile(zipFileOld);
	  	zipFile2 = new ZipFile(zipFileDiv);
	  	
	  	Enumeration enumOfZipOld = zipFile1.entries();
	  	Enumeration enumOfZipDiv = zipFile2.entries();
	  	
	  	while (enumOfZipOld.hasMoreElements()) 
			{
	    	ZipEntry zipEntryOld = (ZipEntry) enumOfZipOld.nextElement();
				if (!zipEntryOld.isDirectory()) 
				{
					InputStream is = zipFile1.getInputStream(zipEntryOld);
					int len;
					byte [] bytes = new byte[100000];
					
					// Each array is sized from the entry's recorded size. ZipEntry.getSize returns
					// -1 when that size is unknown, which makes the allocation throw and the join
					// return false.
					byte [] fileContent = new byte[(int)zipEntryOld.getSize()];
					int tlen = 0;
					while ((len = is.read(bytes)) != -1) {
				     		System.arraycopy(bytes,0,fileContent,tlen,len);
				     		tlen += len;
					
					}
					is.close();
					hashFiles.put(zipEntryOld.getName(),fileContent);
				}
	  	}
	  	
	  	while (enumOfZipDiv.hasMoreElements()) 
			{
	    	ZipEntry zipEntryDiv = (ZipEntry) enumOfZipDiv.nextElement();
				if (!zipEntryDiv.isDirectory()) {
					InputStream is = zipFile2.getInputStream(zipEntryDiv);
						int len;
						byte [] bytes = new byte[100000];

						byte [] fileContent = new byte[(int)zipEntryDiv.getSize()];
						int tlen = 0;
					while ((len = is.read(bytes)) != -1) 
					{
		     		System.arraycopy(bytes,0,fileContent,tlen,len);
		     		tlen += len;
						
					}
					
					is.close();	
					hashFiles.put(zipEntryDiv.getName(),fileContent);
				}
	  	}
	    // Both inputs must be closed before zipFileOld is reopened for writing, since the output
	    // replaces the file that was just read.
	    zipFile1.close();
	    zipFile2.close();
	      				  				
		  zos = new ZipOutputStream(
	    	new FileOutputStream(zipFileOld));
			zos.setMethod(ZipOutputStream.DEFLATED);
	  String filename;
	  byte[] bytes;
    

	  Enumeration keys = hashFiles.keys();    
    while(keys.hasMoreElements())   {
      filename = (String)keys.nextElement();                         //get a filename
      bytes = (byte[])hashFiles.get(filename);                                  //get a byte[]
      zos.putNextEntry(new ZipEntry(filename));                       //create a new ZipEntry out of the filename
                                   //and add it to the file
      zos.write(bytes);                                                            //write the byte[] to the zos
      zos.flush();
    }
    zos.close();
 	System.out.println(".ok");
    return true;			
		} catch (Exception ex)
		{
			System.out.println(".failed ('" + ex.getMessage() + "')");
			ex.printStackTrace();
			try { zipFile1.close(); zipFile2.close(); zos.close(); } catch (Exception e) {}
			return false;
		} 
					
	    
  }
  
  private Properties readVersionFile()
  {
  		// Resolved against the working directory, like writeUpdateFile's output, so both refer to
  		// the same file.
  		File versionFile = new File("versions.dat");
	    if (!versionFile.exists())  return null;
	
	   try
	   { 
       Properties versions = new Properties();
       FileInputStream fis = new FileInputStream(versionFile);
       versions.load(fis);
       fis.close();
	     return versions;
	   } catch (Exception ex)
	   {
	   		ex.printStackTrace();
	   		return null;
	   }
  }

	private boolean writeUpdateFile() 
	{
		try
		{
			// Empty version data is not written. The thrown exception just turns into false, which
			// extractUpdater ignores.
			if(updateStatus.size() == 0) throw new Exception("no updates inserted");
			FileOutputStream fos = new FileOutputStream("versions.dat");
	    updateStatus.store(fos, "");
	    fos.close();
			return true;
		} catch (Exception ex)
		{
			return false;
		}
		
	}
	
	/**
	 * Delimiters are dropped and empty tokens collapse: "a,,b" with "," yields {"a","b"}. Null
	 * input yields an empty array.
	 */
	public String[] getStringArray(String value,  String tokens)
	{
		if (value == null || tokens == null) return new String[0];
		StringTokenizer tok = new StringTokenizer(value, tokens);
		int tokCount = tok.countTokens();
		String [] str = new String[tokCount];
		for (int i=0;i<tokCount;i++)
		{
			str[i] = tok.nextToken();
		}
		
		return str;
	}
	
	/**
	 * Returns false both for a missing file and for a failed delete; only the latter prints an
	 * error.
	 */
	public boolean delete(String file)
	{
		try
		{
			setLogText(System.getProperty("updater.delete") + ":  " + file);
			File _file = new File(file);
			if (!_file.exists()) return false;
			if (!_file.delete()) throw new Exception();
			return true;
		} catch (Exception ex) 
	  {
	  	System.out.println("error delete "+ex.toString());
			return false;
	  }
	}
	

	public boolean copy(String source, String destination, boolean overwrite, boolean comment_if_blocked, long size)
	{
		setLogText(System.getProperty("updater.copy") + ":  " + source);
			
			// size only sets the progress step: size/25 bytes per dot, or 1,000,000 when size is
			// -1. With size 0 the step is 0, nextStep never grows, and every read prints a dot.
			long step = (size !=-1) ? size / 25 : 1000000;
			long nextStep = 0;
			boolean file_commented = false;
			FileInputStream is = null;
			FileOutputStream os = null;
			
			try
			{
				File outFile = new File(destination);
				if (outFile.exists()) 
				{
					if (!overwrite) 
						throw new Exception("overwriting file not allowed");
					else 
					{
						if (!outFile.delete()) 
						{
							if (!comment_if_blocked) throw new Exception("could not delete file");
							else 
							{
								// A destination that cannot be deleted is written next to it with
								// a trailing '_'. For example, lib/a.jar becomes lib/a.jar_.
								destination += "_";
								file_commented = true;
								System.out.print("...blocked....");
							}
						}
					}
				}
				int len;
				is = new FileInputStream(source);
				os = new FileOutputStream (destination);		
				byte [] bytes = new byte[20000];
	      
	      int totalLen = 0;
				while ((len =  is.read(bytes)) != -1) 
				{
					os.write(bytes,0, len);	
					totalLen += len;
					if (totalLen>nextStep)
					{
						nextStep += step;
						System.out.print(".");
					}
				}
				is.close();
				os.flush();
				os.close();	
				if (file_commented) 
				{
					FileOutputStream updateFile = new FileOutputStream("update.todo");
					updateFile.write(("rename"+System.currentTimeMillis()+"="+destination+","+destination.substring(0,destination.length()-1)).getBytes());
					updateFile.close();
				}
				System.out.println(".ok");
				return true;
			} catch (Exception ex) 
		  {
	  	System.out.println(".failed ('" + ex.getMessage() + "')");
				try { is.close(); os.close(); } catch (Exception e) {}
				return false;
			}
	}	
	
	
	
	public void executeCustomCode(String packageName, String className) 
	{
		try 
		{
			setLogText(System.getProperty("updater.execute") + ":  " + className);
			File f = new File(root_dir + "/" + packageName);
			String path = "file:///" + f.getAbsolutePath();
			URL url = new URL(path);
			// The jar is loaded with this class's loader as parent, so the custom code sees the
			// same checker types as the Checker instance passed to it.
			URLClassLoader classLoader = new URLClassLoader(new URL[] {url}, this.getClass().getClassLoader());
			if (className.endsWith(".class"))
				className = className.substring(0,className.lastIndexOf("."));
			Class appClass = classLoader.loadClass(className);	
	    // The method's parameter types are this class's directly implemented interfaces, so
	    // startCustomCode must take exactly an IChecker. The class is instantiated through its
	    // no-argument constructor, and this Checker is passed in.
	    Method m = appClass.getMethod("startCustomCode", this.getClass().getInterfaces()); 
	    m.setAccessible(true); 
	    m.invoke(m.getDeclaringClass().newInstance(), this);
	    classLoader.close();
	   	            
	    
		} catch (Exception ex) 
		{
	  		// Failures are only printed, so the caller goes on to delete the jar either way.
	  		ex.printStackTrace();
	  }
		
	}

	
	/**
	 * Collects the lines of every entry whose lowercased name contains update_install and ends
	 * with update_info.txt. Literal "null" lines are skipped. Returns the line count when there
	 * are instructions, the entry count otherwise, and 0 on error.
	 */
	private int getZipSizeAndReadUpdateInfo(String path)
	{
 		Vector work = new Vector();
		ZipFile zip = null;
 		try
 		{
 			zip = new ZipFile(path);
 			Enumeration zipEntries = zip.entries();
 			
 			while (zipEntries.hasMoreElements())
			{
				ZipEntry _entry = (ZipEntry)zipEntries.nextElement();
				String name = _entry.getName().toLowerCase();
				if (name.indexOf("update_install") == -1) continue;
				if (!name.endsWith("update_info.txt")) continue;
				BufferedReader br = new BufferedReader(new InputStreamReader(zip.getInputStream(_entry)));
				while (br.ready())
				{
					String line = br.readLine();
					if (line != null && !"null".equals(line)) work.add(line);
				}
			}
			
			// Stored under zip.getName(), which is the path string passed in, so extract must open
			// the archive with the identical string to find the list.
			workFiles.put(zip.getName(),work);
			if (work.size() != 0 ) return work.size();
			else
				return zip.size();
			
 		} catch (Exception ex) 
 		{
 			setLogText("error getZipSizeAndReadUpdateInfo " + ex.toString());
	  } finally {
 			try
 			{
	  	zip.close();
	  	zip = null;
	  	} catch (Exception ex){}
 		
	  }
 		
	  return 0;
	}
	
	/**
	 * Opens the log in append mode for every message and writes CRLF line ends, encoding the text
	 * with the platform default charset.
	 */
	public void setLogText(String message) 
	{
		
		File log_file = new File(root_dir + "/updater.log");
		try
		{
			
			FileOutputStream os = new FileOutputStream(log_file.getAbsolutePath(), true);
			os.write((message + "\r\n").getBytes());
			os.close();
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	  /**
	   * Keeps a set of target names in root_dir/updater.info, each stored as both key and value.
	   * The whole file is reloaded and rewritten on every call, so repeated names add nothing.
	   */
	  private void setNameToUpdateInfo(String name)
	  {
	  	Properties p = new Properties();
	  	try
	  	{
	  		File file = new File(root_dir + "/updater.info");
	  		if (file.exists()) 
	  		{
	  			FileInputStream fis = new FileInputStream(file);
	  			p.load(fis);
	  			fis.close();
	  		}
	  	
	  		p.setProperty(name, name);
	  		FileOutputStream fos = new FileOutputStream(file.getAbsolutePath(), false);
		  	p.store(fos, "");
		  	fos.close();
	  	} catch (Exception ex)
	  	{
	  		ex.printStackTrace();
	  	}
	  }	
		

}
