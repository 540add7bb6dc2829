/*
 * Checks for staged updates before an application starts, then verifies and installs them, showing
 * a Swing window for progress and errors. The constructor first unpacks updater archives from
 * tmp_basics. If the need_rollback.dat marker exists it opens the rollback screen; otherwise a
 * background thread walks the update folders under tmpRAC in name order. For each folder the split
 * parts are joined into one _merged archive and checked by SHA-1 and by version properties,
 * root_dir is copied into a new BACKUP folder, the archive is unpacked into root_dir, and the
 * start class is run through a URLClassLoader. A failure stops the run, and the buttons chosen by
 * the shared selectedPropertyID start the application, retry, or launch rollback.exe.
 */
package brasavex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import checker.IChecker;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.html.StyleSheet;

/**
 * The Class RACChecker.
 */
public class RACChecker implements IChecker
{
	
	
	/** The root_dir. */
	private String root_dir ="";
	/** The update root folder name. */
	private String updateRACRootFolder ="tmpRAC";
	/**
	 * Upper bound on BACKUP folders after a new backup. doBackup prunes the oldest names so that,
	 * once the new one is added, no more than this many remain.
	 */
	private int maxBackupFolders=3;
	/**
	 * Created on the first startProgram call from the archive list computed then. Later calls
	 * reuse it, so archives listed on a later call never join its search path.
	 */
	private URLClassLoader classLoader = null;
	/**
	 * Holds the indeterminate progress bar. The second button puts this same panel back into the
	 * content area before it retries or starts a rollback.
	 */
	private JPanel panelProBar=null;
	private JProgressBar proBar=null;

	/**
	 * Running total kept across getModuleCountMax calls. It is never reset, so each call adds to
	 * the result of the previous ones.
	 */
	private int moduleCountMax;
	private String title;
	private JPanel titlePanel;
	private JFrame frame;
	private JScrollPane text;
	private JPanel contentPanel;
	private JPanel  navigationPanel;
	/**
	 * Filled from checker.properties by displayFrame and read by the static getPropertyValue.
	 * Until it is filled, every lookup falls back to its built-in default text or color.
	 */
	private static Properties properties=new Properties(); 
	/**
	 * Used only to parse CSS color strings such as "rgb(255, 255, 255)" through stringToColor.
	 * JGradientButton reads it while painting, so it must be set before the frame is shown.
	 */
	private static StyleSheet color;

	/**
	 * Timestamp format for the log, set in the constructor and reused by updateDone for the
	 * closing log line.
	 */
	private SimpleDateFormat sdf;
	/**
	 * Marker file in root_dir. While it exists, every start shows the rollback screen instead of
	 * attempting an update.
	 */
	private String needRollBackIdentFileName = "need_rollback.dat";

	/** The selected update folder. */
	private static String actualSelectedUpdateFolder ="";
	/** The update path. */
	private String updatePath ="";

	/** The needed free disk space for backup in gbytes. */
	private static long neededFreeDiskSpaceForBackup=3;

	/** The free disk space in gbytes. */
	private static long freeDiskSpace=0;

	
	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main( String[] args ) 
	{
		// Arguments take the form name=value, with an optional leading slash on the name. Each one
		// becomes the system property "myargs" plus the name, so "/MODE=silent" sets myargsMODE to
		// silent. Any parsing exception is swallowed so that startup goes on.
		try 
		{
			/*
			 * Programmargumente der Form name=wert (optional mit fuehrendem "/")
			 * werden als Systemparameter "myargs"+name uebernommen.
			 */
			for( int i=0;i<args.length;i++)
			{
				// Splitting on "=" drops empty tokens and ignores anything after the second token.
				// "a=b=c" stores only b, while "a=" yields one token and is skipped.
				StringTokenizer token	= new StringTokenizer(args[i],"=");
				if(token.countTokens() < 2)
				{
					continue;
				}
				String tok_1 			= token.nextToken();
				String tok_2 			= token.nextToken();
				
				if( 	tok_1 != null 	&&
						tok_2 != null 	&&
						!"".equals(tok_1) &&
						!"".equals(tok_2)
				){	
					if(tok_1.startsWith("/")){
						tok_1 = tok_1.substring(1,tok_1.length());
					}
					System.setProperty("myargs" + tok_1, tok_2);
				}
			}
		}catch (Exception e)
		{
		}
		
		// The constructor runs the whole check. main returns while the update thread or the Swing
		// window keeps the process alive.
		new RACChecker();
	}

	/**
	 * Instantiates a new rAC checker.
	 */
	public RACChecker() 
	{
		// All work happens under root_dir, which falls back to a fixed folder when
		// updater.root_dir is unset. Staged updates live in its tmpRAC subfolder.
		this.root_dir 		= System.getProperty("updater.root_dir","C:/Users/Public/RAC");
		this.updatePath		= this.root_dir+"/" +this.updateRACRootFolder;
		String start_file 	= System.getProperty("updater.start_file","");

		long currentTime 	= System.currentTimeMillis();

		// The staging folder is created when missing, so the later listing reads an existing
		// folder even when nothing has been staged.
		File upf =  new File(this.updatePath);
		if(!upf.exists())
		{
			upf.mkdirs();
		}

		/*Logging*/
		Date date = new Date(currentTime);

		sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		this.setLogText("");
		this.setLogText("====================================================================================");
		this.setLogText("execute RACChecker on :   " + sdf.format(date));
		this.setLogText("");

		// Runs on every start, before the rollback check and before the update thread, so updater
		// archives in tmp_basics are unpacked first.
		this.extractUpdater();

		// A non-empty updater.start_file value is written into root_dir/updater.properties.
		// addProperty loads that file first, so nothing is written when the file does not exist,
		// and that outcome is not reported.
		if(!"".equals(start_file))
		{
			this.addProperty(this.root_dir +"/"+"updater.properties", "updater.start_file", start_file);
		}
		
		
		// The marker left by a failed install takes priority. No update is attempted, and the
		// window opens directly on the rollback message.
		if(checkNeedRollback()){
			this.displayFrame();
			this.displayEndBackup(PROPERTY_NEED_ROLLBACK);
		}else{
			// The update runs off the main thread. The Retry button later starts a fresh thread
			// that runs the same method.
			Thread t = new Thread()
			{
				public void run()
			    {
					startUpdateProzess();
			    }
			};
	     	t.start();
		}
	}

	
	/**
	 * Only the existence of the marker counts; its content is never read.
	 */
	private boolean checkNeedRollback(){
		File f = new File(this.root_dir+"/" + this.needRollBackIdentFileName);
		if(f.exists())
		{
			f= null;
			return true;
		}else
		{
			f= null;
			return false;
		}
		
	}
	
	/** The first start. */
	private boolean firstStart = true;

	/**
	 * Start update prozess.
	 */
	private void startUpdateProzess(){
		// Only names starting with "20" are taken, in ascending string order. An empty result
		// skips the window and goes straight to starting the application.
		String[] updateFolders = this.getSortedFolders(this.updatePath);

		if(updateFolders.length>0){
			// firstStart keeps the window from being built a second time when Retry reruns this
			// method.
			if(firstStart){
				this.displayFrame();
				firstStart = false;
			}

			//1. checkPlatte
			if(this.isEnoughFreeDiskSpace(this.updatePath, updateFolders.length))
			{

				//2. mergeFile
				boolean allUpdatesOK=true;

				// Folders are applied one after another, and the loop stops at the first one whose
				// merge, backup or install fails, leaving later folders for another run. Each
				// failing step has already shown its own message, so only an all-OK run reaches
				// updateDone.
				for(String updateFolder:updateFolders){
					// Stored in a static field so that the merge-failure message can name the
					// folder being processed.
					this.actualSelectedUpdateFolder=updateFolder;
					boolean mergedSuccessful = this.mergeFilesInUpdateFolder(this.updatePath+"/"+updateFolder);
					if(mergedSuccessful){
						//3. update              

						allUpdatesOK&= updateStartToExtract(this.updatePath+"/"+updateFolder);
					}
					else
					{
						//endMessage
						this.displayEndBackup(PROPERTY_MERGE_FILE_NOT_SUCCESSFUL);
						allUpdatesOK=false;
					}

					if(!allUpdatesOK)
					{
						break;
					}
				}
				
				if(allUpdatesOK)
				{
					this.updateDone();
				}
			}
			else
			{				
				//endMessage
				this.displayEndBackup(PROPERTY_NOT_ENOUGH_SPACE);
			}
		}
		else
		{
			this.updateDone();
		}
	}

	/**
	 * Checks whether enough disk space is free.
	 *
	 * @param updatePath the update path
	 * @param updateAmounts the update amounts
	 * @return true, if successful
	 */
	private boolean isEnoughFreeDiskSpace(String updatePath, int updateAmounts)
	{
		// Free space is measured on the volume holding root_dir, and integer division truncates it
		// to whole gigabytes. 3.9 GB free gives 3, which meets the default need of 3, while 2.99
		// GB gives 2 and fails.
		File datei = new File(this.root_dir); 

		// Kept in a static field so getPropertyValue can print the measured value in the
		// not-enough-space message.
		freeDiskSpace = datei.getFreeSpace()/1024/1024/1024;

		this.setLogText("Disk space : GBytes : " + datei.getTotalSpace()/1024/1024/1024);
		this.setLogText("Disk free  : GBytes : " + freeDiskSpace);

		if(freeDiskSpace<neededFreeDiskSpaceForBackup){
			this.setLogText("Disk not enough free space  : GBytes : " + freeDiskSpace);
			return false;
		}

		return true;
	}

	
	/**
	 * Update start to extract.
	 *
	 * @param updateFolder the update folder
	 */
	private boolean updateStartToExtract(String updateFolder)
	{
		// The backup folder is named after the current time, to the minute. Its year prefix lets
		// getSortedFolders list it when doBackup prunes, and the fixed-width fields make name
		// order match time order.
		Date date 					= new Date( System.currentTimeMillis() );
		SimpleDateFormat sdf 		= new SimpleDateFormat( "yyyyMMdd_HHmm" );
		String newBackupFolder 		= this.root_dir+"/BACKUP/"+ sdf.format(date );
		
		// The backup must succeed before any file in root_dir is overwritten. A failed backup
		// removes its partial folder and shows a retryable error.
		if(doBackup(this.root_dir, newBackupFolder))
		{
			return mainzipStartToExtract(updateFolder);
		}
		else
		{
			this.delete_rekursiv(newBackupFolder);

			this.setLogText("Backup was not successfull");

			this.displayEndBackup(PROPERTY_BACKUP_NOT_SUCCESSFUL);

			return false;
		}
	}

	
	/**
	 * Mainzip start to extract.
	 *
	 * @param updateFolder the update folder
	 */
	private boolean mainzipStartToExtract(String updateFolder)
	{


		if(this.extractMainZipFile(updateFolder))
		{
			// These system properties are the channel to the started program. updateSuccessful is
			// reset to false, myargsMODE is set to silent and system_exit_allowed to false, and
			// then the start class is constructed synchronously on this thread. Success is read
			// back after startProgram returns, so unless the started code sets updateSuccessful to
			// "true", this counts as a failure.
			System.setProperty("updateSuccessful", "false");
			System.setProperty("myargsMODE", "silent");
			System.setProperty("system_exit_allowed", "false");
			this.startProgram();
			if(System.getProperty("updateSuccessful").equals("true"))
			{	
				/*
				 * remove Update-Files, System Property
				 */
				this.delete_rekursiv(updateFolder);
				System.setProperty("myargsMODE", "no_silent");
				System.setProperty("system_exit_allowed", "true");
				return true;
			}
			else /*
			 * error
			 */
			{
				// A failed install may leave root_dir partly changed, so this message offers
				// rollback rather than retry. The staged files and the contents of tmp_basics and
				// tmp_modules are removed, but those two folders are kept.
				this.displayEndBackup(PROPERTY_UPDATE_NOT_SUCCESSFUL);

				/*
				 * remove Update-Files
				 */
				this.delete_rekursiv(updateFolder);
				this.delete_rekursiv(this.root_dir+"/tmp_basics",false);
				this.delete_rekursiv(this.root_dir+"/tmp_modules",false);

				return false;
			}
		}else
		{
			this.setLogText("extractMainZipFile was not successfull");
			this.displayEndBackup(PROPERTY_MAIN_ZIP_CORRUPT);

			return false;
		}
	}
	/**
	 * Update done.
	 */
	private void updateDone()
	{
		// The window is hidden and dropped before the application starts. The Close button on
		// retryable errors also comes through here.
		if(this.frame!=null){
			this.frame.setVisible( false );
			this.frame=null;
		}

		//starte Anwendung
		this.startProgram();

		long currentTime_ = System.currentTimeMillis();
		Date date_ = new Date(currentTime_);


		this.setLogText("");
		this.setLogText("end execute RACChecker on :   " + sdf.format(date_));
		this.setLogText("====================================================================================");
		this.setLogText("");
	}
	/**
	 * Update navigation panel.
	 *
	 * @param button the button
	 * @param button2 the button2
	 */
	private void updateNavigationPanel(JGradientButton button,JGradientButton button2)
	{
		// The panel is emptied first because each error screen builds new buttons.
		// buttonProperties attaches their listeners before the buttons are added.
		this.navigationPanel.removeAll();
		this.buttonProperties(button,button2);
		this.navigationPanel.add(button);
		if(button2!=null){
			this.navigationPanel.add(button2);
		}
		this.navigationPanel.updateUI();
	}
	
	/**
	 * Shared between displayEndBackup and the button listeners. Listeners read it when clicked,
	 * not when created, so they act on the most recently shown message.
	 */
	private static int selectedPropertyID = 0;
	/**
	 * Button properties.
	 *
	 * @param btn the btn
	 * @param btn2 the btn2
	 */
	private void buttonProperties(JGradientButton btn, JGradientButton btn2)
	{
		// The first button is always Close, and its action depends on the error. Retryable errors
		// start the application without updating. A failed install writes the rollback marker and
		// exits, so the next start opens the rollback screen. On the rollback screen it simply
		// exits.
		btn.setPreferredSize(new Dimension(150,40));
		btn.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent event)
			{				
				switch (selectedPropertyID)
				{
					case PROPERTY_BACKUP_NOT_SUCCESSFUL:
					case PROPERTY_NOT_ENOUGH_SPACE:
					case PROPERTY_MERGE_FILE_NOT_SUCCESSFUL:
					case PROPERTY_MAIN_ZIP_CORRUPT:
						updateDone();
					break;
					
					case PROPERTY_UPDATE_NOT_SUCCESSFUL:
						try
						{
							FileOutputStream fos = new FileOutputStream(root_dir+"/"+needRollBackIdentFileName);
							fos.write("Error in Update! Rollback needed!".getBytes());
							fos.close();
						}catch (Exception e)
						{
							e.printStackTrace();
						}
						System.exit(0);
					break;
					
					case PROPERTY_NEED_ROLLBACK:
						System.exit(0);
					break;
	
					default:
					break;
				}
			}
		});

		// The second button exists only for retryable errors (Retry) and rollback errors (Start).
		// It first restores the progress view. It then reruns the update on a new thread, or
		// launches rollback.exe from root_dir and exits without waiting for that process.
		if(btn2!=null){

			btn2.setPreferredSize(new Dimension(150,40));
			btn2.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event)
				{
					contentPanel.removeAll();
					contentPanel.add(panelProBar,BorderLayout.CENTER);
					navigationPanel.removeAll();
					frame.repaint();
					switch (selectedPropertyID)
					{
						case PROPERTY_BACKUP_NOT_SUCCESSFUL:
						case PROPERTY_NOT_ENOUGH_SPACE:
						case PROPERTY_MAIN_ZIP_CORRUPT:
						{
							Thread t = new Thread()
							{
								public void run()
							    {
									startUpdateProzess();
							    }
							};
					     	t.start();
						}
						break;
						
						case PROPERTY_UPDATE_NOT_SUCCESSFUL:
						case PROPERTY_NEED_ROLLBACK:
							
							try
							{
								Runtime.getRuntime().exec(new String[] {root_dir+"/rollback.exe"});
							} catch (IOException e)
							{
								e.printStackTrace();
							}
							System.exit(0);
						break;
						
		
						default:
						break;
					}
				}
			});
		}
	}

	/**
	 * Display end backup.
	 *
	 * @param propertyID the property id of the message
	 */
	private void displayEndBackup(int propertyID)
	{
		this.displayEndBackup(propertyID,"");
	}
	
	/**
	 * Replaces the content with the message for propertyID plus additionalText, then picks the
	 * buttons. Backup, disk-space and archive errors get Close and Retry; install failure and
	 * rollback get Close and Start; anything else gets Close alone, which covers a failed merge.
	 */
	private void displayEndBackup(int propertyID, String additionalText)
	{
		selectedPropertyID = propertyID;
		this.contentPanel.removeAll();
		// setInfoText replaces this.text with a new scroll pane, so it must run before the pane is
		// added on the next line.
		this.setInfoText(this.getPropertyValue(propertyID)+additionalText);
		contentPanel.add(this.text,BorderLayout.NORTH);
		this.contentPanel.updateUI();
		
		switch (selectedPropertyID)
		{
			case PROPERTY_BACKUP_NOT_SUCCESSFUL:
			case PROPERTY_NOT_ENOUGH_SPACE:
			case PROPERTY_MAIN_ZIP_CORRUPT:
				this.updateNavigationPanel(new JGradientButton(this.getPropertyValue(PROPERTY_CLOSE_BUTTON_TEXT)),
										   new JGradientButton(this.getPropertyValue(PROPERTY_RE_TRY_BUTTON_TEXT)));
			break;
			
			case PROPERTY_UPDATE_NOT_SUCCESSFUL:
			case PROPERTY_NEED_ROLLBACK:
				this.updateNavigationPanel(new JGradientButton(this.getPropertyValue(PROPERTY_CLOSE_BUTTON_TEXT)),
										   new JGradientButton(this.getPropertyValue(PROPERTY_ROLLBACK_BUTTON_TEXT)));	
			break;

			default:
				this.updateNavigationPanel(new JGradientButton(this.getPropertyValue(PROPERTY_CLOSE_BUTTON_TEXT)),null);
			break;
		}
	}

	/**
	 * Display frame.
	 */
	private void displayFrame()
	{
		color=new StyleSheet();

		this.frame = new JFrame();
		this.frame.setLayout(new BorderLayout());

		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the fixed 640x480 frame. On a 1920x1080 screen the top-left corner lands at
		// (640, 300).
		Point p = new Point((int)(screen.getWidth()/2-320), (int)(screen.getHeight()/2-240));
		this.frame.setLocation(p);
		Dimension dim  = new Dimension(640, 480);
		this.frame.setSize(dim);
		frame.setPreferredSize(dim);
		
		
		try
		{
			// The resource name is relative, so checker.properties is looked up beside this class
			// in the brasavex package. It must load before the three panel builders, which read
			// colors and texts through getPropertyValue. If loading fails, the defaults are used.
			InputStream inputStream = getClass().getResourceAsStream("checker.properties");	
			BufferedInputStream stream = new BufferedInputStream(inputStream);
			properties.load(stream); 	
			stream.close();
			inputStream.close();

		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			this.setLogText(e);
		} catch (IOException e)
		{

			e.printStackTrace();
			this.setLogText(e);
		}

		this.initTitlePanel();

		this.initContentPanel();

		this.initNavigationPanel();

		this.frame.setVisible( true );

		// Don't allow the frame to be closed
		this.frame.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );

		// minimum size of frame
		this.frame.setMinimumSize(dim);
	}
	/**
	 * Inits the navigation panel.
	 */
	private void initNavigationPanel()
	{
		this.navigationPanel = new JPanel() ;
		FlowLayout  f=new FlowLayout(FlowLayout.CENTER,20,10);
		this.navigationPanel.setLayout(f);
		this.navigationPanel.setPreferredSize(new Dimension(640,60));
		this.navigationPanel.setOpaque(true);
		this.navigationPanel.setBackground(this.color.stringToColor(getPropertyValue(PROPERTY_BACKGROUND_COLOR)));

		this.frame.add(this.navigationPanel, BorderLayout.SOUTH);
	}
	/**
	 * Inits the content panel.
	 */
	private void initContentPanel()
	{
		// The content panel starts with the wait message at the top and the progress bar in the
		// center. Error screens later replace both.
		this.contentPanel = new JPanel(new BorderLayout());
		this.contentPanel.setBackground(this.color.stringToColor(getPropertyValue(PROPERTY_BACKGROUND_COLOR)));
		this.contentPanel.setBorder(BorderFactory.createLineBorder(color.stringToColor(getPropertyValue(PROPERTY_BACKGROUND_COLOR)),5));

		this.setInfoText(this.getPropertyValue(PROPERTY_BACKUP_TEXT));
		this.panelProBar = new JPanel(new GridBagLayout());

		this.proBar = new JProgressBar();
		// Indeterminate because the backup and extract steps feed no progress numbers to this bar.
		proBar.setIndeterminate(true); 

		this.proBar.setForeground(this.color.stringToColor(getPropertyValue(PROPERTY_PROGRESSBAR_COLOR)));
		this.proBar.setPreferredSize(new Dimension(600,30));

		GridBagConstraints c = new GridBagConstraints();

		// Default constraints center the single bar in its GridBag cell.
		this.panelProBar.add(this.proBar,c);

		this.panelProBar.setBackground(this.color.stringToColor(getPropertyValue(PROPERTY_BACKGROUND_COLOR)));

		this.contentPanel.add(this.text,BorderLayout.NORTH);
		this.contentPanel.add(this.panelProBar,BorderLayout.CENTER);

		this.frame.add(this.contentPanel);
	}

	
	/**
	 * Sets the info text.
	 *
	 * @param info the new info text
	 */
	private void setInfoText(String info)
	{
		// Every call builds a new scroll pane and text area and only assigns it to this.text. The
		// caller must add it to a panel.
		this.text = new JScrollPane();
		JTextArea pane = new JTextArea();

		pane.setForeground(this.color.stringToColor(getPropertyValue(PROPERTY_TEXT_FOREGROUND)));
		pane.setLineWrap(true);
		pane.setWrapStyleWord(true);
		pane.setEditable(false);

		pane.setText(info);

		Font font = pane.getFont();

		// Keeps the default font family but forces bold at 18 points.
		pane.setFont(new Font(font.getFontName(),Font.BOLD,18));

		this.text.getViewport().add(pane);

		this.text.setBorder( BorderFactory.createEmptyBorder() );
	}
	/**
	 * Inits the title panel.
	 */
	private void initTitlePanel()
	{
		// The static color parser is created again here, as it also is in displayFrame.
		this.color=new StyleSheet();
		this.title = this.getPropertyValue(PROPERTY_TITLE);

		this.titlePanel= new JPanel();
		this.titlePanel.setLayout(new BorderLayout());
		this.titlePanel.setBorder(BorderFactory.createLineBorder(this.color.stringToColor(getPropertyValue(PROPERTY_TITLE_BORDER))));
		this.titlePanel.setPreferredSize(new Dimension(800,50));
		this.titlePanel.setOpaque(true);
		this.titlePanel.setBackground(this.color.stringToColor(getPropertyValue(PROPERTY_BACKGROUND_COLOR)));
		
		
		
		JLabel labelTitle=new JLabel();
		labelTitle.setPreferredSize(new Dimension(200,60));

		Font font = labelTitle.getFont();   
		labelTitle.setFont(new Font(font.getFontName(),Font.BOLD | Font.ITALIC,22));
		labelTitle.setForeground(this.color.stringToColor(getPropertyValue(PROPERTY_TEXT_FOREGROUND)));
		labelTitle.setText(title);
		labelTitle.setHorizontalAlignment(SwingConstants.CENTER);
		this.titlePanel.add(labelTitle);

		this.frame.add(this.titlePanel,BorderLayout.NORTH);
	}

	
	
	
	/**
	 * Gets the module count max.
	 *
	 * @param path the path
	 * @return the module count max
	 */
	public int getModuleCountMax(File path)
	{

		try{
			// Counts every file and folder below path, skipping the listing of any folder whose
			// canonical path contains a backup.exclude line. The filter tests the folder being
			// listed, not each name. Folders are counted and then descended into, so a folder
			// holding two files and one subfolder with three files gives 3 + 3 = 6. A missing
			// backup.exclude ends the count with the running total.
			final Vector<String> excludeList = getExcludeList(this.root_dir);

			if ( path.isDirectory() ) 
			{
				File[] listFiles = path.listFiles(new FilenameFilter(){
					public boolean accept(File dir, String name)
					{
						try
						{
							for (String s : excludeList) 
							{
								if (dir.getCanonicalPath().indexOf(s)!=-1)
								{
					                return false;
					            }
							}
						}catch (Exception e)
						{
							e.printStackTrace();
							setLogText(e);
						}
						return true;
					}
				});

				// Adds to the field, so totals from earlier calls stay in the result.
				this.moduleCountMax += listFiles.length;

				for ( File file : listFiles ) 
				{
					this.getModuleCountMax(file);
				}
			}
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			this.setLogText(e);
		} catch (IOException e)
		{
			e.printStackTrace();
			this.setLogText(e);
		}

		return this.moduleCountMax;
	}
	/**
	 * Start program.
	 */
	private void startProgram()
	{
		// Two system properties override checker.config: checker.load_zip_file replaces the main
		// archive, and checker.start_class replaces the class to construct.
		String start_class 		= System.getProperty("checker.start_class", "");
		String load_zipFile		= System.getProperty("checker.load_zip_file", "");

		String _oldFile   = "";
		String _newFile   = "";
		String _class     = "";
		Vector<String> archives = new Vector<String>();

		try
		{
			// checker.config is read from beside this class as key=value lines: oldFile, newFile,
			// class, and jars, whose archives are separated by semicolons. Any failure, such as a
			// missing resource or a key with no value, switches the three main settings to
			// built-in fallback names. Archives already read stay in the list.
			BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("checker.config")));
			while ( reader.ready() ) 
			{
				StringTokenizer token = new StringTokenizer(reader.readLine(), "=");
				if(token.hasMoreElements()){
					String tok = token.nextToken();

					if ( "oldFile".equals(tok) ) 
					{
						_oldFile = token.nextToken();
					}
					else if ( "newFile".equals(tok) ) 
					{
						_newFile = token.nextToken();
					}
					else if ( "class".equals(tok) ) 
					{
						_class = token.nextToken();
					}
					else if ( "jars".equals(tok) ) 
					{
						String archive = token.nextToken();

						if(archive.indexOf(";") == -1)
						{
							archives.add(archive);
						}else
						{
							// Splits on each semicolon. "a.jar;b.jar" yields a.jar and then b.jar,
							// because pos moves past each match and a missing match means the rest
							// of the string. A trailing semicolon adds one empty entry.
							int pos=0;
							while(pos <= archive.length()){
								int pos1 = archive.indexOf(";", pos);
								if(pos1 == -1)
								{
									pos1 = archive.length();
								}
								archives.add(archive.substring(pos, pos1));
								pos = (pos1 + 1);
							}
						}
					}
				}
			}
			reader.close();
		}catch (Exception ex)
		{
			_oldFile= "wow.zip";
			_newFile= "wow.zip.new";
			_class=	"updater.Updater";
		}

		// When the new file exists it replaces the old one on disk, and the old name is used from
		// then on. An empty result means there is no main archive name.
		_newFile = this.replaceOldWithNewFile(_oldFile, _newFile);

		try
		{

			// put the main archive at the beginning
			if(!"".equals(load_zipFile))
			{
				_newFile = load_zipFile;
			}
			// The main archive goes first, so its classes are found before those of the jars list.
			archives.add(0,_newFile);

			// the start class is checker.start_class, else the class of checker.config (empty means updater.Updater)
			if(!"".equals(start_class))
			{
				_class=start_class;
			}

			Vector<URL> urls = new Vector<URL>();

			for ( int i = 0; i < archives.size(); i++ ) 
			{

				File _f = new File(archives.get(i));
				// Each archive becomes a file URL built from its canonical path, with backslashes
				// turned into slashes.
				String _path  ="file:///"+ _f.getCanonicalPath().replace('\\', '/');
				System.out.println("_path "+_path);
				urls.add(new URL(_path));
			}

			if(classLoader == null)
			{
				classLoader =  new URLClassLoader(urls.toArray(new URL[0])); 
			}

			// An empty class name falls back to the default start class. The class must have a
			// public no-argument constructor, and only that constructor runs, synchronously on the
			// calling thread.
			Class appClass = classLoader.loadClass("".equals(_class) ? "updater.Updater" : _class); 
			// starting point
			Class[] types = new Class[0];
			Object[] constrParams = new Object[0];
			Constructor constr = appClass.getConstructor(types);
			constr.newInstance(constrParams);
			return;

		}catch (Exception ex)
		{
			// Failures are only logged. Callers see them through updateSuccessful staying false.
			this.setLogText("error Start Updater  " + ex.toString());
			ex.printStackTrace();
			this.setLogText(ex);
		}
	}


	/**
	 * Replace old with new file.
	 *
	 * @param oldFileName the old file name
	 * @param newFileName the new file name
	 * @return the string
	 */
	private String replaceOldWithNewFile(String oldFileName, String newFileName)	{
		// Empty names leave the files alone and return "". When the new file exists, the old one
		// is deleted and the new one renamed to the old name. When the new file is absent, the old
		// name is returned unchanged. A failed delete or rename is logged and gives "".
		try
		{
			if("".equals(oldFileName)){
				return "";
			}

			if("".equals(newFileName)){
				return "";
			}

			File file = new File(newFileName);
			if (file.exists())
			{
				File oldFile = new File(oldFileName);
				if(oldFile.exists()){
					if (!oldFile.delete())
					{
						throw new IOException("Could not delete "+oldFileName);
					}
				}
				if (!file.renameTo(new File(oldFileName)))
				{
					throw new IOException("Could not rename "+newFileName+" to "+oldFileName);
				}
			}
			return oldFileName;
		}catch (IOException ex)
		{
			ex.printStackTrace();
			this.setLogText(ex);
			return "";
		}
	}

	/**
	 * setLog.
	 *
	 * @param message the message
	 */
	private void setLogText(String message){
		// Each call opens root_dir/updater.log in append mode, writes one line ending in CRLF in
		// the platform charset, and closes the file. Failures go only to standard error.
		File log_file =new File(this.root_dir+"/updater.log");
		try
		{
			FileOutputStream os = new FileOutputStream(log_file.getAbsolutePath(),true);
			os.write( ( message+"\r\n").getBytes() );
			os.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * setLog.
	 *
	 * @param ex the exception
	 */
	private void setLogText(Exception ex){
		// Appends the full stack trace of ex to the same log file, opening and closing it on each
		// call.
		File log_file =new File(this.root_dir+"/updater.log");
		try
		{
			FileOutputStream os = new FileOutputStream(log_file.getAbsolutePath(),true);
			PrintStream ps = new PrintStream(os);
			ex.printStackTrace(ps);
			ps.flush();

			ps.close();
			os.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gets the sorted folders.
	 *
	 * @param path the path
	 * @return the sorted folders
	 */
	private String[] getSortedFolders(String path)
	{
		// list returns null for a missing or unreadable path, which ends in the catch and returns
		// an empty array. Names are kept only when they start with "20", files as well as folders,
		// and are sorted as strings so fixed-width time names come oldest first.
		try
		{
			//get UpdateFolder
			Vector<String> tmp = new Vector<String>();
			String[] folders = (new File(path)).list();
			for(String uf : folders)
			{
				if(uf.startsWith("20")){
					tmp.add(uf);
				}
			}

			folders = tmp.toArray(new String[0]);
			Arrays.sort(folders);

			return folders;

		}catch (Exception e){
			this.setLogText(e);
		}

		return new String[0];
	}

	/**
	 * Merge files in update folder.
	 *
	 * @param filePath the update folder
	 * @return true, if successful
	 */
	private boolean mergeFilesInUpdateFolder(String filePath)
	{
		// Parts in an update folder are named hash_name_suffix, where the suffix is a part number,
		// info, merged or tmpmerged.
		ZipFile zf = null;
		try
		{
			String fileName_preSplit	="";
			String infoPart 			="";
			String fileName_infoSplit	="info";
			boolean mergedFileExists	=false;
			String fileName 			="";

			/*
			 * check FileNames and try to find info-Part 
			 * and get the Hashcode
			 */
			File f 			= new File(filePath);
			String[] listFiles = f.list();

			// Hash and name come from the underscores in each entry. "abc_app_v2_3" gives hash
			// abc, suffix 3 and name app_v2. The name comes from the first entry only, while each
			// entry overwrites the hash. Finding an info file forces a merge and stops the scan; a
			// merged file with no info file skips the merge.
			for( String lf : listFiles )
			{
				String[] splitted = lf.split("_");
				fileName_preSplit 			= splitted[0];
				infoPart 					= splitted[splitted.length-1];

				if("".equals(fileName))
				{
					for(int i = 1; i<splitted.length-1;i++)
					{
						fileName = fileName + splitted[i];
						if(i<splitted.length-2){
							fileName = fileName + "_";
						}
					}
				}

				/*
				 * check the info-Part
				 */
				if(!infoPart.equals(fileName_infoSplit))
				{
					if(infoPart.equals("merged"))
					{
						mergedFileExists = true;
					}
				}
				else
				{
					mergedFileExists = false;
					break;
				}
			}

			// The joined data is written under the tmpmerged suffix first, which neither this scan
			// nor extractMainZipFile treats as merged. It is renamed only after every part has
			// been written.
			File tmpMergedFile = new File(filePath + "/" + fileName_preSplit+"_"+fileName+"_tmpmerged");
			File mergedFile    = new File(filePath + "/" + fileName_preSplit+"_"+fileName+"_merged");
			
			// A temporary file left by an interrupted run is removed before anything else.
			if(tmpMergedFile.exists())
			{
				tmpMergedFile.delete();
			}

			/*
			 * this file not merged 
			 * (merge files to the mergedTmpFiles)
			 */
			if(!mergedFileExists && !"".equals(fileName))
			{
				if(mergedFile.exists())
				{
					mergedFile.delete();
				}

				File splitInfoFile = new File(filePath + "/" + fileName_preSplit+"_"+fileName+"_" +fileName_infoSplit);
				Vector<File> t = new Vector<File>();
				boolean ok 		= true;

				/*
				 * Read the SplitInfoFile and control the 
				 * existing and count of files
				 */
				if(splitInfoFile.exists())
				{
					RandomAccessFile raf=null;
					try{
						// The info file lists parts as number:length pairs, each ending with ";".
						// "1:1048576;2:5000;" means part 1 of exactly 1048576 bytes, then part 2
						// of 5000 bytes. A missing or wrong-sized part, a missing final ";" or a
						// non-numeric field sets ok to false. Without an info file the list stays
						// empty, so the join writes an empty file and the hash check decides.
						raf = new RandomAccessFile(splitInfoFile, "r");
						byte[] b = new byte[ (int) raf.length() ];
						raf.read( b );

						String s  		= new String(b);

						while(ok && s.length()>0)
						{
							String s4File 	= s.substring(0, s.indexOf(";")).trim();
							s 				= s.substring((s.indexOf(";")+1)).trim();

							int fileNumb 	= Integer.parseInt(s4File.substring(0, s4File.indexOf(":")).trim());
							int fileLength 	= Integer.parseInt(s4File.substring((s4File.indexOf(":")+1)).trim());

							File t_ = new File(filePath + "/" + fileName_preSplit+"_"+fileName+"_"+String.valueOf(fileNumb));

							boolean fileIsValid = t_.exists() && t_.length() == fileLength;

							if(fileIsValid)
							{
								t.add(t_);
							}
							else
							{
								ok = false;
							}
						}
					}catch (Exception ex)
					{
						ex.printStackTrace();
						this.setLogText(ex);
						ok = false;
					}finally
					{
						try{
							if(raf!=null){
								raf.close();
							}
						}catch (Exception e) {}
					}
				}

				if(!ok)
				{
					// An incomplete part set ends here, before any merged file is written, and the
					// parts stay in place.
					throw new Exception("Error Files not complete : FilePath "+filePath);
				}

				/*
				 * TEIL 2
				 * Merged the Files
				 */
				RandomAccessFile rafRead 	= null;
				RandomAccessFile rafWrite 	= null;

				try
				{
					/*
					 * wenn derzeit als merged File ein File exisitert 
					 * ist dies vermutlich ein Bruchstueck -> loesche es
					 */
					if(tmpMergedFile.exists())
					{
						tmpMergedFile.delete();
					}

					// Parts are appended in the order the info file lists them, each one read
					// whole into memory.
					rafWrite = new RandomAccessFile(tmpMergedFile, "rw");

					for(int i = 0; i<t.size(); i++)
					{
						rafRead = new RandomAccessFile(t.get(i), "r");

						byte[] b = new byte[ (int) rafRead.length() ];

						rafRead.read(b);

						rafRead.close();

						rafWrite.write(b);
					}
				}catch (Exception ex)
				{
					try{
						rafRead.close();
					}catch (Exception e) {}
					ex.printStackTrace();
					this.setLogText(ex);
					throw ex;
				}finally                                                     
				{
					try{
						rafWrite.close();
					}catch (Exception e) {
					}
				}

				// The info file is deleted together with the parts only after the join has
				// succeeded. On failure they all remain for another attempt.
				t.add(splitInfoFile);
				/*
				 * delete al SplitFiles 
				 */
				this.deleteFiles(t.toArray(new File[0]));
			}
			else if(!mergedFileExists && "".equals(fileName))
			{
				// No merged file and no name from the entries, as in an empty folder, leaves
				// nothing to merge, so the folder fails.
				throw new Exception("Error Files not complete : FilePath "+filePath + " mergeFileExists="+ mergedFileExists +" fileName is empty");
			}

			/*
			 * rename tmpMerged File
			 */
			if(tmpMergedFile.exists())
			{
				if(!tmpMergedFile.renameTo(mergedFile))
				{
					throw new Exception("Error File could't not rename : FilePath "+filePath);
				}
			}

			/*
			 * from now on use the merged File
			 */
			tmpMergedFile = mergedFile;

			/*
			 *TEIL 3
			 * check hashcode and versions
			 */
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			// The hash part of the names must equal the lowercase hex SHA-1 of the merged file,
			// which is 40 characters long.
			FileInputStream fis = new FileInputStream(tmpMergedFile);
			String sha1String = calculateHash(sha1, fis);
			fis.close();

			sha1 = null;
			
			if(!sha1String.equals(fileName_preSplit))
			{
				throw new Exception("Error hashcode : File "+tmpMergedFile.getName());
			}
			/**
			 * compare versions 
			 * PC with this File
			 */
			File versions_pc = new File(this.root_dir+"/versions_newest.dat");

			// Every key in the PC's versions_newest.dat must have the same value in the archive's
			// pre_versions.dat. A key missing from the archive compares against null and fails,
			// while extra archive keys are ignored. Without versions_newest.dat the update is
			// refused.
			if(versions_pc.exists())
			{
				Properties properties_pc = new Properties();
				FileInputStream _fis = new FileInputStream(versions_pc);
				properties_pc.load(_fis);
				_fis.close();

				zf = new ZipFile(tmpMergedFile);
				ZipEntry pre_versions = zf.getEntry("pre_versions.dat");
				InputStream is = zf.getInputStream(pre_versions);
				Properties properties_pre = new Properties();
				properties_pre.load(is);
				is.close();
				zf.close();

				for(Enumeration<?> keys 	= properties_pc.keys() ; keys.hasMoreElements() ;) 
				{
					String key 		= (String) keys.nextElement(); 
					String value_pc = (String) properties_pc.get(key);
					String value_pre = (String) properties_pre.get(key);

					if(!value_pc.equals(value_pre))
					{
						// version of PC not the same
						throw new Exception(
								"Error property not the same : " +
								"property_name=" + key +
								" value_pc=" +value_pc+
								" value_pre="+value_pre);
					}
				}
			}
			else
			{
				throw new Exception("Error versions_newest.dat not exists on client-PC ");
			}
			return true;
		}catch (Exception e)
		{
			e.printStackTrace();
			this.setLogText(e);
			try
			{
				// zf is still null unless the version step opened it. The resulting exception is
				// swallowed along with any other close error.
				zf.close();
			}catch (Exception ex) {}
		}
		return false;
	}

	/**
	 * Calculate hash.
	 *
	 * @param algorithm the algorithm
	 * @param fis the fis
	 * @return the string
	 * @throws Exception the exception
	 */
	public static String calculateHash(MessageDigest algorithm, FileInputStream fis) throws Exception
	{

		// Reads in 8192-byte blocks until the end of the stream. The caller opens and closes the
		// stream.
		byte[] buffer = new byte[8192];
		int read = 0;
		while( (read = fis.read(buffer)) > -1)
		{
			algorithm.update(buffer, 0, read);
		}   

		byte[] hash = algorithm.digest();

		return byteArray2Hex(hash);
	}

	/**
	 * Byte array2 hex.
	 *
	 * @param hash the hash
	 * @return the string
	 */
	private static String byteArray2Hex(byte[] hash)
	{
		Formatter formatter = new Formatter();
		for (byte b : hash) 
		{
			// Each byte becomes two lowercase hex digits, negative bytes included, so a 20-byte
			// SHA-1 gives 40 characters.
			formatter.format("%02x", b);
		}

		return formatter.toString();
	}

	/**
	 * Replace folder separators.
	 *
	 * @param inString the in string
	 * @return the string
	 */
	private String replaceFolderSeparators(String inString)
	{
		// Replaces backslashes with slashes one at a time, so "C:\a\b" becomes "C:/a/b".
		while(inString.contains("\\"))
		{
			inString = inString.substring(0,inString.indexOf('\\')) + "/" + inString.substring(inString.indexOf('\\')+1);
		}
		return inString;
	}

	/**
	 * Delete files.
	 *
	 * @param fi the fi
	 */
	private void deleteFiles(File[] fi)
	{

		// Null arrays and null or missing entries are skipped, and a failed delete is ignored.
		if(fi !=null)
		{
			for(int i = 0; i<fi.length; i++)
			{
				if( fi[i] != null && fi[i].exists() )
				{
					fi[i].delete();
				}
			}
		}

		return;
	}
	/**
	 * Gets the long.
	 *
	 * @param value the value
	 * @return the long
	 */
	private long getLong(String value)
	{
		// Null, blank or non-numeric text gives 0.
		if(value == null)
		{
			return 0;
		}

		try
		{
			return Long.parseLong(value.trim());
		}catch (Exception e)
		{
			return 0;
		}
	}

	private boolean doBackup(String root_dir, String newBackupFolder)
	{
		try
		{
			String backupPath		=  root_dir+"/BACKUP";

			// Creates root_dir/BACKUP when it is missing.
			File f 					= new File(backupPath+"/");
			if(	f.isDirectory())
			{
				f = null;
			}
			else
			{
				f.mkdirs();
				f=null;
			}

			// Deletes the oldest folders so that at most maxBackupFolders remain once the new one
			// is added. With 3 existing and a limit of 3, amountFoldersToDelete is 0 and one
			// folder goes. With 5 existing, three go.
			String[] sortedBackupFolders = getSortedFolders(backupPath);
			int amountFoldersToDelete = sortedBackupFolders.length - this.maxBackupFolders;

			if(amountFoldersToDelete>=0)
			{
				for(int i=0; i<=amountFoldersToDelete;i++){
					this.delete_rekursiv(backupPath+"/"+sortedBackupFolders[i]);
				}
			}

			// backup.exclude must exist, or the exception ends the backup as failed. BACKUP and
			// tmpRAC lie inside root_dir, so only matching exclude lines keep them out of the
			// copy.
			final Vector<String> excludeList 	= getExcludeList(root_dir);
			File sourceFile 					= new File(root_dir);

			return copyFiles(sourceFile , newBackupFolder, excludeList);

		} catch (Exception e)
		{
			this.setLogText(e);
		}	
		return false;
	}
	/**
	 * Fills the Vector with all lines from backup.exclude
	 * @return the lines of backup.exclude
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	private Vector<String> getExcludeList(String root_dir) throws FileNotFoundException, IOException{
		// Each line is a plain substring, not a pattern. An empty line matches every name.
		Vector<String> excludeList 	= new Vector<String>();
		
		BufferedReader br = new BufferedReader(new FileReader(root_dir+"/backup.exclude"));
		String line;
		
		while ((line = br.readLine()) != null) {
			excludeList.add(line);
		}
		
		br.close();
		return excludeList;
	}
	
	/**
	 * Copy files.
	 *
	 * @param file the file
	 * @param backupFolder the backup folder
	 * @param excludeList name parts that are not copied
	 * @return true, if successful
	 */
	private boolean copyFiles(File file, String backupFolder, final Vector<String> excludeList )
	{
		try{

			if ( file.isDirectory() ) 
			{
				// An entry whose own name contains any exclude line is left out of the backup
				// along with everything below it. Each exclusion is logged.
				File[] listFiles = file.listFiles(new FilenameFilter(){
					public boolean accept(File dir, String name)
					{
						try
						{
							for (String s : excludeList) 
							{
								if (name.indexOf(s)!=-1)
								{
									setLogText("removed from Backup : " + name);
					                return false;
					            }
							}
						}catch (Exception e)
						{
							e.printStackTrace();
							setLogText(e);
						}
						return true;
					}
				});

				// The first failing entry stops the walk, and the backup counts as failed. Empty
				// folders produce nothing in the backup.
				for ( File f : listFiles ) 
				{
					if(!copyFiles(f, backupFolder, excludeList))
					{
						return false;
					}
				}
			}
			else
			{
				String source 		= file.getCanonicalPath();
				// The path below root_dir is kept by cutting off as many characters as root_dir
				// has. This assumes the canonical path begins with a same-length form of root_dir.
				// With root_dir "C:/Users/Public/RAC", the file "C:\Users\Public\RAC\cfg\a.txt"
				// lands at the backup folder plus "/\cfg\a.txt".
				String destination 	= backupFolder + "/" + source.substring(this.root_dir.length());

				return this.copy(source, destination);
			}
			return true;
		}catch (Exception e)
		{
			e.printStackTrace();
			this.setLogText(e);
		}

		return false;
	}

	/**
	 * Copy.
	 *
	 * @param source the source
	 * @param destination the destination
	 * @return true, if successful
	 */
	private boolean copy( String source, String destination ) 
	{
		// The log label comes from the updater.copy system property.
		this.setLogText(System.getProperty("updater.copy") + ":  " + source);

		long step = 1000000;
		long nextStep = 0;
		FileInputStream is = null;
		FileOutputStream os = null;

		try 
		{

			File fs   = new File( source );

			// The parent folder is taken from the destination after backslashes become slashes, so
			// the mixed separators produced by copyFiles still name the right folder.
			if ( fs.isDirectory() ) 
			{
				File dest = new File( destination );
				dest.mkdirs();
			}
			else if ( fs.isFile() ) 
			{

				String sfp = replaceFolderSeparators(destination);
				File dest = new File(   sfp.substring( 0, sfp.lastIndexOf( "/" ) )   );

				dest.mkdirs();
			}

			is = new FileInputStream( source );
			os = new FileOutputStream( destination );

			// Copies in 20000-byte blocks. Here step and nextStep only track a byte threshold and
			// print nothing.
			byte[] bytes = new byte[ 20000 ];
			int len;

			int totalLen = 0;

			while( true ) 
			{

				len = is.read( bytes );

				if ( len == -1 ) 
				{
					break;
				}
				os.write( bytes, 0, len );
				totalLen += len;

				if ( totalLen > nextStep ) 
				{
					nextStep += step;
				}
			}

			is.close();

			os.flush();
			os.close();
			return true;
		} catch( Exception ex ) 
		{
			// On failure both streams are closed, errors from null streams are swallowed, and
			// false is returned.
			System.out.println( ".failed ('" + ex.getMessage() + "')" );
			try
			{
				is.close();
				os.close();
			}catch (Exception e) {}
		}
		return false;
	}
	/**
	 * Extract main zip file.
	 *
	 * @param updateFolder the update folder
	 * @return true, if successful
	 */
	private boolean extractMainZipFile(String updateFolder)
	{

		try{
			/**
			 * delete old Files
			 */
			this.delete_rekursiv(this.root_dir+"/tmp_basics",false);
			this.delete_rekursiv(this.root_dir+"/tmp_modules",false);

			File f = new File(updateFolder);
			// Exactly one file ending in _merged must be present. None fails, and several fail
			// too, with every candidate logged.
			File[] files = f.listFiles(new FilenameFilter(){
				public boolean accept(File dir, String name)
				{

					if(name.endsWith("_merged")){
						return true;
					}
					else
					{
						return false;
					}
				}
			});

			if(files.length == 0){
				this.setLogText("extractMainZipFile : no zip-file available");
				return false;
			}else if(files.length>1){
				this.setLogText("extractMainZipFile : too many zip-files available");
				for ( File _f : files ) 
				{
					this.setLogText("extractMainZipFile :  - " + _f.getCanonicalPath());
				}

				return false;

			}
			else
			{
				this.setLogText("extractMainZipFile : one zip-file available");
			}

			boolean extract_successful = true;

			//es ist nur ein Zip-File dabei
			ZipFile zf = new ZipFile(files[0]);

			for ( Enumeration<?> en = zf.entries(); en.hasMoreElements(); ) 
			{
				// pre_versions.dat is input to the version check only and is not installed. An
				// entry whose resolved path leaves root_dir, such as "../x", is not written and
				// marks the extraction as failed.
				ZipEntry ze = (ZipEntry) en.nextElement();

				//die pre_version nicht verarbeiten
				if("pre_versions.dat".equals(ze.getName())){
					continue;
				}else if(!this.isInsideFolder(this.root_dir, ze.getName())){
					this.setLogText("extractMainZipFile : entry outside of root_dir=" + ze.getName());
					extract_successful = false;
				}else{
					// The non-short-circuit &= keeps extracting later entries after a failure, so
					// a failed result can still leave root_dir partly changed.
					extract_successful &= this.extract_file(zf, ze.getName(), this.root_dir+"/"+ze.getName(),true);
				}
			}
			zf.close();

			this.setLogText("extractMainZipFile : status=" + extract_successful);

			//cleaning Update Folder, when not successful
			if( !extract_successful )
			{
				// On failure the staged folder and both temporary folders are deleted entirely,
				// unlike the emptying at the start.
				this.setLogText("extractMainZipFile : clear Update="+updateFolder + "");
				this.delete_rekursiv(updateFolder);
				this.delete_rekursiv(this.root_dir+"/tmp_basics");
				this.delete_rekursiv(this.root_dir+"/tmp_modules");
			}

			return extract_successful;
		}catch (Exception e)
		{

			e.printStackTrace();
			this.setLogText(e);
		}

		return false;
	}

	/** The work files. */
	Hashtable	workFiles				= new Hashtable();
	
	/** The update status. */
	Properties updateStatus;

	/**
	 * Extract updater.
	 */
	private void extractUpdater(){

		try
		{

			// read installed version of the components
			this.updateStatus = this.readVersionFile();
			if (this.updateStatus == null)
			{
				this.updateStatus = new Properties();
			}

			File tmp_basics = new File(this.root_dir+"/tmp_basics");
			
			if(tmp_basics.isDirectory())
			{
				String[] basic_list = tmp_basics.list();

				for ( int i = 0; i < basic_list.length; i++ ) 
				{
					try
					{
						// Only names starting with "updater" and not ending in ".no_extract" are
						// handled. The instruction list must be read before extract, which looks
						// it up in workFiles under the same path string. An archive that fails is
						// logged and kept, and the loop moves to the next.
						if(!basic_list[i].endsWith(".no_extract") && basic_list[i].startsWith("updater")){

							this.getZipSizeAndReadUpdateInfo(this.root_dir+"/tmp_basics/"+basic_list[i]);

							if(!this.extract(this.root_dir+"/tmp_basics/"+basic_list[i], this.root_dir,true))
							{
								throw new Exception("could not extract "+basic_list[i]);
							}
							File delFile = new File(this.root_dir+"/tmp_basics/"+basic_list[i]);

							if (!delFile.delete()) {
								setLogText("Could not delete file"+delFile.getName());
							}
							delFile=null;
						}
					}catch (Exception ex)
					{
						this.setLogText("error extractUpdater (extract_file) " + ex.toString());
						this.setLogText(ex);
					}

				}

			}

			// Saves updateStatus back to versions.dat. With no entries, writeUpdateFile refuses
			// and only logs.
			this.writeUpdateFile();
			
		}
		catch (Exception ex)
		{
			this.setLogText("error extractUpdater " + ex.toString());
			this.setLogText(ex);
		}


	}

	/**
	 * Extract.
	 *
	 * @param sourceZip the source zip
	 * @param targetDirectory the target directory
	 * @param overwrite the overwrite
	 * @return true, if successful
	 */
	private boolean extract( String sourceZip, String targetDirectory, boolean overwrite ) 
	{

		System.out.print( ".extracting '" + sourceZip + "'" );
		ZipFile zip = null;
		FileOutputStream os = null;
		try 
		{

			zip = new ZipFile( sourceZip );

			InputStream is;
			String name;
			ZipEntry entry;

			// The stored instruction lines decide the mode. If any exist, they run in order and
			// nothing else is unpacked; otherwise every entry is unpacked. An archive never read
			// by getZipSizeAndReadUpdateInfo has no list, so the lookup yields null and extract
			// returns false.
			Vector work = (Vector)workFiles.get(zip.getName());
			if(work.size()!=0)
			{
				for(int i=0;i<work.size();i++)
				{
					String t = (String)work.get(i);
					// Lines look like command(arg1,arg2,...). Splitting on parentheses and commas
					// gives the command, which is lower-cased, then its arguments, which are not
					// trimmed.
					StringTokenizer token = new StringTokenizer(t,"(),");
					String tok=token.nextToken();
					tok=tok.toLowerCase();

					// the paths of a step stay inside root_dir
					String[] paths = this.getStringArray(t,"(),");
					// Path arguments are checked against root_dir before the command runs.
					// Property commands check only their file, so
					// "addproperty(conf/a.properties,key,value)" checks conf/a.properties but not
					// key or value. version and html check nothing. Every other command checks all
					// its arguments, so "copy(a.jar,lib/a.jar)" checks both.
					int pathCount = tok.endsWith("property") ? 2 : ("version".equals(tok) || "html".equals(tok)) ? 1 : paths.length;
					for(int p = 1; p < pathCount && p < paths.length; p++)
					{
						if(!this.isInsideFolder(this.root_dir, paths[p]))
						{
							throw new Exception( "entry outside of root_dir: " + paths[p] );
						}
					}
					
					if("extract".equals(tok))
					{
						String source_file = token.nextToken();
						String target_file = token.nextToken();

						// Each target is recorded in updater.info before it is extracted.
						this.setNameToUpdateInfo(target_file);	
						
						// A failed step throws, which marks the whole archive as failed while the
						// steps before it stay applied.
						if(!this.extract_file( zip, source_file, this.root_dir+"/"+target_file, true))
						{
							throw new Exception("error extract "+t);	
						}
					}
					else if("extract_ifnotexisting".equals(tok))
					{
						String source_file = token.nextToken();
						String target_file = token.nextToken();

						this.setNameToUpdateInfo(target_file);	
						
						// nur entpacken, wenn die Datei noch nicht existiert
						File outFile = new File(this.root_dir+"/"+target_file);
						if( !outFile.exists() )
						{	

							if(!this.extract_file( zip, source_file, this.root_dir+"/"+target_file, true))
							{
								throw new Exception("error extract "+t);	
							}
						}
					}
					else if("extract_onlyifexisting".equals(tok))
					{
						/*
						 * Existiert second_target_file bereits, wird dorthin entpackt,
						 * sonst nach first_target_file.
						 * BEISPIEL extract_onlyifexisting(wow_package.jar,app/resources/properties/wow.properties,app/wowsharelib/properties/wow.properties)
						 */

						//nur file werden extrahiert
						String source_file = token.nextToken();
						
						//welcher pfad im bezug auf source_file
						String first_target_file = token.nextToken();
						String second_target_file = token.nextToken();

						this.setNameToUpdateInfo(first_target_file);
						this.setNameToUpdateInfo(second_target_file);

						File outFile = new File(this.root_dir+"/"+second_target_file);
						if( outFile.exists() )
						{	
							if(!this.extract_file( zip, source_file, this.root_dir+"/"+second_target_file, true))
							{
								throw new Exception("error extract "+t);	
							}
						}
						else
						{
							if(!this.extract_file( zip, source_file, this.root_dir+"/"+first_target_file, true))
							{
								throw new Exception("error extract "+t);	
							}
						}
					}
					else if("copy".equals(tok))
					{
						// Copies within root_dir with overwrite on, no renaming of blocked files,
						// and 10000 as the size for the dot step. The target's parent folder must
						// already exist.
						if(!this.copy(this.root_dir+"/"+token.nextToken(),this.root_dir+"/"+token.nextToken(),true, false, 10000))
						{
							throw new Exception("error copy "+t);
						}
					}
					else if("delete".equals(tok))
					{
						
						String tmpToken = token.nextToken();
						int pos = 0;
						// A leading "basic_system/" (13 characters) or "updater/" (8 characters)
						// is cut off, so "updater/lib/old.jar" deletes root_dir/lib/old.jar. A
						// failed delete is only logged, since the file may be in use.
						if(tmpToken.startsWith("basic_system/"))
						{
							pos = 13;
						}
						else if(tmpToken.startsWith("updater/"))
						{
							pos = 8;
						}
						
						if(!this.delete(this.root_dir+"/"+tmpToken.substring(pos)))
						{
							this.setLogText("could not delete the file " + t + ". It is possible is now in use!");
						}						
					}
					else if("join".equals(tok))
					{
						String inFile = token.nextToken();
						String targetFile = token.nextToken();

						// join already deletes inFile after a successful merge, so this delete
						// acts only after a failed merge, when the old target is unchanged.
						this.join(this.root_dir+"/"+inFile,
								  this.root_dir+"/"+targetFile);

						this.delete(this.root_dir+"/"+inFile);
					}
					else if("addproperty".equals(tok))
					{
						// The results of the three property commands are not checked, so a missing
						// file or key does not stop the list.
						this.addProperty(	this.root_dir+"/"+token.nextToken()
										,			token.nextToken()
										,			token.nextToken());
					}
					else if("changeproperty".equals(tok))
					{

						this.changeProperty(this.root_dir+"/"+token.nextToken()
											,token.nextToken()
											,token.nextToken());
					}
					else if("removeproperty".equals(tok))
					{
						this.removeProperty(this.root_dir+"/"+token.nextToken(),
											token.nextToken());
					}
					else if("execute".equals(tok))
					{

						String packagePath = token.nextToken();
						String className = token.nextToken();

						//get PackageName only
						String packageName = "";
						// The package name is the last path segment after "/" or "\".
						// "pkg/custom.jar" gives custom.jar, which is extracted to root_dir, run,
						// and then deleted.
						StringTokenizer pack = new StringTokenizer(packagePath,"\\/",false);
						while( pack.hasMoreTokens() )
						{
							packageName = pack.nextToken();
						}

						this.extract_file(zip, packagePath, this.root_dir+"/"+packageName, true);

						this.executeCustomCode(packageName,className);

						this.delete(this.root_dir+"/"+packageName);
					}
					else if("html".equals(tok))
					{

					}
					else if("version".equals(tok))
					{
						// The zip path is split on "." and "\". For each part containing
						// "updater", the next argument is taken as the updater version and stored
						// both in updateStatus and in the updater_version system property.
						StringTokenizer utoken = new StringTokenizer(zip.getName(),".\\");

						String tok_tmp = "";

						while(utoken.hasMoreTokens()){
							tok_tmp = utoken.nextToken();
							if(tok_tmp.indexOf("updater")!=-1)
							{
								String tmp_tok=token.nextToken();
								this.updateStatus.setProperty("updater", tmp_tok);
								System.setProperty("updater_version", tmp_tok);
							}
						}
					}
					else
					{
						// An unknown command logs its index and skips all remaining lines, yet the
						// archive still counts as extracted.
						this.setLogText("Error in line "+ i);
						break;
					}
				}
			}
			else
			{
				// Without instructions, entries containing update_install are skipped, and every
				// other entry must resolve inside targetDirectory.
				for ( Enumeration<?> en = zip.entries(); en.hasMoreElements(); ) 
				{
					entry = ( ZipEntry )en.nextElement();
					name = entry.getName();

					if(name.indexOf("update_install")!=-1)
					{
						continue;
					}

					if(!this.isInsideFolder(targetDirectory, name))
					{
						throw new Exception( "entry outside of target directory: " + name );
					}

					File outFile = new File(targetDirectory+"/"+entry.getName());
					// An existing file is deleted first, and only when overwrite is true. Existing
					// folders are kept.
					if( outFile.exists() && !outFile.isDirectory() )
					{	
						if( !overwrite ) 
						{
							throw new Exception( "overwriting file not allowed" );
						}
						if( !outFile.delete() )
						{
							throw new Exception( "could not delete file" );
						}
					}

					if( entry.isDirectory() ) 
					{
						File _dir = new File(targetDirectory+"/"+entry.getName());
						if(!_dir.exists())
						{
							_dir.mkdirs();
						}
						continue;
					}

					is = zip.getInputStream( entry );

					// Parent folders are created because a zip may list a file before, or without,
					// its directory entry.
					outFile.getParentFile().mkdirs();

					os = new FileOutputStream( targetDirectory+"/"+entry.getName() );

					byte[] bytes = new byte[ 20000 ];
					int len;

					while( true )
					{
						len = is.read( bytes );

						if ( len == -1 ) 
						{
							break;
						}
						os.write( bytes, 0, len );
					}
					is.close();
					os.close();
				}
			}

			zip.close();

			zip = null;
			System.out.println( ".ok" );
		}
		catch( Exception ex ) 
		{
			try
			{
				if(os!=null){
					os.close();
				}
				if(zip!=null){
					zip.close();
					zip=null;
				}
			}
			catch (Exception e) { }
			this.setLogText(ex.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Checks whether a zip entry name resolves to a location inside the given folder.
	 *
	 * @param baseFolder the folder the entry is extracted to
	 * @param entryName the name of the zip entry
	 * @return true, if the entry stays inside the folder
	 * @throws IOException if a path cannot be resolved
	 */
	private boolean isInsideFolder(String baseFolder, String entryName) throws IOException
	{
		// Both paths are made canonical, so ".." and links are resolved before comparing. The base
		// gets a trailing separator so a sibling such as "/r2/x" does not count as inside "/r".
		// "../x" under "/r" resolves to "/x" and fails, while an empty name resolves to the base
		// itself and passes.
		File base = new File(baseFolder).getCanonicalFile();
		File target = new File(base, entryName).getCanonicalFile();
		String basePath = base.getPath();
		if(!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		return target.equals(base) || target.getPath().startsWith(basePath);
	}

	public boolean join(
			String sourceFile
			, String targetFile
			) 
	{

		// Merges sourceFile's entries into targetFile in memory and deletes sourceFile only on
		// success. A failed delete is printed but does not change the result.
		boolean	success 	= true;

		this.setLogText(System.getProperty("updater.join") + ":  " + targetFile);

		success &= this.createZipFileRAM(sourceFile, targetFile);

		if(success) 
		{
			File delFile = new File(sourceFile);
			if (!delFile.delete())
			{
				System.out.println("Could not delete file "+delFile.getName());
			}
			delFile=null;
		}
		return success;
	}

	/**
	 * Adds the property.
	 *
	 * @param propertyFile the property file
	 * @param propertyName the property name
	 * @param propertyValue the property value
	 * @return true, if successful
	 */
	public boolean addProperty
	(
			String 		propertyFile
			, String 	propertyName
			, String 	propertyValue
			)
	{
		// The file must already exist, since it is loaded before the value is set.
		// Properties.store then rewrites the whole file, so comments and key order are not kept.
		// Any failure returns false without logging.
		try
		{
			this.setLogText(System.getProperty("updater.addProperty") + ":  " + propertyName);
			java.io.FileInputStream fis = new java.io.FileInputStream(propertyFile);
			java.util.Properties p       = new java.util.Properties();
			p.load( fis );
			fis.close();
			p.setProperty( propertyName, propertyValue );
			java.io.FileOutputStream fos = new java.io.FileOutputStream(propertyFile);
			p.store( fos, "" );
			fos.close();

			return true;

		}
		catch( Exception ex )
		{

			return false;
		}   
	}

	/**
	 * Change a previously set property value.
	 *
	 * @param propertyFile .properties
	 * @param propertyName String
	 * @param propertyValue String
	 * @return boolean.
	 */
	public boolean changeProperty(	
			String 		propertyFile
			, String 	propertyName
			, String 	propertyValue
			)
	{
		try
		{
			// The key must already exist; a missing key returns false without adding it. Between
			// the two steps the key is briefly absent from the file.
			if(!this.removeProperty(propertyFile, propertyName))
			{
				return false;
			}

			if(!this.addProperty(propertyFile,propertyName,propertyValue))
			{
				return false;
			}

			this.setLogText(System.getProperty("updater.changeProperty") + ":  " + propertyName);
			return true;
		}
		catch( Exception ex )
		{
			return false;
		}
	}

	/**
	 * remove Property.
	 *
	 * @param propertyFile String
	 * @param propertyName String
	 * @return boolean
	 */
	public boolean removeProperty(String propertyFile, String propertyName){
		try
		{
			this.setLogText(System.getProperty("updater.removeProperty") + ":  " + propertyName);
			Properties p = new Properties();
			FileInputStream fis = new FileInputStream(propertyFile);
			p.load(fis);
			fis.close();
			// A missing key leaves the file unchanged and returns false.
			if (!p.containsKey(propertyName))
			{
				return false;
			}
			p.remove(propertyName);
			FileOutputStream fos = new FileOutputStream(propertyFile);
			p.store(fos,"");
			fos.close();
			return true;
		}
		catch( Exception ex )
		{
			return false;
		}
	}


	/**
	 * Extracts a zip entry (file entry).
	 *
	 * @param inZip
	 *          the input zip file
	 * @param sourceFile
	 *          the name of the entry to be extracted
	 * @param targetFile
	 *          the path of the extracted file
	 * @param overwrite
	 *          whether an existing file may be replaced
	 * @return true, if successful
	 */
	public boolean extract_file(ZipFile inZip, String sourceFile, String targetFile, boolean overwrite) 
	{

		InputStream is 		= null;
		FileOutputStream os	= null;
		try 
		{
			this.setLogText(System.getProperty("updater.extract") + ":  " + targetFile);
			// An unknown entry name gives null, and the exception from using it makes the result
			// false.
			ZipEntry entry = inZip.getEntry(sourceFile);


			File outFile = new File(targetFile);
			
			// An existing file is deleted before writing, and only when overwrite is true. An
			// existing folder at the target is left untouched.
			if( outFile.exists() && !outFile.isDirectory() )
			{	
				if( !overwrite )
				{
					throw new Exception( "overwriting file "+targetFile+" not allowed" );
				}
				if( !outFile.delete() ) 
				{
					throw new Exception( "could not delete file  "+targetFile );
				}
			}

			// File entries get their parent folders created first; directory entries simply become
			// folders.
			if( !entry.isDirectory() )
			{
				File target_dir = new File(targetFile).getParentFile();
				if(!target_dir.exists())
				{
					target_dir.mkdirs();
				}

				is = inZip.getInputStream( entry );

				os = new FileOutputStream( targetFile , false);

				byte[] bytes = new byte[ 20000 ];
				int len;

				while( true ) 
				{
					len = is.read( bytes );

					if ( len == -1 ) 
					{
						break;
					}
					os.write( bytes, 0, len );
				}

				is.close();
				os.close();
			}else
			{
				File _dir = new File(targetFile);
				if(!_dir.exists())
				{
					_dir.mkdirs();	
				}
			}
		}
		catch( Exception ex )
		{
			this.setLogText("extract_file:  " + ex.getMessage());
			return false;	
		}
		finally
		{
			// Streams already closed are closed again without effect. A null stream after an early
			// failure throws here, and that exception is swallowed.
			try
			{
				is.close();
				os.close();
			}
			catch (Exception e)
			{
			}
		}
		return true;
	}

	/**
	 * Joins two zip files in memory and writes the result to zipFileOld.
	 * 
	 * @param zipFileDiv the zip with the changed entries
	 * @param zipFileOld the zip to be replaced
	 * @return boolean
	 */
	private boolean createZipFileRAM(String zipFileDiv, String zipFileOld)
	{
		ZipFile zipFile1 = null;
		ZipFile zipFile2 = null;
		ZipOutputStream zos = null;
		try
		{
			System.out.print( ".reassembling of '" + zipFileOld + "' with '" + zipFileDiv + "'" );

			// Holds every file entry's bytes by name. Entries of zipFileDiv are read second, so
			// they replace same-named entries of zipFileOld: old {a,b} plus div {b,c} gives a, the
			// div's b, and c. Folder entries are dropped.
			Hashtable	hashFiles 	= new Hashtable();

			zipFile1 			= new ZipFile(zipFileOld);
			zipFile2	 		= new ZipFile(zipFileDiv);
			Enumeration enumOfZipOld 	= zipFile1.entries();
			Enumeration enumOfZipDiv	= zipFile2.entries();

			ZipEntry zipEntryOld;
			ZipEntry zipEntryDiv;

			// alle Eintraege beider Zips im Speicher sammeln,
			// gleichnamige Eintraege aus zipFileDiv ersetzen die aus zipFileOld

			while(enumOfZipOld.hasMoreElements()){
				zipEntryOld = (ZipEntry)enumOfZipOld.nextElement();
				if(!zipEntryOld.isDirectory())
				{
					InputStream is = zipFile1.getInputStream( zipEntryOld );
					byte[] bytes 			= new byte[ 100000 ];
					// The content array is sized from the declared entry size, so each entry must
					// record its uncompressed size.
					byte[] fileContent 		= new byte[ (int)zipEntryOld.getSize() ];
					int len;

					int tlen=0;
					while( true ){
						len = is.read( bytes );
						if ( len == -1 ){
							break;
						}

						System.arraycopy(bytes, 0, fileContent, tlen, len);
						tlen += len;
					}
					is.close();
					hashFiles.put(zipEntryOld.getName(), fileContent);
				}
			}

			while(enumOfZipDiv.hasMoreElements())
			{

				zipEntryDiv = (ZipEntry)enumOfZipDiv.nextElement();
				if(!zipEntryDiv.isDirectory())
				{
					InputStream is 			= zipFile2.getInputStream( zipEntryDiv );
					byte[] bytes 			= new byte[ 100000 ];
					byte[] fileContent 		= new byte[ (int)zipEntryDiv.getSize() ];
					int len;

					int tlen=0;
					while( true )
					{
						len = is.read( bytes );
						if ( len == -1 )
						{
							break;
						}

						System.arraycopy(bytes, 0, fileContent, tlen, len);
						tlen += len;
					}

					is.close();

					hashFiles.put(zipEntryDiv.getName(), fileContent);
				}
			}

			// Both inputs are closed before zipFileOld is opened for writing, because the output
			// replaces it.
			zipFile1.close();
			zipFile2.close();

			String filename  	= "";
			byte[] bytes		= null;

			zos = new ZipOutputStream(new FileOutputStream(zipFileOld));
			zos.setMethod(ZipOutputStream.DEFLATED);

			// Entries are written in the Hashtable's key order, not in their order in either
			// archive.
			Enumeration keys = hashFiles.keys();

			while(keys.hasMoreElements())
			{
				filename 	= (String) keys.nextElement();
				bytes 		= (byte[]) hashFiles.get(filename);

				zos.putNextEntry( new ZipEntry(filename) );
				zos.write(bytes);
				zos.flush();
			}

			zos.close();

			System.out.println( ".ok" );
			return(true);
		}
		catch( Exception ex )
		{
			System.out.println( ".failed ('" + ex.getMessage() + "')" );
			ex.printStackTrace();
			this.setLogText(ex);
			try
			{
				zipFile1.close();
				zipFile2.close();
				zos.close();
			}catch (Exception e) {}
			return(false);
		}
	}

	/**
	 * Read version file.
	 * 
	 * @return Properties
	 */
	private Properties readVersionFile(){

		// Resolved relative to the working directory. Returns null when the file is absent or
		// unreadable.
		File versionFile = new File("versions.dat");

		if ( !versionFile.exists() )
		{
			return null;
		}
		try
		{
			Properties versions = new Properties();
			FileInputStream fis = new FileInputStream(versionFile);
			versions.load( fis );
			fis.close();
			return versions;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			this.setLogText(ex);
		}
		return null;
	}


	/**
	 * write the current installed update or version.
	 * 
	 * @return boolean
	 */
	private boolean writeUpdateFile() 
	{
		try
		{
			// An empty set is not written, so an existing versions.dat is left as it is.
			if ( updateStatus.size() == 0 ) 
			{
				throw new Exception("no updates inserted");
			}

			FileOutputStream fos = new FileOutputStream("versions.dat");
			updateStatus.store(fos,"");
			fos.close();
			return true;
		}
		catch( Exception ex )
		{
			this.setLogText(ex);
			return false;
		}
	}

	/**
	 * Gets the string array.
	 * 
	 * @param value
	 *            the value
	 * @param tokens
	 *            the tokens
	 * 
	 * @return the string array
	 */
	public String[] getStringArray( String value, String tokens ) 
	{
		// Null input gives an empty array. Empty tokens between delimiters are dropped, so
		// "copy(x,y)" split on "()," gives copy, x, y.
		if ( value == null || tokens == null ) 
		{
			return new String[0];
		}

		StringTokenizer tok = new StringTokenizer( value, tokens );

		int tokCount = tok.countTokens();

		String[] str = new String[ tokCount ];

		for ( int i = 0; i < tokCount; i++ ) 
		{
			str[i] = tok.nextToken();
		}

		return str;
	}

	/**
	 * Delete.
	 * 
	 * @param file the file
	 */
	public boolean delete( String file )
	{
		try
		{
			// A missing file gives false without an error. A file that cannot be deleted prints an
			// error and also gives false.
			this.setLogText(System.getProperty("updater.delete") + ":  " + file);

			File _file = new File(file);

			if (!_file.exists())
			{
				return false;
			}
			else if (!_file.delete())
			{
				throw new Exception ();
			}

			return true;
		}
		catch( Exception ex ) 
		{
			System.out.println("error delete " + ex.toString());
			return false;
		}
	}

	/**
	 * Delete_rekursiv.
	 * 
	 * @param file the file
	 */
	public boolean delete_rekursiv( String file )
	{
		return this.delete_rekursiv(file, true);
	}

	public boolean delete_rekursiv( String file, boolean deleteFolders )
	{
		try
		{
			this.setLogText("delete_rekursiv :  " + file);

			File _file = new File(file);

			// Children are removed along with their folders, because the recursive call uses the
			// one-argument form; deleteFolders decides only whether the top folder goes. A child
			// that cannot be deleted is not reported directly. With deleteFolders true it makes
			// the folder's own delete fail, while with false the result is still true.
			if (_file.isDirectory())
			{
				for( File f : _file.listFiles())
				{
					this.delete_rekursiv(f.getCanonicalPath());
				}

				if(deleteFolders){
					if (!_file.delete()){
						throw new Exception();
					}
					else
					{
						return true;
					}
				}
				else{
					return true;
				}
			}
			else
			{
				// A path that does not exist gives false.
				if (!_file.exists()){
					return false;
				}
				else if (!_file.delete()){
					throw new Exception ();
				}
				else{
					return true;
					}
			}
		}
		catch( Exception ex )
		{
			System.out.println("error delete " + ex.toString());
			return false;
		}
	}

	/**
	 * Copy.
	 * 
	 * @param source the source
	 * @param destination the destination
	 */
	public boolean copy( String source, String destination, boolean overwrite, boolean comment_if_blocked, long size ) 
	{
		this.setLogText(System.getProperty("updater.copy") + ":  " + source);
		// With a known size, a dot is printed every size/25 bytes. The copy command passes 10000,
		// giving a step of 400, so with 20000-byte reads nearly every block prints a dot. Without
		// a size, the step is 1000000 bytes.
		long step = (size!=-1 ? (size/25) : 1000000);
		long nextStep = 0;
		boolean file_commented = false;
		FileInputStream is = null;
		FileOutputStream os = null;
		try 
		{
			File outFile = new File( destination );
			// No parent folders are created here, so the destination folder must already exist.
			if( outFile.exists() )
			{
				if( !overwrite ) 
				{
					throw new Exception( "overwriting file not allowed" );
				}

				if( !outFile.delete() )
				{
					if(comment_if_blocked)
					{
						//file gets copied with "_"  sign  at end of name - user has to take action then
						destination = destination + "_";
						file_commented = true;
						System.out.print("...blocked....");
					}
					else
					{
						throw new Exception( "could not delete file" );
					}
				}
			}

			is = new FileInputStream( source );
			os = new FileOutputStream( destination );
			
			byte[] bytes = new byte[ 20000 ];
			int len;

			int totalLen = 0;

			while( true ) 
			{

				len = is.read( bytes );

				if ( len == -1 ) 
				{
					break;
				}
				os.write( bytes, 0, len );
				totalLen += len;

				if( totalLen > nextStep ) 
				{
					nextStep += step;
					System.out.print( "." );
				}
			}
			is.close();
			os.flush();
			os.close();
			if(file_commented) 
			{
				//writes the pending rename into update.todo
				FileOutputStream updateFile = new FileOutputStream("update.todo");
				updateFile.write(("rename" + System.currentTimeMillis() + "=" +destination+","+destination.substring(0, destination.length()-1)).getBytes());
				updateFile.close();
			}
			System.out.println(".ok");
		}
		catch( Exception ex ) 
		{
			System.out.println( ".failed ('" + ex.getMessage() + "')" );
			try
			{
				is.close();
				os.close();
			}catch (Exception e) {}
			return false;
		}
		return true;
	}

	/**
	 * Execute custom code.
	 * 
	 * @param packageName String
	 * @param className String
	 */
	public void executeCustomCode(String packageName, String className){

		try{

			this.setLogText(System.getProperty("updater.execute") +  ":  " + className);

			// The package is loaded by a new class loader whose parent is this class's loader.
			File f = new File(this.root_dir+"/"+packageName);

			String path ="file:///"+ f.getAbsolutePath();
			URL url = new URL(path);

			URLClassLoader classLoader =  new URLClassLoader (new URL[]{url},this.getClass().getClassLoader()); 
			// A trailing ".class" is dropped, so "pkg.Custom.class" becomes "pkg.Custom".
			if(className.endsWith(".class")) {
				className=className.substring(0,className.lastIndexOf("."));
			}
			// starting point

			Class appClass = classLoader.loadClass(className);
			// Looks up startCustomCode with the interfaces RACChecker implements, IChecker, as
			// parameter types. It is invoked on a new instance made by the no-argument
			// constructor, with this checker as the argument. Errors are only logged.
			Method m = appClass.getMethod( "startCustomCode",this.getClass().getInterfaces() );
			m.setAccessible( true );
			m.invoke( m.getDeclaringClass().newInstance(), this);
			classLoader.close();
		}catch (Exception ex)
		{
			ex.printStackTrace();
			this.setLogText(ex);
		}
	}



	/**
	 * get Zip size
	 * Read Update_Info.
	 * 
	 * @param path String
	 */
	private int getZipSizeAndReadUpdateInfo(String path) {
		// Collects the lines of every entry whose lower-cased name contains update_install and
		// ends with update_info.txt, skipping null and "null" lines. The list is stored under the
		// archive path even when empty, which is the case extract tests for. Returns the
		// instruction count, the entry count when there are no instructions, or 0 on error.
		Vector work 	= new Vector();

		ZipFile zip 	=null;
		try {
			zip = new ZipFile(path);

			for ( Enumeration _enum = zip.entries(); _enum.hasMoreElements(); )
			{
				ZipEntry _entry = ( ZipEntry ) _enum.nextElement();

				String name = _entry.getName().toLowerCase();

				if(	name.indexOf("update_install")!=-1 &&
					name.endsWith("update_info.txt"))
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(zip.getInputStream(_entry)));

					while (br.ready()) 
					{
						String line = br.readLine();
						if(line!=null && !"null".equals(line))
						{
							work.add(line);
						}
					}
				}
			}

			workFiles.put(zip.getName(), work);

			if(work.size()!=0)
			{
				return (work.size());
			}
			else
			{
				return zip.size();
			}

		} catch ( Exception ex) 
		{
			this.setLogText(ex);
		}
		finally
		{
			try
			{
				zip.close();
				zip=null;
			} catch (Exception e){}		
		}
		return 0;
	}
	/**
	 * Update_Info.
	 * 
	 * @param name the name to be recorded
	 */
	private void setNameToUpdateInfo(String name) 
	{
		// Keeps the set of all names passed, stored as name=name in root_dir/updater.info. The
		// file is reloaded and rewritten whole on each call.
		Properties p 	= new Properties();
		File file;

		try
		{

			file = new File(this.root_dir+"/updater.info");

			if(file.exists())
			{

				FileInputStream fis  = new FileInputStream(file);
				p.load(fis);
				fis.close();
			}

			p.setProperty(name, name);
			FileOutputStream fos = new FileOutputStream(file.getAbsolutePath(),false);
			p.store(fos, "");
			fos.close();

		}catch (Exception ex)
		{
			ex.printStackTrace();
			this.setLogText(ex);
		}
	}
	
	 /**
	 * The Class JGradientButton.
	 */
	private static class JGradientButton extends JButton 
	{
		
		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;

		/**
		 * Instantiates a new j gradient button.
		 *
		 * @param text the text
		 */
		public JGradientButton(String text) 
		{
			super(text);
			// The built-in fill is turned off so that the gradient painted in paintComponent shows
			// behind the text the superclass draws.
			setContentAreaFilled(false);
			setFocusPainted(false);
		}

		/**
		 * Paint component.
		 *
		 * @see javax.swing.AbstractButton#paintComponent(java.awt.Graphics)
		 */
		protected void paintComponent(Graphics g) 
		{
			Graphics2D g2 = (Graphics2D) g.create();
			
			// Paints a vertical gradient from a brighter shade at y=15 to the configured color at
			// the bottom edge; rows above 15 get the brighter shade. It reads the static color
			// parser, so displayFrame must have run first.
			g2.setPaint(new GradientPaint(new Point(0, 15),color.stringToColor(getPropertyValue(PROPERTY_BUTTON_BACKGROUND)).brighter(),new Point(0, getHeight()),color.stringToColor(getPropertyValue(PROPERTY_BUTTON_BACKGROUND))));
			g2.fillRect(0, 0, getWidth(), getHeight());
				
			g2.dispose();
			// The superclass paints after the fill, so the label and border appear on top.
			super.paintComponent(g);
		}
	}
	
	
	
	/**
	 * IDs passed to getPropertyValue for messages, colors and button texts. They are also the
	 * values of selectedPropertyID that the button listeners switch on.
	 */
	private static final int PROPERTY_BACKGROUND_COLOR 			= 1;
	private static final int PROPERTY_PROGRESSBAR_COLOR 		= 2;
	private static final int PROPERTY_TITLE						= 3;
	private static final int PROPERTY_BACKUP_TEXT 				= 4;
	private static final int PROPERTY_TITLE_BORDER				= 5;
	private static final int PROPERTY_TEXT_FOREGROUND			= 6;
	private static final int PROPERTY_BACKUP_NOT_SUCCESSFUL 	= 7;
	private static final int PROPERTY_BACKUP_SUCCESSFUL			= 8;
	private static final int PROPERTY_UPDATE_NOT_SUCCESSFUL		= 9;
	private static final int PROPERTY_NOT_ENOUGH_SPACE			=11;
	private static final int PROPERTY_BUTTON_BACKGROUND			=12;
	private static final int PROPERTY_CLOSE_BUTTON_TEXT			=13;
	private static final int PROPERTY_RE_TRY_BUTTON_TEXT		=14;
	private static final int PROPERTY_NEED_ROLLBACK				=15;
	private static final int PROPERTY_MERGE_FILE_NOT_SUCCESSFUL	=16;
	private static final int PROPERTY_MAIN_ZIP_CORRUPT			=17;
	private static final int PROPERTY_ROLLBACK_BUTTON_TEXT		=18;
	
	public static String getPropertyValue(int propertyID)
	{
		// Each ID maps to a key in checker.properties with a built-in default. An unknown ID
		// returns "unknown property ID" followed by the number.
		switch (propertyID)
		{
			case PROPERTY_BACKGROUND_COLOR:
				return properties.getProperty("backgroundColor","rgb(255, 255, 255)");
				
			case PROPERTY_PROGRESSBAR_COLOR:
				return properties.getProperty("progressbarColor", "rgb(249, 81, 8)");
				
			case PROPERTY_TITLE:
				return properties.getProperty("title","Update");
				
			case PROPERTY_BACKUP_TEXT:
				return properties.getProperty("backupText","Please wait while update is in progress!");
				
			case PROPERTY_TITLE_BORDER:
				return properties.getProperty("titleBorder", "rgb(98, 96, 97)");
				
			case PROPERTY_TEXT_FOREGROUND:
				return properties.getProperty("textForeground", "rgb(0, 0, 0)");
				
			case PROPERTY_BACKUP_NOT_SUCCESSFUL:
				return properties.getProperty("backupNotSuccesful","An error has occurred during the update." +
																   "\n\nClick \"Retry\" for another attempt.\nClick \"Close\" to start the application without update.");
				
			case PROPERTY_BACKUP_SUCCESSFUL:
				return properties.getProperty("backupSucessful", "Backup and Update successful");
				
			case PROPERTY_UPDATE_NOT_SUCCESSFUL:
				return properties.getProperty("updateNotSuccesful","An error has occurred during the update and the application need a recovery." +
																   "\n\nClick \"Start\" to do recovery now.\nClick \"Close\" to stop the application without update.");

			case PROPERTY_NOT_ENOUGH_SPACE:
			{
				// Built from four keys with the current numbers between them. With the default
				// texts, a need of 3 and 1 GB free, it shows "needed GBytes    : 3" and "available
				// GBytes  : 1". The values come from the last isEnoughFreeDiskSpace call.
				String n  = properties.getProperty("notEnoughSpace_1", "Not enough free hard disk space available to perform the update!");
				n += properties.getProperty("notEnoughSpace_2", "\n\nneeded GBytes    : ");
				n += neededFreeDiskSpaceForBackup;
				n += properties.getProperty("notEnoughSpace_3", "\navailable GBytes  : ");
				n += freeDiskSpace;
				n += properties.getProperty("notEnoughSpace_4", "\n\nPlease ensure that enough free disk space available for this update." +
																"\n\nClick \"Retry\" for another attempt.\nClick \"Close\" to start the application without update.");
				return n;
			}
	
			case PROPERTY_BUTTON_BACKGROUND:
				return properties.getProperty("buttonBackground", "rgb(134, 132, 133)");
				
			case PROPERTY_CLOSE_BUTTON_TEXT:
				return properties.getProperty("closeButtonText", "Close");
				
			case PROPERTY_RE_TRY_BUTTON_TEXT:
				return properties.getProperty("retryButtonText", "Retry");
				
			case PROPERTY_NEED_ROLLBACK:
				return properties.getProperty("needRollBack","An error has occurred during the update and the application need a recovery." +
																   "\n\nClick \"Start\" to do recovery now.\nClick \"Close\" to stop the application without update.");
			case PROPERTY_MERGE_FILE_NOT_SUCCESSFUL:
			{

				// Names the folder being merged when the failure happened, taken from
				// actualSelectedUpdateFolder.
				String m  = properties.getProperty("mergeFileNotSuccessFul_1", "Update not complete! Update:");
				m += actualSelectedUpdateFolder;
				m += properties.getProperty("mergeFileNotSuccessFul_2", "\nPlease retry the download from server." +
																		"\n\nClick \"Close\" to start the application without update.");
				return m;
			}
			case PROPERTY_MAIN_ZIP_CORRUPT:
				return properties.getProperty("mainZipCorrupt", "An error has occurred during the update." +
				   												"\n\nClick \"Retry\" for another attempt.\nClick \"Close\" to start the application without update.");
				
			case PROPERTY_ROLLBACK_BUTTON_TEXT:
				return properties.getProperty("rollbackButtonText", "Start");
	
			default:
				return "unknown property ID "+propertyID;
		}
		
	}
}
