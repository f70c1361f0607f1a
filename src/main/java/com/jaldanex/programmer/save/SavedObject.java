package com.jaldanex.programmer.save;

/**
 * Something that writes itself into a Save and reads itself back; both report success.
 */
public interface SavedObject {

	boolean load(Save save);

	boolean save(Save save);
}
