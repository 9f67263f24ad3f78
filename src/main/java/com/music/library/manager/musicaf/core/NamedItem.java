/*
 * Wraps a name whose equality ignores case, matching against the other item's toString;
 * setPosition does nothing.
 */
package com.music.library.manager.musicaf.core;

public class NamedItem {

	private String name;
	public void setPosition(int position) {
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof NamedItem)
			return this.name.equalsIgnoreCase(o.toString());
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
