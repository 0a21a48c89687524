/*
 * Declares a two-method contract: a conversion from File to Path that may throw any exception, and
 * a rollback that returns nothing.
 */
package com.teltevio.clientcore.updater;

import java.io.File;
import java.nio.file.Path;

public interface IV1ToV2Updater {  
	public Path convertToNewV2Collection(File path) throws Exception;
	public void rollbackUpgrade();
}
