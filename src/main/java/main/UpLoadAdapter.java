/*
 * Shrinks an image file in place with Thumbnailator so it fits within 200 by 200 pixels, and
 * returns the same File even when resizing fails.
 */
package main;

import java.io.File;
import java.io.IOException;

import net.coobird.thumbnailator.Thumbnails;

public class UpLoadAdapter implements ImgAdapter
{

    @Override
    public File DoAdapte(File file)
    {
        try
        {
            Thumbnails.of(file).size(200, 200).toFile(file);
        } catch(IOException e)
        {
            System.out.println("UpDateAdapter:   convert error");
            e.printStackTrace();
        }
        return file;
    }

}
