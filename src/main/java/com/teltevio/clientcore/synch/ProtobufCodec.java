/*
 * Turns server protobuf messages into Recipe objects: friend recipes, whose pictures arrive as
 * remote references, and auto-imported web recipes, whose optional image bytes are written to a
 * temporary file. Each public decoder copies fields one by one, maps difficulty through the enum
 * switch, and always attaches a Link built from the two source-link fields. Friend pictures are
 * split into main and embedded groups, each ordered by picture index with one shared stateless
 * comparator.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.AppConfig;
import com.teltevio.commons.encoding.v2.PBMessagesV2;
import com.teltevio.commons.items.Difficulty;
import com.teltevio.commons.items.Link;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipePicture;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class ProtobufCodec
{
    /**
     * Any constant not listed here falls out of the switch and yields null, which the recipe then
     * stores as its difficulty.
     */
    private static Difficulty translateDifficulty(PBMessagesV2.DifficultyData difficultyData)
    {
        switch (difficultyData)
        {
            case NONE1:
                return Difficulty.NONE;
            case VERY_EASY:
                return Difficulty.VERY_EASY;
            case EASY:
                return Difficulty.EASY;
            case AVERAGE:
                return Difficulty.AVERAGE;
            case DIFFICULT:
                return Difficulty.DIFFICULT;
            case VERY_DIFFICULT:
                return Difficulty.VERY_DIFFICULT;
        }
        return null;
    }

    public static Recipe decodeFriendRecipe(PBMessagesV2.FriendRecipePB data) throws Exception
    {
        Recipe recipe = new Recipe();
        recipe.setIdCook(data.getIdCook());
        recipe.setIdFolder(data.getIdFolder());
        recipe.setTitle(data.getTitle());
        recipe.setPresentation(data.getPresentation());
        recipe.setRecipeContentJson(data.getContent());
        Link link = new Link();
        link.setName(data.getSourceLinkName());
        link.setUrl(data.getSourceLinkUrl());
        recipe.setSourceLink(link);
        recipe.setDifficulty(translateDifficulty(data.getDifficulty()));
        recipe.setRating(data.getRating());
        recipe.setFavorite(data.getFavorite());
        recipe.setHasBeenTried(data.getHasBeenTried());
        decodeFriendRecipePictures(data.getPicturesList(), recipe);

        return recipe;
    }

    private static void decodeFriendRecipePictures(List<PBMessagesV2.FriendsRecipePicturePB> picturesPB,
                                                    Recipe recipe) throws Exception
    {
        // With no pictures, the recipe's picture containers are left exactly as the new Recipe
        // created them.
        if (picturesPB.size() == 0)
        {
            return;
        }

        List<RecipePicture> embeddedPics = new ArrayList<>(picturesPB.size());
        List<RecipePicture> mainPics = new ArrayList<>(picturesPB.size());

        for (PBMessagesV2.FriendsRecipePicturePB picPB : picturesPB)
        {
            RecipePicture pic = new RecipePicture();
            // A malformed id string makes UUID.fromString throw, which aborts the whole recipe
            // decode.
            pic.setEntityId(UUID.fromString(picPB.getEntityId()));
            pic.setPicNdx(picPB.getNdx());
            pic.setEmbedded(picPB.getEmbedded());
            // Only id, index and embedded flag are known here, so the picture is marked remote
            // rather than pointing at a local file.
            pic.setIsRemotePicture(true);

            if (pic.isEmbedded())
                embeddedPics.add(pic);
            else
                mainPics.add(pic);
        }

        // Each group is set only when non-empty, so an absent group never replaces the container's
        // default list.
        if (mainPics.size() > 0)
        {
            // Indexes arriving as 2, 0, 1 end up 0, 1, 2; List.sort is stable, so equal indexes
            // keep their arrival order.
            mainPics.sort(PIC_COMPARATOR);
            recipe.getMainPictures().setPicturesFiles(mainPics);
        }

        if (embeddedPics.size() > 0)
        {
            embeddedPics.sort(PIC_COMPARATOR);
            recipe.getEmbeddedPictures().setPicturesFiles(embeddedPics);
        }
    }

    public static Recipe decodeAutoImportedRecipe(PBMessagesV2.AutoImportedWebRecipe data) throws Exception
    {
        Recipe recipe = new Recipe();
        recipe.setTitle(data.getTitle());
        recipe.setPresentation(data.getPresentation());
        recipe.setRecipeContentJson(data.getContent());
        Link link = new Link();
        link.setName(data.getSourceLinkName());
        link.setUrl(data.getSourceLinkUrl());
        recipe.setSourceLink(link);

        if (data.hasImage1())
        {
            //save the picture data into a temporary file
            File tempOutputDir = AppConfig.getCDRTempDir();
            // The empty suffix gives a name with no extension; the file is left in place so the
            // path handed to the recipe stays valid.
            File tempImageFile = File.createTempFile("cdr_", "", tempOutputDir);
            FileUtils.writeByteArrayToFile(tempImageFile, data.getImage1().toByteArray());
            recipe.getMainPictures().addFile(tempImageFile.getAbsolutePath());
        }
        return recipe;
    }

    private static final PicComparator PIC_COMPARATOR = new PicComparator();

    private static class PicComparator implements Comparator<RecipePicture>
    {
        @Override
        public int compare(RecipePicture pic1, RecipePicture pic2)
        {
            // Integer.compare avoids the overflow a plain subtraction of indexes could produce.
            return Integer.compare(pic1.getPicNdx(), pic2.getPicNdx());
        }
    }
}
