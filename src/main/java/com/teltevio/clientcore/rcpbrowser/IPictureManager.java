/*
 * Extends the encoder's image processor contract with recipe picture work: processing, file name
 * generation, deletion and square thumbnails. It also prepares an image file before
 * synchronisation.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.commons.encoding.v2.PBEntitiesEncoder;
import com.teltevio.commons.items.RecipePicture;

import java.io.File;

public interface IPictureManager extends PBEntitiesEncoder.IImageProcessor {
	
	void processRecipePicture(RecipePicture recPic) throws Exception;
	
	String generateRecipePicFileName(RecipePicture recPic);
	
	void deleteRecipePicture(RecipePicture recPic);
	
	/**
	 * Returns a File, which callers use in place of the source image.
	 */
	File processImageBeforeSynch(File srcImage) throws Exception;
	void generateSquareThumbnail(RecipePicture recPic) throws Exception;
}
