/*
 * Describes how to start an activation group: the group class name, a code location, marshalled
 * initialization data, property overrides, and the command and options used to launch it. The
 * nested command environment copies the option array it is given and returns copies, so changing
 * the array passed in or the one returned leaves the stored options untouched. A shared default
 * environment that runs java with no options replaces a null environment. Equality compares every
 * part, and treats a null location, data or property set as equal only to another null.
 */
package java.rmi.activation;

import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.util.Arrays;
import java.util.Properties;

public final class ActivationGroupDesc implements Serializable {

	private static final long serialVersionUID = -4936225423168276595L;

	public static class CommandEnvironment implements Serializable {

		private static final long serialVersionUID = 6165754737887770191L;

		private String command;
		/**
		 * Stays null when the constructor got a null argv; getCommandOptions reports that case as
		 * an empty array.
		 */
		private String[] options;

		public CommandEnvironment(String path, String[] argv) {
			this.command = path;
			if (argv != null) {
				this.options = new String[argv.length];
				System.arraycopy(argv, 0, this.options, 0, argv.length);
			}
		}

		@Override
		public boolean equals(Object obj) {
			// Any exception here, such as from a null command, makes the result
			// false instead of propagating.
			try {
				if (obj instanceof CommandEnvironment == false) {
					return false;
				}
				CommandEnvironment rhs = (CommandEnvironment) obj;
				if (this.command.equals(rhs.command) == false) {
					return false;
				}
				String[] options = rhs.getCommandOptions();
				String[] own = getCommandOptions();
				if (own.length != options.length
						|| Arrays.equals(own, options) == false) {
					return false;
				}
				return true;
			} catch (Exception e) {
			}
			return false;
		}

		public String[] getCommandOptions() {
			if (this.options == null) {
				return new String[0];
			}
			return this.options.clone();
		}

		public String getCommandPath() {
			return this.command;
		}

		@Override
		public int hashCode() {
			// A null command hashes to 0 instead of throwing.
			if (this.command == null) {
				return 0;
			}
			return this.command.hashCode();
		}

	}

	/**
	 * Shared by every descriptor built with a null environment; its options are null, so
	 * getCommandOptions returns an empty array.
	 */
	private static final CommandEnvironment DEFAULT_COMMAND = new CommandEnvironment(
			"java", null);

	private CommandEnvironment env;

	private String className;

	private String location;

	private MarshalledObject data;

	private Properties props;

	/**
	 * Delegates with a fixed implementation class name and with no code location or initialization
	 * data.
	 */
	public ActivationGroupDesc(Properties props, CommandEnvironment env) {
		this(
				"COM.velvivia.rmi.server.ActivationGroupImpl",
				null, null, props, env);
	}

	public ActivationGroupDesc(String className, String location,
			MarshalledObject data, Properties props, CommandEnvironment env) {
		this.className = className;
		this.location = location;
		this.data = data;
		this.props = props;
		// Replacing null here means env is never null after construction, so equals and hashCode
		// can use it without a null check.
		if (env == null) {
			this.env = DEFAULT_COMMAND;
		} else {
			this.env = env;
		}
	}

	@Override
	public boolean equals(Object obj) {
		// An exception from a null class name compared here makes the result false.
		try {
			if (obj instanceof ActivationGroupDesc == false) {
				return false;
			}
			ActivationGroupDesc rhs = (ActivationGroupDesc) obj;
			if (this.className.equals(rhs.className) == false) {
				return false;
			}
			// A null on this side matches only a null on the other side; otherwise the values are
			// compared with equals.
			if (this.location == null ? rhs.location != null
					: this.location.equals(rhs.location) == false) {
				return false;
			}
			if (this.data == null ? rhs.data != null
					: this.data.equals(rhs.data) == false) {
				return false;
			}
			if (this.env.equals(rhs.env) == false) {
				return false;
			}
			if (this.props == null ? rhs.props != null
					: this.props.equals(rhs.props) == false) {
				return false;
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public String getClassName() {
		return this.className;
	}

	public CommandEnvironment getCommandEnvironment() {
		return this.env;
	}

	public MarshalledObject getData() {
		return this.data;
	}

	public String getLocation() {
		return this.location;
	}

	public Properties getPropertyOverrides() {
		if (this.props == null) {
			return null;
		}
		// Hands out a clone so that changes a caller makes to the returned overrides do not alter
		// this descriptor; null stays null.
		return (Properties) this.props.clone();
	}

	@Override
	public int hashCode() {
		// Shifted hashes are combined with XOR: location shifted left 24, environment left 16,
		// class name left 8 and data unshifted, so a location hash of 1 alone gives 0x01000000.
		// Property overrides are left out, and equal descriptors still get equal hashes.
		int hash = 0;
		if (this.location != null) {
			hash = this.location.hashCode() << 24;
		}
		if (this.env != null) {
			hash ^= (this.env.hashCode() << 16);
		}
		if (this.className != null) {
			hash ^= this.className.hashCode() << 8;
		}
		if (this.data != null) {
			hash ^= this.data.hashCode();
		}
		return hash;
	}

}
