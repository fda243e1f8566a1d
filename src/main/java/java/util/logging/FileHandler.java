package java.util.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A handler for writing to log files.
 */
public class FileHandler extends StreamHandler {

	/**
	 * Base name of pattern for the files.
	 */
	private String pattern;

	/**
	 * Maximum number of generations.
	 */
	private int count;

	/**
	 * Maximum file size in bytes.
	 */
	private int limit;

	/**
	 * Flag used when opening an output stream. true appends to existing file false
	 * overwrites the file
	 */
	private boolean append;

	/**
	 * Unique number for a name if needed.
	 */
	private int uniqueNum = 0;

	/**
	 * Tracks state of FileHandler for close()
	 */
	private int fstate = OPEN;

	/**
	 * Name of current log file.
	 */
	private String fileName;

	/**
	 * File output stream
	 */
	private FileOutputStream fout;

	/**
	 * File lock stream
	 */
	private FileOutputStream lckOut;

	/**
	 * Synchronization object shared by all FileHandlers
	 */
	private static Object lock = new Object();

	// Property strings

	private static final String LIMIT_PROPERTY = ".limit";

	private static final String COUNT_PROPERTY = ".count";

	private static final String APPEND_PROPERTY = ".append";

	private static final String PATTERN_PROPERTY = ".pattern";

	// Constants for pattern fields

	/**
	 * Denotes temporary directory path name pattern
	 */
	private static final String TEMP_DIRECTORY_PATTERN = "%t";

	/**
	 * Denotes user home path name pattern
	 */
	private static final String USER_HOME_PATTERN = "%h";

	/**
	 * Denotes generation number pattern
	 */
	private static final String GENERATION_NUMBER_PATTERN = "%g";

	/**
	 * Denotes unique number pattern
	 */
	private static final String UNIQUE_NUMBER_PATTERN = "%u";

	/**
	 * Denotes % character
	 */
	private static final String PERCENT_PATTERN = "%%";

	// States for close()
	private static final int OPEN = 0;

	private static final int CLOSED = 1;

	/**
	 * Constructs FileHandler from the LogManager configuration.
	 *
	 * @throws IOException          if an I/O error occurs when opening the
	 *                              FileHandler.
	 * @throws SecurityException    if a security manager exists and the caller does
	 *                              not have LoggingPermission("control")
	 */
	public FileHandler() throws IOException, SecurityException {
		// Only to verify access
		LogManager.getLogManager().checkAccess();

		// Read count, limit, append and pattern from the configuration or use defaults.
		readAdditionalProperties();

		initialize(); // Open the lock and log files
	}

	/**
	 * Construct a FileHandler with a pattern for log file names.
	 * <p>
	 * The output file is overwritten rather than appended to.
	 * </p>
	 *
	 * @param pattern name of output file
	 * @throws IllegalArgumentException if pattern is Null
	 * @throws IOException          if an I/O error occurs when opening the
	 *                              FileHandler.
	 * @throws SecurityException    if a security manager exists and the caller does
	 *                              not have LoggingPermission("control").
	 */
	public FileHandler(String pattern) throws IOException, SecurityException {
		this(pattern, false);
	}

	/**
	 * Construct a FileHandler with a pattern for log file names.
	 *
	 * @param pattern Name of output file(s).
	 * @param append  Flag for appending to the output file. true appends and false
	 *                overwrites file.
	 * @throws IllegalArgumentException if pattern is Null.
	 * @throws IOException          if an I/O error occurs when opening the
	 *                              FileHandler.
	 * @throws SecurityException    if a security manager exists and the caller does
	 *                              not have LoggingPermission("control").
	 */
	public FileHandler(String pattern, boolean append) throws IOException, SecurityException {
		this(pattern, 0, 1, append);
	}

	/**
	 * Construct a FileHandler with a pattern for log file names.
	 *
	 * @param pattern Name of the output file(s)
	 * @param limit   Maximum size before rotating the output file.
	 * @param count   Number of files rotated.
	 * @throws IllegalArgumentException if limit < 0, count <= 0 or pattern is Null
	 * @throws IOException              if an I/O error occurs opening the
	 *                                  FileHandler.
	 * @throws SecurityException        if a security manager exists and the caller
	 *                                  does not have LoggingPermission("control").
	 */
	public FileHandler(String pattern, int limit, int count) throws IOException, SecurityException {
		this(pattern, limit, count, false);
	}

	/**
	 * Construct a FileHandler with a pattern for log file names.
	 *
	 * @param pattern Name of output file(s)
	 * @param limit   Maximum size before rotating the output file.
	 * @param count   number of files rotated.
	 * @param append  Flag for appending to the output file. true appends and false
	 *                overwrites file.
	 * @throws IllegalArgumentException if limit < 0, count <= 0 or pattern is Null
	 * @throws IOException              if an I/O error occurs when opening the
	 *                                  FileHandler.
	 * @throws SecurityException        if a security manager exists and the caller
	 *                                  does not have LoggingPermission("control").
	 */
	public FileHandler(String pattern, int limit, int count, boolean append) throws IOException, SecurityException {
		// Check for SE permission
		LogManager.getLogManager().checkAccess();

		// Initialize passed parameters
		if (limit < 0 || count <= 0) {
			throw new IllegalArgumentException();
		}
		if (pattern == null) {
			throw new IllegalArgumentException();
		}
		this.pattern = pattern;
		this.limit = limit;
		this.count = count;
		this.append = append;

		initialize(); // Open the lock and log files
	}

	/**
	 * Formats and publishes a log record to a file or a series of formatted output
	 * files.
	 *
	 * @param record The LogRecord to be published
	 */
	@Override
	public void publish(LogRecord record) {
		/*
		 * Ignored once closed. Rotates before writing if the limit is already
		 * reached, and again after writing if it was exceeded.
		 */
		if (fstate == CLOSED) {
			// Records published after close() are dropped.
			return;
		}

		synchronized (this) {

			// Rotates first when the current file already holds limit bytes or more.
			checkFileSize();

			super.publish(record);

			if (limit != 0) {

				// Only reached with a nonzero limit. The record that crosses the limit stays in
				// the old file, and the next record goes to a new generation.
				if (writtenLen > limit) {
					try {
						// Cleared before rotating; createFileOutputStream then sets it to the new
						// file's length. Rotation errors are ignored.
						writtenLen = 0;
						rotateFiles();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Closes all the output streams and the open log files.
	 *
	 * @throws SecurityException if no LoggingPermission("control").
	 */
	@Override
	public synchronized void close() throws SecurityException {
		LogManager.getLogManager().checkAccess();
		// Set before the streams are closed, so publish stops writing.
		fstate = CLOSED;

		try {
			lckOut.close(); // Release the lock.
		} catch (IOException e) {
		}

		new File(replaceGeneratedNum(0, uniqueNum) + ".lck").delete();

		super.close();
	}

	/********************************************************************
	 * Private package methods
	 ********************************************************************/

	/**
	 * Initialize properties in configuration
	 */
	@Override
	void initializeProperties() {
		try {
			// Get the basic stream formatter
			super.initializeProperties();

			// Read this class's configuration, defaulting to Level.ALL and XMLFormatter
			className = this.getClass().getName();
			readProperties(className, Level.ALL, XMLFormatter.class);
		} catch (Exception e) {
			// Configuration errors are reported, not thrown, so construction continues.
			reportError(null, e, ErrorManager.GENERIC_FAILURE);
		}
	}

	/*********************************************************************
	 * Private Methods
	 *********************************************************************/

	/*
	 * Sets limit property.
	 */
	private void setLimitProperty() {
		// A limit of 0 means the file size is never checked.
		limit = LogManager.getLogManager().getIntProperty(className + LIMIT_PROPERTY);
	}

	/*
	 * Initializes count property.
	 */
	private void setCountProperty() {
		count = LogManager.getLogManager().getIntProperty(className + COUNT_PROPERTY);
		// count is at least 1. With 1 the handler keeps a single file and appends no generation
		// suffix.
		if (count == 0)
			count = 1; // 0 is invalid
	}

	/*
	 * Initializes append property
	 */
	private void setAppendProperty() {
		append = LogManager.getLogManager().getBooleanProperty(className + APPEND_PROPERTY);
	}

	/*
	 * Initializes pattern property
	 */
	private void setPatternProperty() {
		pattern = LogManager.getLogManager().getStringProperty(className + PATTERN_PROPERTY);
		if (pattern == null) {
			// Default: the user's home directory, then "java", the unique number and ".log", for
			// example java0.log in the home directory.
			pattern = "%h/java%u.log";
		}
	}

	/*
	 * FileHandler additional properties contained in LogManager.
	 */
	private void readAdditionalProperties() {
		// Builds property names from className, so className must already hold this class's name.
		setCountProperty();
		setLimitProperty();
		setAppendProperty();
		setPatternProperty();
	}

	/*
	 * Get system properties.
	 */
	private String getSystemProperty(String property) {
		return System.getProperty(property);
	}

	/*
	 * Replaces the first occurrence of a character sequence.
	 */
	private String replaceString(String originalString, String specialChars, String newChars) {
		StringBuffer sbuff = new StringBuffer();
		// The caller must make sure specialChars occurs; otherwise spcIdx is -1 and substring
		// throws. For example ("a%gb", "%g", "7") gives "a7b".
		int spcIdx = originalString.indexOf(specialChars);
		int spcLen = specialChars.length();

		sbuff.append(originalString.substring(0, spcIdx));
		sbuff.append(newChars);
		sbuff.append(originalString.substring(spcIdx + spcLen, originalString.length()));
		return sbuff.toString();
	}

	/*********************************************************************
	 * Processes the file name into the name of a given generation with the
	 * given unique number.
	 *********************************************************************/
	private String replaceGeneratedNum(int genNum, int uniqueNum) {
		String temp = fileName;
		while (temp.indexOf(GENERATION_NUMBER_PATTERN) != -1) {
			temp = replaceString(temp, GENERATION_NUMBER_PATTERN, String.valueOf(genNum));
		}
		/*
		 * When rotating over several files and the name has no %g field, the
		 * generation number is appended.
		 */
		if (limit != 0 && count != 1 && fileName.indexOf(GENERATION_NUMBER_PATTERN) == -1) {
			// For example "app.log" with limit 1000 and count 3 gives "app.log.2" for generation
			// 2.
			temp = temp + "." + genNum;
		}
		while (temp.indexOf(UNIQUE_NUMBER_PATTERN) != -1) {
			temp = replaceString(temp, UNIQUE_NUMBER_PATTERN, String.valueOf(uniqueNum));
		}
		return temp;
	}

	/*
	 * Creates the file name.
	 */
	private String constructFileName() {
		// Slashes become the platform separator before %h and %t are expanded, so the inserted
		// paths keep their own separators.
		String temp = pattern.replace('/', File.separatorChar);

		while (temp.indexOf(USER_HOME_PATTERN) != -1) {
			temp = replaceString(temp, USER_HOME_PATTERN, getSystemProperty("user.home"));
		}

		while (temp.indexOf(TEMP_DIRECTORY_PATTERN) != -1) {
			temp = replaceString(temp, TEMP_DIRECTORY_PATTERN, getSystemProperty("java.io.tmpdir"));
		}

		while (temp.indexOf(PERCENT_PATTERN) != -1) {
			temp = replaceString(temp, PERCENT_PATTERN, "%");
		}

		// Still holds %g and %u, which replaceGeneratedNum fills for each generation.
		return temp;
	}

	/*
	 * Initializes output file(s) and locking file(s).
	 *
	 * Registers a shutdown hook that releases the lock file.
	 */
	private void initialize() throws IOException {
		fileName = constructFileName();

		/*
		 * Without append the existing generations are rotated, otherwise the
		 * first generation is opened in append mode.
		 */
		synchronized (lock) {
			// Choosing the unique number under the shared lock keeps two handlers in this process
			// from taking the same lock file.
			String lckFile = lockFile();

			if (!append) {
				rotateFiles();
			} else {
				// lockFile returns the generation-zero log name, so this appends to that file and
				// does not rotate.
				createFileOutputStream(lckFile, append); /* open in append mode */
			}
		}

		// The hook runs at JVM shutdown and deletes the lock file even if close() is never called.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					lckOut.close(); // Close lock stream and free others.
				} catch (IOException e) {
				}

				// The lock file belongs to generation zero.
				File f = new File(replaceGeneratedNum(0, uniqueNum) + ".lck");

				f.delete();

				closeStream(); // Closes the Logger output streams
			}
		});

	}

	/*
	 * Rotates all log files up to the handler count, deletes the file of
	 * generation count and opens a new first generation file.
	 */
	private void rotateFiles() throws IOException {
		lckOut.close();

		super.closeStream(); // Close output before next handler

		// Renames from the highest generation down so each target has already been moved away.
		// With count 3 the order is 2 to 3, 1 to 2, 0 to 1. Failed renames are ignored.
		for (int genNum = count; genNum > 0; genNum--) {
			String newFileName = replaceGeneratedNum(genNum - 1, uniqueNum);
			String moveFileName = replaceGeneratedNum(genNum, uniqueNum);
			File f = new File(newFileName);
			f.renameTo(new File(moveFileName));
		}

		// Generation count is one past the kept range, so afterwards only generations 0 to count-1
		// remain.
		String delFileName = replaceGeneratedNum(count, uniqueNum);
		File f = new File(delFileName);
		f.delete();

		// Open the log file
		String fileName = replaceGeneratedNum(0, uniqueNum);

		setWriteHead(true); // Write the formatter head to the new file

		createFileOutputStream(fileName, append);
	}

	/*
	 * Creates file output stream.
	 *
	 * Doesn't check if the file name is locked.
	 */
	private void createFileOutputStream(String filename, boolean append) throws IOException {
		try {
			synchronized (lock) {
				File f = new File(filename);
				// Read before opening, so in append mode the limit counts bytes already in the
				// file.
				writtenLen = f.length(); // Start counting from the existing file size
				fout = new FileOutputStream(filename, append);
				setOutputStream(fout);
			}
		} catch (FileNotFoundException e) {
			// A file that can't be opened is reported as an IOException naming the pattern.
			throw new IOException("Couldn't get lock for " + pattern);
		}
	}

	/*
	 * Returns true if there is no limit or it is not yet reached.
	 */
	private boolean checkFileLimit() {
		if (limit == 0) {
			return true;
		}

		// A size equal to limit counts as reached here, while publish rotates after writing only
		// when the size is strictly above it.
		if (writtenLen < limit) {
			return true;
		}
		return false;
	}

	/*
	 * Rotates the files if not appending and the limit is reached.
	 */
	private void checkFileSize() {
		// Append mode skips this check, but publish still rotates after a write that exceeds the
		// limit.
		if (append) {
			// Exit method not rotating when in append
			return;
		}

		if (checkFileLimit()) {
			return;
		}

		// Rotation errors are ignored.
		try {
			rotateFiles();
		} catch (Exception e) {
		}
	}

	/*
	 * Finds the first unique number whose lock file doesn't exist and creates
	 * that lock file.
	 *
	 * Returns the first generation file name for that unique number. If the
	 * file name has no %u field, one is appended when needed.
	 */
	private String lockFile() throws FileNotFoundException {
		String newGenFileName = null;

		// Tries unique numbers 0, 1, 2 and so on until a lock file name is free.
		while (true) {
			newGenFileName = replaceGeneratedNum(0, uniqueNum);

			File lck = new File(newGenFileName + ".lck");
			if (!lck.exists()) {
				break;
			}
			uniqueNum++;
			// %u is appended only once. With limit 0, "app.log" then yields "app.log.1" for unique
			// number 1.
			if (fileName.indexOf(UNIQUE_NUMBER_PATTERN) == -1) {
				fileName = fileName + "." + UNIQUE_NUMBER_PATTERN;
			}
		}

		// Opening creates the .lck file, which stays held until close() or shutdown.
		lckOut = new FileOutputStream(newGenFileName + ".lck");
		return newGenFileName;
	}
}
