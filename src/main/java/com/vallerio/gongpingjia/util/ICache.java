/*
 * Declares a key-addressed cache that stores streams, returns entries as streams or files, and
 * supports invalidation, freeing and cleanup.
 */
package com.vallerio.gongpingjia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ICache {
	boolean exists(String key);

	void store(String key, InputStream is);

	InputStream getInputStream(String key) throws IOException;

	void smartFree();

	File getFile(String key);

	void invalidate(String key);

	void cleanup();
}
