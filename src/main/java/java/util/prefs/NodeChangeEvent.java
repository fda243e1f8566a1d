/*
 * Event object that keeps a parent Preferences node as its EventObject source next to a child
 * node; getParent casts that source back.
 */
package java.util.prefs;

import java.util.EventObject;

public class NodeChangeEvent extends EventObject {

	private static final long serialVersionUID = 8068949086596572957L;

	private Preferences child;

	public NodeChangeEvent(Preferences parent,
			Preferences child) {
		super(parent);
		this.child = child;
	}

	public Preferences getParent() {
		return (Preferences) this.source;
	}

	public Preferences getChild() {
		return this.child;
	}
}
