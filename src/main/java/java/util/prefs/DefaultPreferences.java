/*
 * Stores each Preferences tree in one flat text file under java.home's lib directory, named after
 * user.name for the user root and after SysPreferences for the system root, with a 0001 suffix.
 * Each line is a node path, "$", then an optional key "," value, and a node with no entries is a
 * line of just its path and "$". The SPI methods mostly reload the whole file into nodeMap, a
 * sorted map from absolute path to a Vector of PreferencesData. The changing ones edit that map
 * under a class-wide lock and then rewrite the full file through a temp file renamed over the
 * original. Each instance has its own nodeMap, so the file, not memory, is what nodes share.
 */
package java.util.prefs;

import COM.velvivia.util.prefs.PreferencesData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

class DefaultPreferences extends AbstractPreferences {

	/**
	 * Created at class load with no parent and an empty name; the factory returns these two roots.
	 */
	public static Preferences userRoot = new DefaultPreferences(null, "", true);

	public static Preferences systemRoot = new DefaultPreferences(null, "",
			false);

	/**
	 * Picks which file name a node uses; a user node sets only the user name and file name, and a
	 * system node only the system file name.
	 */
	private boolean isUserNode;

	private String userPreferenceFileName;

	private String systemPreferenceFileName;

	private String userName;

	/**
	 * Sorted by path, so the rewritten file lists a parent such as "/a" before "/a/b".
	 */
	private TreeMap nodeMap = new TreeMap();

	/**
	 * SUCCESS or FAILURE. loadMap finishes by setting SUCCESS, and writeIntoTempFile does once the
	 * temp file is written.
	 */
	private int state = 0;

	/**
	 * The lib directory with a trailing separator, so a file name can be appended directly.
	 */
	private final String PERC_HOME_LIB = System.getProperty("java.home")
			+ File.separator + "lib" + File.separator;

	private static final String FILE_APPEND_STRING = "0001";

	private static final String SYSTEM_ROOT = "SysPreferences";

	private static final String keyValueSeparator = ",";

	private static final String NodeKeyPairSeparator = "$";

	private static final int SUCCESS = 0;

	private static final int FAILURE = 1;

	/**
	 * Every node of one root builds the same file name, so all of them read and write one file.
	 */
	private DefaultPreferences(final AbstractPreferences parent,
			final String name, final boolean isUserNode) {

		super(parent, name);
		this.isUserNode = isUserNode;

		// constructs the preference filename for this node.
		if (isUserNode == true) {
			this.userName = System.getProperty("user.name");
			this.userPreferenceFileName = constructFileName(userName);
		} else {
			this.systemPreferenceFileName = constructFileName(null);
		}

	}

	/**
	 * newNode tells AbstractPreferences whether the node's path was absent from the file when the
	 * child was made.
	 */
	private DefaultPreferences(final AbstractPreferences parent,
			final String name, final boolean isUserNode, final boolean isNewNode) {

		this(parent, name, isUserNode);
		this.newNode = isNewNode;
	}

	protected void putSpi(final String key, final String value) {

		// One file holds every node of the root, so each change reloads, edits and
		// rewrites it under one lock for all nodes.
		synchronized (DefaultPreferences.class) {
			Vector vector;

			String preferenceFileName;

			// identifies the preferences file for the data
			if (isUserNode == true) {
				preferenceFileName = userPreferenceFileName;
			} else {
				preferenceFileName = systemPreferenceFileName;
			}

			// reload the contents of the preferences
			loadMap(preferenceFileName);

			// The Vector taken from nodeMap is the map's own, so putPrefs edits it in place; only
			// the root, which may have no line yet, needs an explicit put.
			final String absolutePath = absolutePath();

			if (nodeMap.containsKey(absolutePath)) {
				vector = (Vector) nodeMap.get(absolutePath);

				if (vector == null) {
					vector = new Vector();
				}
				putPrefs(vector, key, value);

			} else if (absolutePath.equals("/")) {
				vector = (Vector) nodeMap.get("/");
				if (vector == null) {
					vector = new Vector();
				}
				putPrefs(vector, key, value);
				nodeMap.put("/", vector);
			}

			writeIntoTempFile();
		}

	}

	/**
	 * Answers from the map loaded last when it already holds this path, and reads the file only
	 * otherwise.
	 */
	protected String getSpi(final String key) {

		String preferenceFileName;

		final String absolutePath = absolutePath();

		if (nodeMap.containsKey(absolutePath)) {
			return (getPrefValue((Vector) nodeMap.get(absolutePath), key));
		}

		if (isUserNode == true) {
			preferenceFileName = userPreferenceFileName;
		} else {
			preferenceFileName = systemPreferenceFileName;
		}

		loadMap(preferenceFileName);

		return (getPrefValue((Vector) nodeMap.get(absolutePath), key));
	}

	protected void removeSpi(final String key) {

		synchronized (DefaultPreferences.class) {
			final String absolutePath = absolutePath();

			// Reloads the map, so the file keeps what other nodes stored since. Only the first
			// matching key is removed; a node with no line in the file has none.
			loadMap(isUserNode ? userPreferenceFileName : systemPreferenceFileName);
			final Vector vector = (Vector) nodeMap.get(absolutePath);

			for (int size = 0; vector != null && size < vector.size(); size++) {
				final PreferencesData preferencesData = (PreferencesData) vector
						.get(size);
				if (preferencesData.getKey().equals(key)) {
					vector.remove(size);
					break;
				}
			}

			writeIntoTempFile();
		}

	}

	/**
	 * Removes only the exact path key; lines of descendants stay under their own paths.
	 */
	protected void removeNodeSpi() throws BackingStoreException {

		synchronized (DefaultPreferences.class) {
			String preferenceFileName;

			if (isUserNode == true) {
				preferenceFileName = userPreferenceFileName;
			} else {
				preferenceFileName = systemPreferenceFileName;
			}

			loadMap(preferenceFileName);

			// gets the absolute path of the node
			final String absolutePath = absolutePath();

			// removes the node from the map
			nodeMap.remove(absolutePath);

			writeIntoTempFile();
		}

	}

	/**
	 * Keys come back in the order the file stores them, and a node with no line gets an empty
	 * array.
	 */
	protected String[] keysSpi() throws BackingStoreException {

		final String absolutePath = absolutePath();

		String preferenceFileName;

		if (isUserNode == true) {
			preferenceFileName = userPreferenceFileName;
		} else {
			preferenceFileName = systemPreferenceFileName;
		}

		loadMap(preferenceFileName);

		final Vector vector = (Vector) nodeMap.get(absolutePath);

		if (vector == null) {
			return (new String[0]);
		}

		final String[] keysArray = new String[vector.size()];

		for (int j = 0; j < vector.size(); j++) {
			final PreferencesData preferencesData = (PreferencesData) vector
					.get(j);
			keysArray[j] = preferencesData.getKey();
		}

		return (keysArray);
	}

	/**
	 * For each stored path under this node, the first segment after this node's path is a child
	 * name, added once. For node "/a", "/a/b/c" gives "b" and "/a/bx" gives "bx". For the root,
	 * "/" is stripped, so "/x/y" gives "x".
	 */
	protected String[] childrenNamesSpi() throws BackingStoreException {

		final String thisNode = absolutePath();

		String preferenceFileName;

		if (isUserNode == true) {
			preferenceFileName = userPreferenceFileName;
		} else {
			preferenceFileName = systemPreferenceFileName;
		}

		loadMap(preferenceFileName);
		final Iterator iterator = nodeMap.keySet().iterator();
		final ArrayList a = new ArrayList();
		while (iterator.hasNext()) {

			final String childNode = (String) iterator.next();

			// Matching with the trailing "/" keeps "/ab" from counting as a child of "/a"; index 0
			// means a prefix.
			final int index = childNode.indexOf(thisNode + "/");

			// The root needs its own branch because thisNode + "/" would be "//", which no stored
			// path starts with.
			if (absolutePath().equals("/")) {
				final String pathName = childNode.substring(thisNode.length(),
						childNode.length());
				StringTokenizer st = new StringTokenizer(pathName, "/");
				if (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (!a.contains(token)) {
						a.add(token);
				}
				}
			} else {
				if (index == 0) {
					if (!thisNode.equals(childNode)) {

						final String childName = childNode.substring(
								thisNode.length(), childNode.length());

						final StringTokenizer st1 = new StringTokenizer(
								childName, "/");

						if (st1.hasMoreTokens()) {
							final String tokenName = st1.nextToken();
							if (!a.contains(tokenName)) {
								a.add(tokenName);
						}

					}
				}
			}

		}
		}
		return (String[]) a.toArray(new String[a.size()]);
	}

	/**
	 * The child path avoids a double slash at the root, so root plus "x" gives "/x". A new child
	 * is appended straight to the file as a line of its path and "$" instead of rewriting the
	 * whole file.
	 */
	protected AbstractPreferences childSpi(final String name) {

		synchronized (DefaultPreferences.class) {
			String preferenceFileName;

			if (isUserNode == true) {
				preferenceFileName = userPreferenceFileName;
			} else {
				preferenceFileName = systemPreferenceFileName;
			}

			// load the contents of the map.
			loadMap(preferenceFileName);
			String str;
			if (absolutePath().equals("/")) {
				str = "/" + name;

			} else {
				str = absolutePath() + "/" + name;
			}

			final boolean isNewNode = !nodeMap.containsKey(str);
			if (isNewNode) {

				nodeMap.put(str, new Vector());
				// Write the child node data
				// into the preferencefile.
				String key = str + "$";
				try {
					BufferedWriter out = new BufferedWriter(new FileWriter(
							preferenceFileName, true));

					out.write(key, 0, key.length());
					out.newLine();
					out.close();
				} catch (IOException ioException) {
				}
			}
			return new DefaultPreferences(this, name, isUserNode, isNewNode);
		}

	}

	/**
	 * The literal 1 equals FAILURE, so the file is reloaded only in that state.
	 */
	protected void syncSpi() throws BackingStoreException {
		if (state == 1) {

			String preferenceFileName;

			if (isUserNode == true) {
				preferenceFileName = userPreferenceFileName;
			} else {
				preferenceFileName = systemPreferenceFileName;
			}
			loadMap(preferenceFileName);
		}
	}

	/**
	 * Rewrites the file only while the state is FAILURE (1).
	 */
	protected void flushSpi() throws BackingStoreException {

		synchronized (DefaultPreferences.class) {
			if (state == 1) {
				writeIntoTempFile();
			}
		}

	}

	/**
	 * For example, user name "u1" gives PERC_HOME_LIB + "u10001", and null gives PERC_HOME_LIB +
	 * "SysPreferences0001".
	 */
	private String constructFileName(final String userName) {
		if (userName != null) {
			return PERC_HOME_LIB + userName + FILE_APPEND_STRING;
		}

		return PERC_HOME_LIB + SYSTEM_ROOT + FILE_APPEND_STRING;

	}

	/**
	 * A missing file leaves the map empty. The node ends at the first "$" and the key at the first
	 * ",", so "/a$k,x,y" loads value "x,y".
	 */
	private void loadMap(final String preferenceFileName) {
		String currentNode = null;
		// Clearing first keeps nodes that are gone from the file from staying in the map.
		nodeMap.clear();
		try {

			final File file = new File(preferenceFileName);

			final BufferedReader bufferedReader = new BufferedReader(
					new FileReader(file));

			String line;

			while ((line = bufferedReader.readLine()) != null) {

				final StringTokenizer stringTokenizer = new StringTokenizer(
						line, NodeKeyPairSeparator);

				try {

					currentNode = stringTokenizer.nextToken();

					// nextToken("") switches to an empty delimiter set, so the rest of the line,
					// including the leading "$", comes back and substring(1) drops it. "/a$"
					// leaves "", so the key lookup throws and the catch registers "/a" with no
					// entries; "/a$k," gives key "k" with value "".
					final String nextToken = stringTokenizer.nextToken("").substring(1);
					final StringTokenizer st = new StringTokenizer(nextToken,
							keyValueSeparator);

					final String key = st.nextToken();
					final String value = st.nextToken("").substring(1);

					Vector vector;

					// Entries are appended in file order, which getPrefValue and removeSpi depend
					// on when they take the first matching key.
					if (nodeMap.containsKey(currentNode)) {
						vector = (Vector) nodeMap.get(currentNode);

					} else {
						vector = new Vector();
					}

					vector.addElement(new PreferencesData(key, value));
					nodeMap.put(currentNode, vector);
				}

				catch (NoSuchElementException e) {

					if (!nodeMap.containsKey(currentNode)) {
						nodeMap.put(currentNode, new Vector());
					}
				}

			}

			bufferedReader.close();
		}

		catch (FileNotFoundException exception) {
			state = FAILURE;
		} catch (IOException exception) {
			state = FAILURE;
		}

		state = SUCCESS;

	}

	/**
	 * Writes the whole map to "preftemp" in the lib directory, one line per entry or one "path$"
	 * line for a node with no entries, then swaps it in for the root's file.
	 */
	private void writeIntoTempFile() {

		String str = PERC_HOME_LIB + "preftemp";

		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(str));

			Iterator iterator = nodeMap.keySet().iterator();

			while (iterator.hasNext()) {
				boolean flag = false;
				String firstOfTheString = (String) iterator.next();

				// This "path$" value is what gets written when the node's vector is empty.
				String key = firstOfTheString + NodeKeyPairSeparator;

				/*
				 * Iterates upon the vector and extracts the key, value of every
				 * preference of the node.
				 */
				final Vector vector = (Vector) nodeMap.get(firstOfTheString);

				for (int j = 0; j < vector.size(); j++) {

					final PreferencesData preferencesData = (PreferencesData) vector
							.get(j);
					final String pkey = preferencesData.getKey();
					final String value = preferencesData.getValue();

					key = firstOfTheString + NodeKeyPairSeparator + pkey
							+ keyValueSeparator + value;
					out.write(key, 0, key.length());
					out.newLine();
					flag = true;
				}
				if (!flag) {
					out.write(key, 0, key.length());
					out.newLine();
				}
			}

			out.flush();
			out.close();
		}

		catch (IOException exception) {

			state = FAILURE;
			// The root's file is kept as it was; flushSpi writes again while state is FAILURE.
			return;
		}

		final File fileToBeRenamed = new File(str);

		/*
		 * Identifies the name of the file depending upon the userRoot or
		 * systemRoot.
		 */

		File oldFile;

		// userName is set only on user nodes, so this chooses the right root's file.
		if (userName != null)
			oldFile = new File(userPreferenceFileName);

		else
			oldFile = new File(systemPreferenceFileName);

		/*
		 * Deletes the file which will be replaced by the new file which is
		 * created from the map.
		 */

		oldFile.delete();

		// The target is deleted first because File.renameTo may not replace an existing file on
		// every platform.
		fileToBeRenamed.renameTo(oldFile);

		state = SUCCESS;
	}

	/**
	 * Returns the value of the first entry whose key matches, or null when none does.
	 */
	private String getPrefValue(final Vector vector, final String key) {

		for (int size = 0; size < vector.size(); size++) {
			final PreferencesData preferencesData = (PreferencesData) vector
					.get(size);
			if (preferencesData.getKey().equals(key)) {
				return (preferencesData.getValue());
			}
		}
		return null;
	}

	/**
	 * Replaces the value of the first matching entry in place; otherwise the new entry is
	 * appended, so existing order is kept.
	 */
	private void putPrefs(final Vector vector, final String key,
			final String value) {
		boolean flag = false;

		for (int i = 0; i < vector.size(); i++) {

			final PreferencesData preferencesData = (PreferencesData) vector
					.get(i);
			if (preferencesData.getKey().equals(key)) {
				preferencesData.setValue(value);

				flag = true;
				break;
			}
		}

		if (!flag) {
			vector.addElement(new PreferencesData(key, value));
		}

	}

}
